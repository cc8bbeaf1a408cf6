/*
 * Robolectric tests of the diary screens against the FoodAppServer: recording foods and exercise,
 * the per-meal diary, weight records, the history list with its daily sums, the charts and the
 * VIP-only views. Most tests log in a fresh user, seed entries straight to the server with put and
 * entry, open a screen through its home button, then wait for list rows because every list loads
 * in the background. Calorie figures follow from per-100 g or per-60 min values, e.g. 米饭 at 116
 * kcal per 100 g gives 174 for 150 g; a VIP sees that 174 as 17.4步点.
 */
package COM.Valvavel.FitMiss;

import static COM.Valvavel.FitMiss.TestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import COM.Valvavel.Module.Charts_Module;
import COM.Valvavel.FunctionUtility.Health;
import COM.Valvavel.Module.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.Period;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FoodAppServer;

/** The diaries: record food and exercise, the meal and sports diaries, weight, history, charts, VIP submit and the 步点 view. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
	private static final String PASS = "secret1";
	private static final LocalDate TODAY = LocalDate.now();
	/**
	 * Set by login(); put, entry, vip and passwordChangedElsewhere all need it, so each test calls
	 * login() first.
	 */
	private String user;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/**
	 * Stores the login on the application context, so every screen opened later sees it.
	 */
	private void login() {
		user = TestSupport.uniqueName();
		TestSupport.loginAs(RuntimeEnvironment.getApplication(), user, PASS);
	}

	/**
	 * No zero padding, e.g. month 3 day 7 gives y-3-7, the form the app uses for record dates.
	 */
	private static String day(LocalDate d) {
		return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
	}

	/** Stores an entry or a weight for the user at the stand-in, as the record screens do. */
	private void put(String endpointAndQuery) {
		// Adds the user's credentials from TestSupport.auth and fails the test unless the reply is
		// exactly success.
		assertEquals("success", TestSupport.http(FoodAppServer.API + endpointAndQuery + "&" + TestSupport.auth(user, PASS)));
	}

	private void entry(String types, String id, String amount, LocalDate d) {
		// types picks the slot: 1, 2 and 3 show under the zaocan, wucan and wancan tabs and 5
		// under exercise; amount is grams for food and minutes for exercise.
		put("foodrecord.ashx?addoredit=add&types=" + types + "&belongid=" + id + "&weight=" + amount + "&datetime=" + day(d));
	}

	/** The password is changed on another device: the app's stored login no longer holds. */
	private void passwordChangedElsewhere() {
		// Moves the server password to other while the app keeps PASS, so the app's later
		// authenticated requests are refused.
		assertEquals("success", TestSupport.http(FoodAppServer.API + "editpassword.ashx?" + TestSupport.auth(user, PASS) + "&oldpassword=" + PASS
				+ "&newpassword=other"));
	}

	/** A VIP cycle from 10 days ago to 30 days ahead, set by the test's own call. */
	private void vip() {
		// The end day is sent twice, as date and end, with a start ten days back and type 1; diary
		// dates are then limited to that window.
		TestSupport.http("/standin/setvip?username=" + user + "&date=" + day(TODAY.plusDays(30)) + "&end=" + day(TODAY.plusDays(30))
				+ "&start=" + day(TODAY.minusDays(10)) + "&type=1");
	}

	/** Clicks a home button and starts the screen it opens. */
	private static <T extends Activity> T home(int button, Class<T> cls) {
		// Each call starts a fresh home screen, so tests can reach another screen after earlier
		// ones.
		FitMissMain home = StartTest.startToHome();
		home.findViewById(button).performClick();
		return follow(home, cls);
	}

	private static void waitRows(ListActivity a, int n) {
		// Done means the adapter exists, has exactly n rows and Loading is hidden; checking
		// Loading keeps a count left from an earlier load from passing early.
		TestSupport.waitUntil(() -> a.getListAdapter() != null && a.getListAdapter().getCount() == n
				&& a.findViewById(R.id.Loading).getVisibility() == View.GONE);
	}

	private static View row(ListActivity a, int i) {
		ListView lv = a.getListView();
		// Asks the adapter for a new row view, so any position can be read without layout.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static void clickRow(ListActivity a, int i) {
		// The row's position and id are both i, which the screens read to pick the entry.
		a.getListView().performItemClick(row(a, i), i, i);
	}

	/** The position of the first row whose view `id` reads `text`. */
	private static int find(ListActivity a, int id, String text) {
		// Waits for a non-empty list, then scans every row; none matching fails with the text.
		TestSupport.waitUntil(() -> a.getListAdapter() != null && a.getListAdapter().getCount() > 0);
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			if (text(row(a, i), id).equals(text))
				return i;
		throw new AssertionError("no row " + text);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searches the activity's decor view, the same views findViewById sees.
		return text(a.getWindow().getDecorView(), id);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Tap, on the date button, a day in the date dialog. */
	private static void pickDate(Activity a, int button, LocalDate d) {
		a.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, hence the minus 1.
		dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		// The positive button runs the screen's date listener, which may refuse the day and keep
		// the old one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-press on a diary row, then its context menu's "删除本条". */
	private static void delete(FoodRecordContent diary, int i) {
		ListView lv = diary.getListView();
		// Calling the long-click listener directly sets the row the menu acts on before item 0 is
		// chosen.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(diary, i), i, i);
		diary.onContextItemSelected(new RoboMenuItem(0));
	}

	private static String[] cells(View row) {
		// The cells in order: date, weight, food kcal or points, exercise kcal, and the share or
		// submit state.
		int[] ids = { R.id.foodRecordDatetime, R.id.foodRecordWeight, R.id.foodRecordFood, R.id.foodRecordSports, R.id.isFoodShow };
		String[] out = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			out[i] = text(row, ids[i]);
		return out;
	}

	@Test
	public void recordsAFoodFromItsPageIntoTheChosenMeal() {
		login();
		FoodClassList classes = home(R.id.foodBtn, FoodClassList.class);
		clickRow(classes, find(classes, R.id.foodclasstitle, "主食"));
		FoodList foods = follow(classes, FoodList.class);
		clickRow(foods, find(foods, R.id.foodListTitle, "米饭"));
		FoodContent page = follow(foods, FoodContent.class);
		TestSupport.waitUntil(() -> text(page, R.id.foodTitle).contains("米饭"));
		page.findViewById(R.id.zaocanBtn).performClick();
		FoodRecord record = follow(page, FoodRecord.class);
		// 米饭 is 116 kcal per 100 g.
		assertEquals("116千卡/100克", text(record, R.id.Heat));
		// Empty text, letters and a lone dot are all refused as non-numbers before any request.
		for (String bad : new String[] { "", "abc", "." }) {
			type(record, R.id.Weight, bad);
			record.findViewById(R.id.submitBtn).performClick();
			assertEquals("重量必须为数字。", toast());
		}
		((Spinner) record.findViewById(R.id.Types)).setSelection(1); // 午餐
		// 150 g × 116 / 100 = 174 kcal; choosing lunch first makes the diary open where the entry
		// shows.
		type(record, R.id.Weight, "150");
		record.findViewById(R.id.submitBtn).performClick();
		FoodRecordContent diary = follow(record, FoodRecordContent.class);
		assertEquals("记录成功", toast());
		waitRows(diary, 1);
		assertEquals("米饭 150克 174千卡", text(row(diary, 0), R.id.foodtitle) + " " + text(row(diary, 0), R.id.foodweight) + " "
				+ text(row(diary, 0), R.id.foodheat));
	}

	@Test
	public void mealDiaryShowsEachMealAndDayAndEditsAndDeletesAnEntry() {
		login();
		// 米饭 150 g at breakfast today, 鸡蛋 50 g at lunch today and 苹果 200 g at breakfast yesterday;
		// the diary opens on today's breakfast.
		entry("1", "1001", "150", TODAY);
		entry("2", "1013", "50", TODAY);
		entry("1", "1021", "200", TODAY.minusDays(1));
		FoodRecordContent diary = home(R.id.addfoodBtn, FoodRecordContent.class);
		waitRows(diary, 1);
		assertEquals("米饭", text(row(diary, 0), R.id.foodtitle));
		diary.findViewById(R.id.wucanBtn).performClick();
		waitRows(diary, 1);
		// 鸡蛋 at 144 kcal per 100 g gives 72 for 50 g.
		assertEquals("鸡蛋 72千卡", text(row(diary, 0), R.id.foodtitle) + " " + text(row(diary, 0), R.id.foodheat));
		diary.findViewById(R.id.zaocanBtn).performClick();
		// Back on breakfast, the date moves to yesterday, where only 苹果 is recorded.
		pickDate(diary, R.id.dateBtn, TODAY.minusDays(1));
		waitRows(diary, 1);
		assertEquals("苹果 200克", text(row(diary, 0), R.id.foodtitle) + " " + text(row(diary, 0), R.id.foodweight));
		clickRow(diary, 0);
		FoodRecord edit = follow(diary, FoodRecord.class);
		// 苹果 is 52 kcal per 100 g, and the edit screen opens with the stored 200.
		assertEquals("52千卡/100克", text(edit, R.id.Heat));
		assertEquals("200", text(edit, R.id.Weight));
		type(edit, R.id.Weight, "100");
		edit.findViewById(R.id.submitBtn).performClick();
		FoodRecordContent after = follow(edit, FoodRecordContent.class);
		waitRows(after, 1);
		// Editing to 100 g gives 100 × 52 / 100 = 52 kcal.
		assertEquals("苹果 100克 52千卡", text(row(after, 0), R.id.foodtitle) + " " + text(row(after, 0), R.id.foodweight) + " "
				+ text(row(after, 0), R.id.foodheat));
		// Deleting the only row empties the list and shows the no-records text.
		delete(after, 0);
		assertEquals("删除成功", toast());
		waitRows(after, 0);
		assertEquals(View.VISIBLE, after.findViewById(R.id.noneText).getVisibility());
	}

	@Test
	public void recordsExerciseFoundFromTheSportsDiaryByMinutes() {
		login();
		FoodRecordContent diary = home(R.id.addsportsBtn, FoodRecordContent.class);
		waitRows(diary, 0);
		assertEquals(View.GONE, diary.findViewById(R.id.buttonLayout).getVisibility());
		// The search opens SportsList for the typed name.
		type(diary, R.id.searchEdit, "慢跑");
		diary.findViewById(R.id.searchBtns).performClick();
		SportsList sports = follow(diary, SportsList.class);
		clickRow(sports, find(sports, R.id.sportsListTitle, "慢跑"));
		FoodRecord record = follow(sports, FoodRecord.class);
		// 慢跑 is 480 kcal per 60 minutes, so 30 minutes gives 240.
		assertEquals("480千卡/60分钟", text(record, R.id.Heat));
		type(record, R.id.Weight, "30");
		record.findViewById(R.id.submitBtn).performClick();
		FoodRecordContent after = follow(record, FoodRecordContent.class);
		assertEquals("记录成功", toast());
		waitRows(after, 1);
		assertEquals("慢跑 30分钟 240千卡", text(row(after, 0), R.id.foodtitle) + " " + text(row(after, 0), R.id.foodweight) + " "
				+ text(row(after, 0), R.id.foodheat));
	}

	@Test
	public void recordsWeightWithinItsRangeAndHistoryShowsIt() {
		login();
		WeightRecord weight = home(R.id.profileBtn, WeightRecord.class);
		// The weight screen opens on today with an empty field.
		assertEquals(day(TODAY), text(weight, R.id.Datetime));
		assertEquals("", text(weight, R.id.weightEdit));
		// Letters, above 300 and below 20 are each refused with their own toast, checked with no
		// wait.
		String[][] refused = { { "abc", "体重必须为数字。" }, { "301", "体重不能大于300kg。" }, { "19.5", "体重不能小于20kg。" } };
		for (String[] r : refused) {
			type(weight, R.id.weightEdit, r[0]);
			weight.findViewById(R.id.submitBtn).performClick();
			assertEquals(r[1], toast());
		}
		// An accepted weight returns to the history list with today's row.
		type(weight, R.id.weightEdit, "65.5");
		weight.findViewById(R.id.submitBtn).performClick();
		FoodRecordList history = follow(weight, FoodRecordList.class);
		assertEquals("体重记录成功", toast());
		waitRows(history, 1);
		assertEquals("65.5公斤", text(row(history, 0), R.id.foodRecordWeight));
		// The weight button reopens the record filled with the latest 65.5.
		history.findViewById(R.id.weightBtn).performClick();
		assertEquals("65.5", text(follow(history, WeightRecord.class), R.id.weightEdit));
		history.findViewById(R.id.account).performClick(); // the profile shows the latest weight
		AccountActivity profile = follow(history, AccountActivity.class);
		TestSupport.waitUntil(() -> text(profile, R.id.weightTextView).equals("65.5kg"));
	}

	@Test
	public void historyListsADayWithItsSumsAndOffersItsChoices() {
		login();
		// Today gets 米饭 150 g, 慢跑 30 min and 70 kg; two days ago only 鸡蛋 100 g at dinner.
		entry("1", "1001", "150", TODAY);
		entry("5", "2005", "30", TODAY);
		put("weightrecordadd.ashx?weight=70&datetime=" + day(TODAY));
		entry("3", "1013", "100", TODAY.minusDays(2));
		FoodRecordList history = home(R.id.healthBtn, FoodRecordList.class);
		waitRows(history, 2);
		// Newest first: today has 70 kg, 174 kcal eaten and 240 burned; two days ago only 100 g of
		// 鸡蛋 = 144, with -- for the missing values.
		assertEquals("[" + day(TODAY) + ", 70.0公斤, 174千卡, 240千卡, 此食谱未分享]", java.util.Arrays.toString(cells(row(history, 0))));
		assertEquals("[" + day(TODAY.minusDays(2)) + ", --, 144千卡, --, 此食谱未分享]", java.util.Arrays.toString(cells(row(history, 1))));
		// BMR comes from the app's own Health.calBMR for a man of 170 cm and 70 kg at his exact
		// age since 1990-1-1.
		double bmr = Health.calBMR(new User(true, Period.between(LocalDate.of(1990, 1, 1), TODAY).getYears(), 70, 170));
		DecimalFormat f = new DecimalFormat("0.#");
		assertEquals(f.format(bmr) + "千卡", text(row(history, 0), R.id.foodRecordBMR));
		// The balance is BMR plus burned minus eaten, e.g. with a BMR of 1600 it reads 1666.
		assertEquals(f.format(bmr + 240 - 174) + "千卡", text(row(history, 0), R.id.foodRecordKK));
		clickRow(history, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// For a non-VIP, item 3 shares the day; item 0 opens that day's meal diary.
		assertEquals("分享给网友", shadowOf(dialog).getItems()[3].toString());
		shadowOf(dialog).clickOnItem(0);
		FoodRecordContent diary = follow(history, FoodRecordContent.class);
		// The diary opens on the empty first tab; the types 3 鸡蛋 entry shows under wancan.
		waitRows(diary, 0);
		diary.findViewById(R.id.wancanBtn).performClick();
		waitRows(diary, 1);
		assertEquals("鸡蛋", text(row(diary, 0), R.id.foodtitle));
	}

	@Test
	public void chartsDrawEachDailyValueAndSayWhenThereIsNone() {
		login();
		// One 米饭 entry a day: 150 g = 174 yesterday, 100 g = 116 today.
		entry("1", "1001", "150", TODAY.minusDays(1));
		entry("1", "1001", "100", TODAY);
		put("weightrecordadd.ashx?weight=70&datetime=" + day(TODAY));
		AnaActivity charts = home(R.id.aboutBtn, AnaActivity.class);
		ViewGroup view = charts.findViewById(R.id.chartsView);
		TestSupport.waitUntil(() -> view.getChildCount() == 1);
		// The intake chart is the first one shown and has one point per day.
		assertEquals("每日摄入（千卡）：" + day(TODAY.minusDays(1)) + " 174，" + day(TODAY) + " 116", chart(view));
		charts.findViewById(R.id.sportsBtn).performClick();
		// With no exercise the chart area holds a TextView message in place of a ChartView.
		TestSupport.waitUntil(() -> view.getChildCount() == 1 && view.getChildAt(0) instanceof TextView);
		assertEquals("目前没有记录，请先记录饮食、运动或体重。", ((TextView) view.getChildAt(0)).getText().toString());
		charts.findViewById(R.id.weightBtn).performClick();
		TestSupport.waitUntil(() -> view.getChildCount() == 1 && view.getChildAt(0) instanceof AnaActivity.ChartView);
		assertEquals("体重（公斤）：" + day(TODAY) + " 70", chart(view));
	}

	/** The chart's title and each day's value. */
	private static String chart(ViewGroup view) {
		AnaActivity.ChartView chart = (AnaActivity.ChartView) view.getChildAt(0);
		StringBuilder sb = new StringBuilder(chart.title + "：");
		// A full-width comma goes before every entry but the first, detected by the builder having
		// grown past the title and colon.
		for (Object o : chart.data)
			sb.append(sb.length() > chart.title.length() + 1 ? "，" : "").append(((Charts_Module) o).Datetime).append(" ").append(((Charts_Module) o).Value);
		return sb.toString();
	}

	@Test
	public void chartsSendAGuestToLogin() {
		AnaActivity charts = home(R.id.aboutBtn, AnaActivity.class);
		// A guest's charts finish at once with a toast and start login.
		assertTrue(charts.isFinishing());
		assertEquals("您尚未登录无法查看统计图表。", toast());
		follow(charts, LoginActivity.class);
	}

	@Test
	public void vipSubmitsADayToTheAdviser() {
		login();
		vip();
		entry("1", "1001", "150", TODAY);
		FoodRecordList history = home(R.id.healthBtn, FoodRecordList.class);
		waitRows(history, 1);
		// A VIP row shows 174 kcal as 17.4步点 and the not-submitted state; exercise and weight stay
		// --.
		assertEquals("[" + day(TODAY) + ", --, 17.4步点, --, 未提交给顾问]", java.util.Arrays.toString(cells(row(history, 0))));
		clickRow(history, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// For a VIP, item 3 submits the day to the adviser; the list restarts with the day marked
		// submitted.
		assertEquals("提交给顾问", shadowOf(dialog).getItems()[3].toString());
		shadowOf(dialog).clickOnItem(3);
		FoodRecordList again = follow(history, FoodRecordList.class);
		assertEquals("提交成功。", toast());
		waitRows(again, 1);
		assertEquals("已经提交给顾问", text(row(again, 0), R.id.isFoodShow));
	}

	@Test
	public void vipSwitchesTheHistoryBetweenStepPointsAndKcal() {
		login();
		vip();
		entry("1", "1001", "150", TODAY);
		FoodRecordList history = home(R.id.healthBtn, FoodRecordList.class);
		waitRows(history, 1);
		assertEquals("17.4步点", text(row(history, 0), R.id.foodRecordFood));
		// Menu item 1 toggles the unit and restarts the list; pressing it twice returns to 步点.
		assertTrue(shadowOf(history).clickMenuItem(1));
		FoodRecordList kcal = follow(history, FoodRecordList.class);
		waitRows(kcal, 1);
		assertEquals("174千卡", text(row(kcal, 0), R.id.foodRecordFood));
		assertEquals(View.GONE, kcal.findViewById(R.id.buttonLayout).getVisibility());
		assertTrue(shadowOf(kcal).clickMenuItem(1));
		FoodRecordList points = follow(kcal, FoodRecordList.class);
		waitRows(points, 1);
		assertEquals("17.4步点", text(row(points, 0), R.id.foodRecordFood));
	}

	@Test
	public void vipPicksDiaryDatesOnlyInsideTheCycle() {
		login();
		vip();
		entry("1", "1001", "150", TODAY.minusDays(1));
		FoodRecordContent diary = home(R.id.addfoodBtn, FoodRecordContent.class);
		waitRows(diary, 0);
		// Twenty days ago is before the cycle's start ten days back, so it is refused and the date
		// stays today.
		pickDate(diary, R.id.dateBtn, TODAY.minusDays(20));
		assertEquals("无法选择不是本周期内的日期。", toast());
		assertEquals(day(TODAY), text(diary, R.id.dateBtn));
		pickDate(diary, R.id.dateBtn, TODAY.minusDays(10)); // the cycle's first day is inside it
		assertEquals(day(TODAY.minusDays(10)), text(diary, R.id.dateBtn));
		pickDate(diary, R.id.dateBtn, TODAY.minusDays(1));
		waitRows(diary, 1);
		// Yesterday's entry, inside the cycle, shows its 174 kcal as 17.4步点.
		assertEquals("17.4步点", text(row(diary, 0), R.id.foodheat));
	}

	@Test
	public void deletingAnEntryLowersTheDaysTotals() {
		login();
		// 30 min of 慢跑 is 240 and 60 min of sport 2001 must be 210, for 450 in all.
		entry("5", "2005", "30", TODAY);
		entry("5", "2001", "60", TODAY);
		FoodRecordList history = home(R.id.healthBtn, FoodRecordList.class);
		waitRows(history, 1);
		assertEquals("450千卡", text(row(history, 0), R.id.foodRecordSports));
		clickRow(history, 0);
		// Item 1 opens the day's exercise diary, which holds both entries.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		FoodRecordContent diary = follow(history, FoodRecordContent.class);
		waitRows(diary, 2);
		// Deleting 慢跑 leaves 450 − 240 = 210, seen on a fresh history list.
		delete(diary, find(diary, R.id.foodtitle, "慢跑"));
		assertEquals("删除成功", toast());
		waitRows(diary, 1);
		FoodRecordList after = home(R.id.healthBtn, FoodRecordList.class);
		waitRows(after, 1);
		assertEquals("210千卡", text(row(after, 0), R.id.foodRecordSports));
	}

	@Test
	public void aRecordTheServerRefusesStaysOnItsScreen() {
		login();
		entry("1", "1001", "150", TODAY);
		FoodRecordContent diary = home(R.id.addfoodBtn, FoodRecordContent.class);
		waitRows(diary, 1);
		clickRow(diary, 0);
		FoodRecord edit = follow(diary, FoodRecord.class);
		put("recorddel.ashx?belongid=" + ((FoodRecordContent.ViewHolder) row(diary, 0).getTag()).id); // deleted on another device
		type(edit, R.id.Weight, "100");
		// The server refuses the edit of a deleted entry; its message shows and the screen neither
		// finishes nor starts another.
		edit.findViewById(R.id.submitBtn).performClick();
		TestSupport.waitUntil(() -> "该记录不存在。".equals(toast()));
		assertFalse(edit.isFinishing());
		assertNull(shadowOf(edit).getNextStartedActivity());

		WeightRecord weight = home(R.id.profileBtn, WeightRecord.class);
		// With the password changed elsewhere, the weight submit reports the invalid login.
		passwordChangedElsewhere();
		type(weight, R.id.weightEdit, "65.5");
		weight.findViewById(R.id.submitBtn).performClick();
		// The login screen starts but the weight screen stays open, and nothing else is started.
		TestSupport.waitUntil(() -> "您的登录信息已失效，请重新登录。".equals(toast()));
		assertFalse(weight.isFinishing());
		follow(weight, LoginActivity.class);
		assertNull(shadowOf(weight).getNextStartedActivity());
	}

	@Test
	public void aDiaryReloadThatFailsSaysSo() {
		login();
		entry("1", "1001", "150", TODAY);
		FoodRecordContent diary = home(R.id.addfoodBtn, FoodRecordContent.class);
		waitRows(diary, 1);
		// The refused reload shows the timeout toast, and the no-records text stays hidden: a
		// failed load is not shown as an empty day.
		passwordChangedElsewhere();
		diary.findViewById(R.id.wucanBtn).performClick();
		TestSupport.waitUntil(() -> "网络超时，请重试。".equals(toast()));
		assertEquals(View.GONE, diary.findViewById(R.id.noneText).getVisibility());
	}

	@Test
	public void aSubmitAfterAFailedPageLoadShowsNoOldError() {
		login();
		vip();
		// Ten days of entries, e.g. 100 g of 米饭 a day, fill exactly the first page of ten rows.
		for (int i = 0; i < 10; i++)
			entry("1", "1001", "100", TODAY.minusDays(i));
		FoodRecordList history = home(R.id.healthBtn, FoodRecordList.class);
		waitRows(history, 10);
		passwordChangedElsewhere();
		ListView lv = history.getListView();
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		// Reaching the last of ten visible rows and then going idle asks for page 2, which the
		// server refuses once the password has changed.
		l.onScroll(lv, 0, 10, 10);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // page 2 fails
		clickRow(history, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 提交给顾问, which needs no login
		// The submit shows only its own success toast, with no error left from the failed page,
		// and restarts the list.
		TestSupport.waitUntil(() -> "提交成功。".equals(toast()));
		assertEquals(FoodRecordList.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
	}
}
