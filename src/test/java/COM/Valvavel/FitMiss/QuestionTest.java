package COM.Valvavel.FitMiss;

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
import org.robolectric.shadows.ShadowToast;

import standin.FoodAppServer;
import standin.Store;

/** The question board (issue 8): browse, categories, read, ask, reply and quote, my questions, search, reply notices. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
	static final String PW = "123456";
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

	static String auth(String user) {
		return "username=" + enc(user) + "&password=" + PW + "&loginmd5=" + Store.loginMd5(user, PW);
	}

	/** A thread posted by a user from another phone; returns its tid. */
	static String ask(String user, String sort, String title) {
		String reply = http(Q + "questionadd.ashx?" + auth(user) + "&sort=" + enc(sort) + "&title=" + enc(title) + "&message=" + enc(title + "的内容"));
		assertTrue(reply, reply.startsWith("success|"));
		return reply.substring(8);
	}

	static void reply(String user, String tid, String message) {
		assertTrue(http(Q + "questionreply.ashx?" + auth(user) + "&tid=" + tid + "&message=" + enc(message)).startsWith("success|"));
	}

	/** Another user, registered from another phone (this phone keeps its login). */
	String otherUser() {
		String me = new COM.Valvavel.FunctionUtility.SharedUtility(app).read("username");
		String other = login();
		if (me != null && !me.isEmpty())
			TestSupport.loginAs(app, me, PW);
		return other;
	}

	/** Builds the screen the activity started last, after checking which it is. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void loaded(Activity a) {
		waitUntil(() -> a.findViewById(R.id.Loading).getVisibility() == View.GONE);
	}

	/** Number of rows in a list screen, without the loading footer. */
	static int count(ListActivity a) {
		ListView lv = a.getListView();
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	static View row(ListActivity a, int i) {
		return a.getListView().getAdapter().getView(i, null, a.getListView());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static List<String> column(ListActivity a, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < count(a); i++)
			texts.add(text(row(a, i), id));
		return texts;
	}

	static void tap(ListActivity a, int i) {
		a.getListView().performItemClick(row(a, i), i, i);
	}

	/** Scrolls the list to its end, as a finger does, and waits for the next page to be in. */
	static void scrollToEnd(ListActivity a) {
		ListView lv = a.getListView();
		int before = lv.getAdapter().getCount();
		lv.setSelection(before - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		lv.fling(2000);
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
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The board from the app's start: home, the social tab (the feed), its questionButton. */
	static QuestionHome board() {
		FitMissMain home = StartTest.startToHome();
		home.findViewById(R.id.food).performClick();
		FoodShowHome feed = next(home, FoodShowHome.class);
		click(feed, R.id.questionButton);
		QuestionHome board = next(feed, QuestionHome.class);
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
		waitUntil(() -> text(row(board, 0), R.id.titleTextView).equals("新贴" + other));
		assertEquals(10, count(board));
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

		menu(board, "减肥心得");
		QuestionHome sorted = next(board, QuestionHome.class);
		loaded(sorted);
		assertEquals("减肥心得", text(sorted, R.id.sortTextView));
		List<String> titles = column(sorted, R.id.titleTextView);
		assertEquals("心得" + other, titles.get(0));
		assertFalse(titles.contains("立贴" + other));
		assertTrue(titles.contains("坚持跳绳一个月的变化")); // seeded in 减肥心得
		assertFalse(titles.contains("晚上饿了吃什么不会胖？")); // seeded in 减肥问答
	}

	@Test
	public void readAThreadPageByPage() {
		String other = otherUser();
		String tid = ask(other, "减肥问答", "长贴" + other);
		for (int i = 1; i <= 12; i++)
			reply(other, tid, "第" + i + "楼");
		QuestionHome board = board();
		assertEquals("长贴" + other, text(row(board, 0), R.id.titleTextView));
		tap(board, 0);
		QuestionContent thread = next(board, QuestionContent.class);
		loaded(thread);
		assertEquals(10, count(thread));
		assertEquals("长贴" + other + "的内容", text(row(thread, 0), R.id.messageTextView));
		assertEquals("第9楼", text(row(thread, 9), R.id.messageTextView));
		scrollToEnd(thread);
		assertEquals(13, count(thread));
		assertEquals("第12楼", text(row(thread, 12), R.id.messageTextView));
	}
}
