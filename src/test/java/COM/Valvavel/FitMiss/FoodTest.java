/*
 * Drives the food and sports database screens through Robolectric against the FoodAppServer that
 * TestSupport.server() starts before each test. Each test enters from a fresh FitMissMain, follows
 * the activity a click started with TestSupport.next, and waits with waitUntil, because lists and
 * pictures load in the background. Rows are read by asking the list's adapter to build each view,
 * so no layout pass is needed. ApplicationState.VipEndDateTime is static state shared by all
 * tests: vip() sets it into the future and tearDown pushes it back into the past. Paged lists show
 * ten rows and a loading footer, and both go away after a short page.
 */
package COM.Valvavel.FitMiss;

import static COM.Valvavel.FitMiss.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FoodAppServer;

/** The food and sports database: categories, lists, search, detail, favourites, saved sports lists. */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {
	@Before
	public void setUp() {
		// Runs before any screen is built, because every list screen starts loading from the
		// server as soon as it is set up.
		TestSupport.server();
		// Pictures are fetched on mobile data too (the app's setting), so the lists show the server's.
		new SharedUtility(RuntimeEnvironment.getApplication()).add("Gprspic", "1");
	}

	@After
	public void tearDown() {
		// Date's year argument counts from 1900, so this is a date far in the past; a vip() call
		// in one test therefore never carries over into the next.
		ApplicationState.VipEndDateTime = new Date(11, 1, 1);
	}

	/**
	 * Each call builds a new home and clicks one of its buttons, so two calls in one test give two
	 * separate homes; the result is whatever next builds from the intent the click started.
	 */
	private static Activity home(int button) {
		Activity home = Robolectric.buildActivity(FitMissMain.class).setup().get();
		home.findViewById(button).performClick();
		return next(home);
	}

	/** Waits for a list screen's first load (its Loading text goes). */
	private static ListActivity loaded(Activity a) {
		// The cast at the end throws ClassCastException for a screen that is not a ListActivity,
		// so detail screens wait on Loading themselves.
		TestSupport.waitUntil(() -> a.findViewById(R.id.Loading).getVisibility() == View.GONE);
		return (ListActivity) a;
	}

	private static int count(ListActivity a) {
		// Rows the user sees: the adapter's count minus the paging footer, so 10 rows plus 1
		// footer gives 11 - 1 = 10; it returns 0 while no adapter is set, so waitUntil can poll it
		// before the first load.
		ListAdapter ad = a.getListView().getAdapter();
		return ad == null ? 0 : ad.getCount() - a.getListView().getFooterViewsCount();
	}

	private static View row(ListActivity a, int position) {
		ListView lv = a.getListView();
		// Passing null as convertView makes the adapter build a fresh view from its current data,
		// even for rows the ListView never laid out; position 10 after a first page of ten is the
		// footer's view.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(ListActivity a, int position) {
		ListView lv = a.getListView();
		// Uses the adapter's own item id, so the screen's item-click listener gets the same
		// arguments as a real tap.
		lv.performItemClick(row(a, position), position, lv.getAdapter().getItemId(position));
	}

	private static void longPress(ListActivity a, int position, int menuItem) {
		ListView lv = a.getListView();
		// The long click comes first so the screen sees which row was pressed before the context
		// item is handled; menuItem is the item's id, not its index in the menu.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, position), position, position);
		a.onContextItemSelected(new RoboMenuItem(menuItem));
	}

	/** Scrolls to the end of the list, where the next page loads. */
	private static void scrollToEnd(ListActivity a) {
		ListView lv = a.getListView();
		// The listener is read from the shadow; once a short page has removed it (see the paging
		// test), this line gets null and the next call throws NullPointerException.
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		// First visible 0 and a visible count equal to the total count puts the last adapter row
		// in view, e.g. 11 and 11 for ten rows plus the footer; the idle state change that follows
		// is what triggers the next page.
		l.onScroll(lv, 0, lv.getAdapter().getCount(), lv.getAdapter().getCount());
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String title(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.topMenuTitle);
	}

	/** What the system's search box sends the searchable screen; the app's home has started first, as always. */
	private static ListActivity search(Class<? extends Activity> screen, String query) {
		// Only the side effects of starting the home remain; its controller is dropped. The
		// searchable screen is then built straight from the ACTION_SEARCH intent, because there is
		// no system search box here to send it.
		Robolectric.buildActivity(FitMissMain.class).setup();
		Intent i = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), screen)
				.putExtra(SearchManager.QUERY, query);
		return loaded(Robolectric.buildActivity(screen, i).setup().get());
	}

	private static void waitToast(String text) {
		// The match must be exact and it is made against the latest toast only, so a toast already
		// showing with the same text satisfies it at once.
		TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String login() {
		// A new name on every call keeps favourites and saved lists apart between tests; the
		// password must match the auth(name, "secret") used in the direct HTTP calls below.
		String name = TestSupport.uniqueName();
		TestSupport.loginAs(RuntimeEnvironment.getApplication(), name, "secret");
		return name;
	}

	/** A VIP whose cycle runs (the app reads VipEndDateTime, which login sets from the server). */
	private static void vip() {
		// Thirty days from now; since login sets VipEndDateTime from the server, vip() has to run
		// after any login for its date to hold.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 30);
		ApplicationState.VipEndDateTime = c.getTime();
	}

	@Test
	public void foodCategoriesListTheFoodsOfACategory() {
		ListActivity classes = (ListActivity) home(R.id.foodBtn);
		assertEquals("食物分类", title(classes));
		// The first tab lists seven classes; button2 switches to a tab with three and button
		// switches back, and each switch reloads the list, hence the waits.
		TestSupport.waitUntil(() -> count(classes) == 7);
		assertEquals("主食", text(row(classes, 0), R.id.foodclasstitle));
		classes.findViewById(R.id.button2).performClick();
		TestSupport.waitUntil(() -> count(classes) == 3);
		assertEquals("家常菜", text(row(classes, 0), R.id.foodclasstitle));
		classes.findViewById(R.id.button).performClick();
		TestSupport.waitUntil(() -> count(classes) == 7);

		// Position 2 among the seven food classes opens the list titled 蔬菜, with four foods in a
		// single short page.
		click(classes, 2);
		ListActivity foods = loaded(next(classes));
		assertEquals("蔬菜", title(foods));
		assertEquals(4, count(foods));
		View r = row(foods, 0);
		assertEquals("西兰花", text(r, R.id.foodListTitle));
		assertEquals("热量：36千卡", text(r, R.id.foodListHeat));
		assertEquals("重量：100克", text(r, R.id.foodListWeight));
		assertEquals("指数：五星减肥食物", text(r, R.id.foodListStar));
		assertEquals("分类：食物 » 蔬菜", text(r, R.id.foodListClassTitle));
		// r was built once, before its picture arrived; the wait relies on the background load
		// later setting a drawable on this same view.
		TestSupport.waitUntil(() -> ((ImageView) r.findViewById(R.id.foodListPic)).getDrawable() != null);
	}

	@Test
	public void pagingLoadsTheNextTenAndStopsAtTheEnd() {
		ListActivity classes = (ListActivity) home(R.id.foodBtn);
		TestSupport.waitUntil(() -> count(classes) == 7);
		click(classes, 0); // 主食: 12 foods
		ListActivity foods = loaded(next(classes));
		// 主食 has 12 foods, so the first page is 10 rows with the footer at adapter position 10.
		assertEquals(10, count(foods));
		assertEquals(1, foods.getListView().getFooterViewsCount());
		assertTrue(foods.getListView().getOnItemLongClickListener().onItemLongClick(foods.getListView(), row(foods, 10), 10, 10)); // the loading row: no menu
		scrollToEnd(foods);
		// The second page brings the remaining 2, giving 10 + 2 = 12.
		TestSupport.waitUntil(() -> count(foods) == 12);
		assertEquals("油条", text(row(foods, 11), R.id.foodListTitle));
		// A short page: the footer goes and the list stops asking for pages.
		TestSupport.waitUntil(() -> foods.getListView().getFooterViewsCount() == 0);
		// With no scroll listener left, scrolling can never ask for a third page.
		assertNull(shadowOf(foods.getListView()).getOnScrollListener());
	}

	@Test
	public void searchFindsFoodsByNameAliasOrPinyin() {
		login();
		Activity diary = home(R.id.addfoodBtn); // the food diary's search box
		((TextView) diary.findViewById(R.id.searchEdit)).setText("西红柿");
		diary.findViewById(R.id.searchBtns).performClick();
		ListActivity found = loaded(next(diary));
		assertEquals("食物库搜索", title(found));
		// The name 西红柿 matches no title, so both hits come through aliases.
		assertEquals(2, count(found)); // 番茄 (alias 西红柿) and 番茄炒蛋 (alias 西红柿炒鸡蛋)
		assertEquals("番茄", text(row(found, 0), R.id.foodListTitle));
		assertEquals(View.GONE, found.findViewById(R.id.noneText).getVisibility());
		// A pinyin query sent straight to the searchable screen; only its first row is checked.
		assertEquals("苹果", text(row(search(FoodList.class, "pingguo"), 0), R.id.foodListTitle));
	}

	@Test
	public void searchWithNoResultShowsNoneText() {
		ListActivity found = search(FoodList.class, "石头");
		// count gives 0 both with no adapter and with an empty one, so this holds either way.
		assertEquals(0, count(found));
		assertEquals(View.VISIBLE, found.findViewById(R.id.noneText).getVisibility());
	}

	@Test
	public void foodDetailShowsTheFoodAndHidesEmptySections() {
		ListActivity foods = search(FoodList.class, "米饭");
		click(foods, 0);
		Activity a = next(foods);
		// The detail is not a list screen, so it waits on Loading directly instead of through
		// loaded().
		TestSupport.waitUntil(() -> a.findViewById(R.id.Loading).getVisibility() == View.GONE);
		View v = a.getWindow().getDecorView();
		assertEquals("米饭的减肥功效", text(v, R.id.foodTitle));
		assertEquals("别名：白米饭", text(v, R.id.foodAnothername));
		assertEquals(View.VISIBLE, a.findViewById(R.id.foodAnothernameLayout).getVisibility());
		assertEquals("热量：116千卡", text(v, R.id.foodHeat));
		assertEquals("重量：100克", text(v, R.id.foodWeight));
		assertEquals("功效：三星减肥食物", text(v, R.id.foodGongXiao));
		assertEquals("分类：食物 » 主食", text(v, R.id.foodClass));
		assertEquals("大米煮成的饭，南方人的主食。", text(v, R.id.foodJieShao));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutJieshao).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layoutSYXG).getVisibility()); // no 食物相克 for rice
		assertEquals(View.GONE, a.findViewById(R.id.layoutSWZF).getVisibility()); // recipe sections
		// foodButtonLayout turns visible once the detail has loaded; the favourite tests wait on
		// it before pressing a button in it.
		assertEquals(View.VISIBLE, a.findViewById(R.id.foodButtonLayout).getVisibility());
		TestSupport.waitUntil(() -> ((ImageView) a.findViewById(R.id.foodPic)).getDrawable() != null);
	}

	@Test
	public void favouritesAddListAndDeleteAfterAScroll() {
		String name = login();
		ListActivity foods = search(FoodList.class, "香蕉");
		click(foods, 0);
		Activity detail = next(foods);
		TestSupport.waitUntil(() -> detail.findViewById(R.id.foodButtonLayout).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.favBtn).performClick();
		waitToast("收藏成功");
		// Banana plus the ten direct adds makes 11 favourites, a full first page and one row on
		// page two; banana, added first, comes last at row 10, so the list runs newest first.
		for (int id = 1001; id <= 1010; id++) // ten more, as the detail's button adds them: a second page
			TestSupport.http(FoodAppServer.API + "foodfavadd.ashx?" + TestSupport.auth(name, "secret") + "&belongid=" + id);

		ListActivity classes = (ListActivity) home(R.id.foodBtn);
		// button3 on the class screen opens the favourites; a guest is sent to login instead, as
		// the next test shows.
		classes.findViewById(R.id.button3).performClick();
		ListActivity favs = loaded(next(classes));
		assertEquals("我的收藏", title(favs));
		assertEquals(10, count(favs));
		scrollToEnd(favs);
		TestSupport.waitUntil(() -> count(favs) == 11);
		assertEquals("香蕉", text(row(favs, 10), R.id.foodListTitle));
		longPress(favs, 10, 10); // 删除本条
		waitToast("删除成功");
		TestSupport.waitUntil(() -> count(favs) == 10); // the reload reads from the first page
		// After the delete the reload holds the ten favourites added over HTTP, in the server's
		// order.
		assertEquals("面条", text(row(favs, 7), R.id.foodListTitle));
	}

	@Test
	public void aGuestIsSentToLoginForFavourites() {
		ListActivity classes = (ListActivity) home(R.id.foodBtn);
		classes.findViewById(R.id.button3).performClick();
		// Builds the favourites screen from the intent button3 started, so its start runs with no
		// user logged in; it then starts LoginActivity and shows the toast checked below.
		Activity favs = Robolectric.buildActivity(FoodList.class, shadowOf(classes).getNextStartedActivity()).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(favs).getNextStartedActivity().getComponent().getClassName());
		assertEquals("您尚未登录无法查看收藏食物。", ShadowToast.getTextOfLatestToast());

		ListActivity foods = search(FoodList.class, "香蕉");
		click(foods, 0);
		Activity detail = next(foods);
		TestSupport.waitUntil(() -> detail.findViewById(R.id.foodButtonLayout).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.favBtn2).performClick();
		// favBtn2 starts LoginActivity only after some background work, so the test peeks, which
		// leaves the intent in place, and then gets it.
		TestSupport.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sportsCategoriesListAndSearch() {
		ListActivity classes = (ListActivity) home(R.id.sportsBtn);
		assertEquals("运动分类", title(classes));
		// The food class screen shows its tab buttons; the sports one hides them.
		assertEquals(View.GONE, classes.findViewById(R.id.buttonLayout).getVisibility());
		// A guest sees four sports classes; a VIP sees a fifth (see the VIP test).
		TestSupport.waitUntil(() -> count(classes) == 4);
		click(classes, 1);
		ListActivity sports = loaded(next(classes));
		assertEquals("有氧运动", title(sports));
		assertEquals(5, count(sports));
		View r = row(sports, 0);
		assertEquals("快走", text(r, R.id.sportsListTitle));
		assertEquals("热量：300千卡", text(r, R.id.sportsListHeat));
		assertEquals("时间：60分钟", text(r, R.id.sportsListTime));
		TestSupport.waitUntil(() -> ((ImageView) r.findViewById(R.id.sportsListPic)).getDrawable() != null);

		// clickMenuItem returns true when the screen handles id 1; the search box it would open is
		// simulated next with search().
		assertTrue(shadowOf(sports).clickMenuItem(1)); // 搜索运动
		ListActivity found = search(SportsList.class, "球");
		assertEquals("运动库搜索", title(found));
		assertEquals(4, count(found));
		assertEquals(View.VISIBLE, search(SportsList.class, "石头").findViewById(R.id.noneText).getVisibility());
	}

	@Test
	public void aVipSeesStepPointsAndTheVipSportsClasses() {
		vip();
		ListActivity foods = search(FoodList.class, "米饭");
		// For a VIP, energy shows in 步点: rice's 116 kcal (from the detail test) shows as 11.6, one
		// tenth of it.
		assertEquals("热量：11.6步点", text(row(foods, 0), R.id.foodListHeat));
		assertEquals("指数：三星减肥食物", text(row(foods, 0), R.id.foodListStar)); // stars stay on kcal
		ListActivity classes = (ListActivity) home(R.id.sportsBtn);
		// Five classes instead of four; the VIP-only one is last, at position 4.
		TestSupport.waitUntil(() -> count(classes) == 5);
		click(classes, 4);
		ListActivity sports = loaded(next(classes));
		assertEquals("瑜伽", text(row(sports, 0), R.id.sportsListTitle));
		assertEquals("热量：15步点", text(row(sports, 0), R.id.sportsListHeat));
	}

	@Test
	public void savedSportsListCopiesIntoTheDayAndDeletes() {
		String name = login();
		// Built as year-month-day without zero padding; Calendar counts months from 0, hence the +
		// 1.
		String today = Calendar.getInstance().get(Calendar.YEAR) + "-" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-"
				+ Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// The day's exercise, recorded as FoodRecord does: 30 minutes of 慢跑 (2005).
		TestSupport.http(FoodAppServer.API + "foodrecord.ashx?" + TestSupport.auth(name, "secret") + "&types=5&weight=30&datetime=" + today
				+ "&belongid=2005&unitname=" + TestSupport.enc("分钟") + "&addoredit=add&isvip=false");

		// The sports diary lists today's records, so it holds exactly the one 慢跑 added above.
		ListActivity diary = loaded(home(R.id.addsportsBtn));
		assertEquals(1, count(diary));
		assertTrue(shadowOf(diary).clickMenuItem(0)); // 保存运动列表
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pwd)).setText("晨练");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("保存成功");

		assertTrue(shadowOf(diary).clickMenuItem(1)); // 选择运动列表
		ListActivity lists = loaded(next(diary));
		assertEquals(1, count(lists));
		assertEquals("晨练", text(row(lists, 0), R.id.sportsfavtitle));
		click(lists, 0);
		// Checked without waiting, so the toast is shown during the click itself, before the day
		// screen loads.
		assertEquals("设置成功。", ShadowToast.getTextOfLatestToast());
		ListActivity day = loaded(next(lists));
		assertEquals(2, count(day)); // the day's 慢跑 and its copy
		assertEquals("慢跑", text(row(day, 1), R.id.foodtitle));

		for (int i = 2; i <= 11; i++) // ten more, saved as the diary's menu saves them: a second page
			TestSupport.http(FoodAppServer.API + "foodsportsfavadd.ashx?" + TestSupport.auth(name, "secret") + "&title=" + TestSupport.enc("晨练" + i) + "&datetime=" + today);
		// Menu item 1 on the day screen opens the saved lists again, now eleven of them.
		assertTrue(shadowOf(day).clickMenuItem(1));
		ListActivity again = loaded(next(day));
		assertEquals(10, count(again));
		assertTrue(again.getListView().getOnItemLongClickListener().onItemLongClick(again.getListView(), row(again, 10), 10, 10)); // the loading row: no menu
		scrollToEnd(again);
		TestSupport.waitUntil(() -> count(again) == 11);
		longPress(again, 10, 0); // 删除本条: the first 晨练
		waitToast("删除成功");
		TestSupport.waitUntil(() -> count(again) == 10); // the reload reads from the first page
		// Newest first: 晨练11 sits at row 0 and the first 晨练 at row 10 on page two; once that one
		// is deleted, the reload shows 晨练11 down to 晨练2.
		assertEquals("晨练11", text(row(again, 0), R.id.sportsfavtitle));
	}
}
