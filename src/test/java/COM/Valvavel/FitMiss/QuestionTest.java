/*
 * Tests the question board end to end: listing and refresh, categories from the options menu,
 * reading a thread page by page, asking, replying and quoting, the user's own threads, search, and
 * reply notices. Posts from other users go straight to the server's question endpoints through ask
 * and reply, signed with TestSupport.auth. This phone's screens are driven through Robolectric and
 * reached with TestSupport.follow from the screen that started them. Helpers wait on the Loading
 * view, on toasts, or on a change in the adapter's count, because every screen loads in the
 * background. otherUser depends on the saved username to log this phone back in after registering
 * someone else.
 */
package COM.Valvavel.FitMiss;

import static COM.Valvavel.FitMiss.TestSupport.follow;
import static COM.Valvavel.FitMiss.TestSupport.enc;
import static COM.Valvavel.FitMiss.TestSupport.http;
import static COM.Valvavel.FitMiss.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FoodAppServer;

/** The question board (issue 8): browse, categories, read, ask, reply and quote, my questions, search, reply notices. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
	/**
	 * Every user in these tests shares this password, so ask and reply can sign for any name with
	 * auth(user, PW).
	 */
	static final String PW = "123456";
	/**
	 * Base of the question endpoints; each call appends a handler name and a query string.
	 */
	static final String Q = FoodAppServer.API + "question/";
	Context app;

	@Before
	public void setUp() {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** Logs in a new user on this phone. */
	String login() {
		String name = TestSupport.uniqueName();
		TestSupport.loginAs(app, name, PW);
		return name;
	}

	/** A thread posted by a user from another phone; returns its tid. */
	static String ask(String user, String sort, String title) {
		// The default message is the title followed by 的内容; readAThreadPageByPage expects it as
		// row 0 of the thread.
		return ask(user, sort, title, title + "的内容");
	}

	static String ask(String user, String sort, String title, String message) {
		String reply = http(Q + "questionadd.ashx?" + TestSupport.auth(user, PW) + "&sort=" + enc(sort) + "&title=" + enc(title) + "&message=" + enc(message));
		// On failure the server's whole reply becomes the assertion message.
		assertTrue(reply, reply.startsWith("success|"));
		// A good reply is "success|" followed by the tid, so dropping the first eight characters
		// leaves the tid, e.g. "success|42" gives "42".
		return reply.substring(8);
	}

	static void reply(String user, String tid, String message) {
		assertTrue(http(Q + "questionreply.ashx?" + TestSupport.auth(user, PW) + "&tid=" + tid + "&message=" + enc(message)).startsWith("success|"));
	}

	/** Another user, registered from another phone (this phone keeps its login). */
	String otherUser() {
		// Logging in the new user replaces the saved username, so the old one is read first.
		String me = new COM.Valvavel.FunctionUtility.SharedUtility(app).read("username");
		String other = login();
		// With no earlier login the phone stays logged in as the new user;
		// replyPlainThenQuotingAPost calls login() first so that "me" stays on this phone.
		if (me != null && !me.isEmpty())
			TestSupport.loginAs(app, me, PW);
		return other;
	}

	static void loaded(Activity a) {
		waitUntil(() -> a.findViewById(R.id.Loading).getVisibility() == View.GONE);
	}

	/** Number of rows in a list screen, without the loading footer. */
	static int count(ListActivity a) {
		ListView lv = a.getListView();
		// Unlike FoodTest's count, this assumes an adapter is set and throws NullPointerException
		// before the first load, so it is called after loaded().
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	static View row(ListActivity a, int i) {
		return a.getListView().getAdapter().getView(i, null, a.getListView());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static List<String> column(ListActivity a, int id) {
		// Builds every visible row in order and collects one text view from each, so whole-list
		// assertions can compare both order and contents.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < count(a); i++)
			texts.add(text(row(a, i), id));
		return texts;
	}

	static void tap(ListActivity a, int i) {
		// Passes the position as the item id as well.
		a.getListView().performItemClick(row(a, i), i, i);
	}

	/** Scrolls the list to its end, as a finger does, and waits for the next page to be in. */
	static void scrollToEnd(ListActivity a) {
		ListView lv = a.getListView();
		// With a footer present, the last adapter row is the loading footer, e.g. 11 after a first
		// page of ten.
		int before = lv.getAdapter().getCount();
		lv.setSelection(before - 1);
		// 100 ms of main-looper time lets the selection lay out before the fling, so the list's
		// scroll listener sees the real end of the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		lv.fling(2000);
		// Any change in the count ends the wait, including the footer going away, so after a 3-row
		// last page the count is 13 with no footer.
		waitUntil(() -> lv.getAdapter().getCount() != before);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Opens the options menu and picks the item with that title. */
	static void menu(Activity a, String title) {
		// Robolectric opens no real options menu, so a fresh RoboMenu is filled by the activity's
		// own onCreateOptionsMenu and the item is picked by its title text.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		// Reached only when no item has that title.
		throw new AssertionError("no menu item " + title);
	}

	/** The board from the app's start: home, the social tab (the feed), its questionButton. */
	static QuestionHome board() {
		// Goes the way a user does instead of building QuestionHome directly, so the board starts
		// from the intent the feed really sends.
		FitMissMain home = StartTest.startToHome();
		home.findViewById(R.id.food).performClick();
		FoodShowHome feed = follow(home, FoodShowHome.class);
		click(feed, R.id.questionButton);
		QuestionHome board = follow(feed, QuestionHome.class);
		loaded(board);
		return board;
	}

	@Test
	public void browseTheBoardAndRefresh() {
		String other = otherUser();
		for (int i = 0; i < 10; i++)
			ask(other, "减肥问答", "喝水能减肥吗" + other);
		QuestionHome board = board();
		assertEquals("全部贴子", text(board, R.id.sortTextView));
		assertEquals(10, count(board));
		View first = row(board, 0);
		assertEquals("喝水能减肥吗" + other, text(first, R.id.titleTextView));
		assertEquals(other, text(first, R.id.usernameTextView));
		assertEquals("回复：0", text(first, R.id.replyTextView));
		assertEquals("人气：0", text(first, R.id.viewTextView));
		assertEquals("来自：网站", text(first, R.id.fromTextView));

		ask(other, "立贴减肥", "新贴" + other);
		click(board, R.id.refreshButton);
		// The count stays 10 during the refresh, so only the new first title shows that the
		// refreshed page has landed.
		waitUntil(() -> count(board) == 10 && text(row(board, 0), R.id.titleTextView).equals("新贴" + other));
		assertEquals(1, board.getListView().getFooterViewsCount()); // one loading footer, not one more a refresh
	}

	@Test
	public void theBoardOpensFromMySharesToo() {
		String me = login();
		ask(me, "立贴减肥", "从我的食谱来" + me);
		FitMissMain home = StartTest.startToHome();
		home.findViewById(R.id.food).performClick();
		FoodShowHome feed = follow(home, FoodShowHome.class);
		click(feed, R.id.myFoodShowButton);
		FoodShowMy shares = follow(feed, FoodShowMy.class);
		click(shares, R.id.questionButton);
		QuestionHome board = follow(shares, QuestionHome.class);
		loaded(board);
		assertEquals("全部贴子", text(board, R.id.sortTextView));
		assertEquals("从我的食谱来" + me, text(row(board, 0), R.id.titleTextView));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aCategoryFromTheMenuListsOnlyThatCategory() {
		String other = otherUser();
		ask(other, "减肥心得", "心得" + other);
		ask(other, "立贴减肥", "立贴" + other);
		QuestionHome board = board();
		assertTrue(column(board, R.id.titleTextView).contains("立贴" + other));

		// Picking a category starts a new QuestionHome rather than filtering in place, hence the
		// follow.
		menu(board, "减肥心得");
		QuestionHome sorted = follow(board, QuestionHome.class);
		loaded(sorted);
		assertEquals("减肥心得", text(sorted, R.id.sortTextView));
		List<String> titles = column(sorted, R.id.titleTextView);
		assertEquals("心得" + other, titles.get(0));
		assertFalse(titles.contains("立贴" + other));
	}

	@Test
	public void readAThreadPageByPage() {
		String other = otherUser();
		String tid = ask(other, "减肥问答", "长贴" + other);
		// 12 replies plus the opening post make 13 posts: page one shows posts 0 to 9 (第9楼 at
		// index 9) and page two shows the last 3.
		for (int i = 1; i <= 12; i++)
			reply(other, tid, "第" + i + "楼");
		QuestionHome board = board();
		assertEquals("长贴" + other, text(row(board, 0), R.id.titleTextView));
		tap(board, 0);
		QuestionContent thread = follow(board, QuestionContent.class);
		loaded(thread);
		assertEquals(10, count(thread));
		assertEquals("长贴" + other + "的内容", text(row(thread, 0), R.id.messageTextView));
		assertEquals("第9楼", text(row(thread, 9), R.id.messageTextView));
		scrollToEnd(thread);
		assertEquals(13, count(thread));
		assertEquals("第12楼", text(row(thread, 12), R.id.messageTextView));
		// Another 100 ms so the footer removal that follows the short page has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, thread.getListView().getFooterViewsCount()); // a short page ends the paging
	}

	static void toast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFailedPageShowsItsErrorAndTheNextScrollLoadsIt() {
		String other = otherUser();
		String tid = ask(other, "减肥问答", "断网" + other);
		for (int i = 1; i <= 12; i++)
			reply(other, tid, "第" + i + "楼");
		QuestionHome board = board();
		tap(board, 0);
		QuestionContent thread = follow(board, QuestionContent.class);
		loaded(thread);
		ListView lv = thread.getListView();
		// Takes the network away; the returned info is handed back later to bring the connection
		// back.
		NetworkInfo net = TestSupport.network(null);
		// Selects row 10, the footer, and flings by hand: scrollToEnd would wait for a count
		// change that a failed page never brings.
		lv.setSelection(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		lv.fling(2000);
		toast("网络超时，请重试。");
		// The footer stays after the error, so the next scroll can ask for the same page again.
		assertEquals(1, lv.getFooterViewsCount());
		TestSupport.network(net);
		scrollToEnd(thread);
		assertEquals(13, count(thread));
	}

	@Test
	public void refreshAfterAFailedFirstLoadShowsTheBoard() {
		String other = otherUser();
		ask(other, "减肥心得", "重新加载" + other);
		QuestionHome board = board();
		menu(board, "减肥心得");
		// The network goes away after the menu has started the category screen but before it is
		// built, so that screen's first load fails.
		NetworkInfo net = TestSupport.network(null);
		QuestionHome sorted = follow(board, QuestionHome.class);
		toast("网络超时，请重试。");
		TestSupport.network(net);
		// Refresh on the same screen must load the page that failed, without rebuilding the
		// screen.
		click(sorted, R.id.refreshButton);
		loaded(sorted);
		assertEquals("重新加载" + other, text(row(sorted, 0), R.id.titleTextView));
	}

	@Test
	public void askAQuestionAfterLoggingIn() {
		QuestionHome board = board();
		click(board, R.id.addQuestionButton);
		assertEquals("您需要登录以后才能提问。", ShadowToast.getTextOfLatestToast());
		// A guest gets the toast and LoginActivity, never QuestionAdd.
		assertEquals(LoginActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());

		String me = login();
		// The board stays open across the login, so this click must read the login state as it is
		// now.
		click(board, R.id.addQuestionButton);
		QuestionAdd add = follow(board, QuestionAdd.class);
		type(add, R.id.titleTextView, "怎样瘦肚子" + me);
		click(add, R.id.saveBtn);
		// With a title and no message, the message is checked first; then the title, then the
		// category.
		assertEquals("提问内容不能为空。", ShadowToast.getTextOfLatestToast());
		type(add, R.id.titleTextView, "");
		type(add, R.id.messageTextView, "每天坐着，<b>肚子</b>越来越大。");
		click(add, R.id.saveBtn);
		assertEquals("标题不能为空。", ShadowToast.getTextOfLatestToast());
		type(add, R.id.titleTextView, "怎样瘦肚子" + me);
		click(add, R.id.saveBtn);
		assertEquals("请选择分类后再提交。", ShadowToast.getTextOfLatestToast());
		click(add, R.id.sortBtn);
		// Item 2 of the category dialog is 减肥问答, as the button's new text shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("减肥问答", text(add, R.id.sortBtn));
		click(add, R.id.saveBtn);
		// Posting runs in the background; the thread screen starts once the post succeeds.
		waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals("提问成功。(魅力值 +1 贡献值+1)", ShadowToast.getTextOfLatestToast());
		QuestionContent thread = follow(add, QuestionContent.class);
		loaded(thread);
		assertEquals(1, count(thread));
		assertEquals(me, text(row(thread, 0), R.id.usernameTextView));
		// The message was typed with HTML tags and is shown without them.
		assertEquals("每天坐着，肚子越来越大。", text(row(thread, 0), R.id.messageTextView));

		// The thread screen's menu also lists the categories, and picking one opens that board.
		menu(thread, "减肥问答");
		QuestionHome sorted = follow(thread, QuestionHome.class);
		loaded(sorted);
		assertEquals("怎样瘦肚子" + me, text(row(sorted, 0), R.id.titleTextView));
	}

	@Test
	public void replyPlainThenQuotingAPost() {
		String me = login();
		String other = otherUser();
		ask(other, "减肥问答", "求助" + other, "吃什么早餐好？");
		QuestionHome board = board();
		tap(board, 0);
		QuestionContent thread = follow(board, QuestionContent.class);
		loaded(thread);
		click(thread, R.id.addQuestionButton);
		QuestionReply reply = follow(thread, QuestionReply.class);
		type(reply, R.id.messageTextView, "燕麦加牛奶");
		click(reply, R.id.saveBtn);
		waitUntil(() -> shadowOf(reply).peekNextStartedActivity() != null);
		assertEquals("回复成功。(贡献值+1)", ShadowToast.getTextOfLatestToast());
		// The reply screen starts a fresh thread screen, so the local variable is moved to it.
		thread = follow(reply, QuestionContent.class);
		loaded(thread);
		assertEquals(2, count(thread));
		assertEquals(me, text(row(thread, 1), R.id.usernameTextView));
		assertEquals("燕麦加牛奶", text(row(thread, 1), R.id.messageTextView));

		tap(thread, 0); // quote the opening post
		// Item 0 of the post's dialog starts a reply that quotes it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		QuestionReply quote = follow(thread, QuestionReply.class);
		type(quote, R.id.messageTextView, "再加一个鸡蛋");
		click(quote, R.id.saveBtn);
		waitUntil(() -> shadowOf(quote).peekNextStartedActivity() != null);
		thread = follow(quote, QuestionContent.class);
		loaded(thread);
		assertEquals(3, count(thread));
		// A quoting reply is stored as 回复, a space, the quoted author, a full-width colon, a
		// newline and then the typed text.
		assertEquals("回复 " + other + "：\n再加一个鸡蛋", text(row(thread, 2), R.id.messageTextView));
	}

	@Test
	public void myQuestionsListsOnlyMyThreads() {
		String me = login();
		String other = otherUser();
		ask(me, "立贴减肥", "我的立贴" + me);
		ask(other, "立贴减肥", "别人的立贴" + other);
		QuestionHome board = board();
		click(board, R.id.myQuestionButton);
		QuestionMy my = follow(board, QuestionMy.class);
		loaded(my);
		assertEquals(List.of("我的立贴" + me), column(my, R.id.titleTextView));
	}

	@Test
	public void myQuestionsPagingStopsAndRefreshGoesBackToTheFirstPage() {
		String me = login();
		// Twenty threads fill exactly two pages of ten.
		for (int i = 1; i <= 20; i++)
			ask(me, "减肥心得", "第" + i + "贴");
		QuestionHome board = board();
		click(board, R.id.myQuestionButton);
		QuestionMy my = follow(board, QuestionMy.class);
		loaded(my);
		assertEquals(10, count(my));
		scrollToEnd(my);
		assertEquals(20, count(my));
		// Newest first: 第20贴 at row 0 and 第1贴 at row 19.
		assertEquals("第1贴", text(row(my, 19), R.id.titleTextView));
		ListView lv = my.getListView();
		// Row 20 is the footer after two full pages.
		lv.setSelection(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		lv.fling(2000); // page 3 is empty: the loading footer goes and paging stops
		waitUntil(() -> lv.getFooterViewsCount() == 0);

		for (int i = 0; i < 2; i++) { // each refresh shows page 1 again, with one loading footer
			click(my, R.id.refreshButton);
			// A refresh shows a dialog while it loads instead of the Loading view, so its closing
			// marks the end of the reload.
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals(10, count(my));
			assertEquals("第20贴", text(row(my, 0), R.id.titleTextView));
			// Refresh must restart paging from scratch: rows back to the first 10 and exactly one
			// footer, even after paging had stopped.
			assertEquals(1, lv.getFooterViewsCount());
		}
	}

	@Test
	public void searchFindsTitleOrTextAndElseShowsNoneText() throws Exception {
		String other = otherUser();
		ask(other, "减肥心得", "游泳" + other, "蛙泳" + other + "最消耗热量");
		QuestionHome board = board();
		menu(board, "搜索贴子"); // the system's search box, which then starts the screen named here with the words
		// The system search box cannot be driven here, so the test checks the meta-data that sends
		// its words to QuestionSearch.
		assertEquals(".QuestionSearch", board.getPackageManager().getActivityInfo(board.getComponentName(), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable"));
		// A title and a pair of words from the message, split by a space, must both find the same
		// single thread.
		for (String words : new String[] { "游泳" + other, "蛙泳" + other + " 热量" }) {
			QuestionSearch found = Robolectric.buildActivity(QuestionSearch.class, search(words)).setup().get();
			loaded(found);
			assertEquals(List.of("游泳" + other), column(found, R.id.titleTextView));
		}
		QuestionSearch none = Robolectric.buildActivity(QuestionSearch.class, search("没有的词" + other)).setup().get();
		loaded(none);
		assertEquals(0, count(none));
		assertEquals(View.VISIBLE, none.findViewById(R.id.noneText).getVisibility());
	}

	Intent search(String words) {
		// The same intent the search box would send: ACTION_SEARCH with the words under
		// SearchManager.QUERY.
		return new Intent(Intent.ACTION_SEARCH).setClass(app, QuestionSearch.class).putExtra(SearchManager.QUERY, words);
	}

	@Test
	public void anotherUsersReplyBecomesANoticeThenIsRead() {
		String me = login();
		String other = otherUser();
		String tid = ask(me, "减肥问答", "通知" + me);
		reply(other, tid, "我来回答");
		// The server already counts one unread reply before the app is started.
		assertEquals("1", http(Q + "questionnotice.ashx?" + TestSupport.auth(me, PW) + "&count=1"));

		StartTest.startToHome(); // its TimerCheck asks for the count 10 s later
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls against wall-clock time, for up to 30 s, because the count is asked for by the
		// home's timer; waitUntil with an always-true condition only yields between the checks.
		long end = System.currentTimeMillis() + 30000;
		while (shadowOf(nm).getNotification(10001) == null && System.currentTimeMillis() < end)
			waitUntil(() -> true);
		Notification n = shadowOf(nm).getNotification(10001);
		assertEquals("问答有1条新的回复。", n.tickerText);

		// Opens the notice screen from the notification's own PendingIntent, so the intent the app
		// built is the one under test.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		QuestionNotice notice = Robolectric.buildActivity(QuestionNotice.class, open).setup().get();
		loaded(notice);
		assertEquals(List.of(other), column(notice, R.id.usernameTextView));
		// Opening the notice screen marks the reply read on the server, so the count drops to 0.
		assertEquals("0", http(Q + "questionnotice.ashx?" + TestSupport.auth(me, PW) + "&count=1"));
		tap(notice, 0);
		QuestionContent thread = follow(notice, QuestionContent.class);
		loaded(thread);
		assertEquals("我来回答", text(row(thread, 1), R.id.messageTextView));
	}
}
