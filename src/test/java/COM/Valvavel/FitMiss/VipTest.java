/*
 * Robolectric tests for the VIP screens, purchases, chats and value-added pages, all run against
 * FoodAppServer. Most tests call login() to register a fresh user and store it in the preferences.
 * They then set that user's server state with setVip and the sendmessage and orders calls made
 * through TestSupport.http. Screens are reached from StartTest.startToHome or FitMissMain through
 * click, which waits for each started activity and builds it. Chat tests read the rows with
 * chat(), advance the looper clock with idle() so polling handlers fire, and check the server's
 * unread list with unread(). Tests that start a home screen quit it through the menu so its timer
 * stops.
 */
package COM.Valvavel.FitMiss;

import static COM.Valvavel.FitMiss.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import COM.Valvavel.Alipay.Pay;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FoodAppServer;

/** VIP area, payment (always unpaid), pre-sale and adviser chats, chat notices, value-added pages, guestbook, trial booking. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {
	/**
	 * Only login() writes this; it holds the user of the current test.
	 */
	private String user;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	private String login() {
		// The password is "pw" plus the name, so tests rebuild it the same way when they sign
		// their own requests.
		user = TestSupport.uniqueName();
		TestSupport.loginAs(RuntimeEnvironment.getApplication(), user, "pw" + user);
		return user;
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, offset);
		// Unpadded year-month-day: month 4, day 3 prints as -4-3. Offsets are counted from the
		// current day.
		return new SimpleDateFormat("yyyy-M-d").format(c.getTime());
	}

	/** The test-only call of the stand-in that makes a user a member. */
	private static void setVip(String name, String date, String start, String end, String type, String guwen) {
		// Values go into the query unencoded, so they must not contain '&' or '='. date is what
		// VipActivity shows as the membership date, start and end bound the current cycle, and
		// guwen "0" leaves the user without an adviser.
		TestSupport.http("/standin/setvip?username=" + name + "&date=" + date + "&start=" + start + "&end=" + end + "&type=" + type + "&guwen=" + guwen);
	}

	private static void idle(long ms) {
		// idleFor advances the main looper's clock and runs the delayed messages that fall due, so
		// poll intervals pass without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}


	/** Clicks the view and builds the screen that it starts. */
	private static Activity click(Activity from, int id) {
		from.findViewById(id).performClick();
		return next(from);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The chat rows as "name:content" lines. */
	private static String chat(Activity a) {
		StringBuilder sb = new StringBuilder();
		LinearLayout body = a.findViewById(R.id.listBody);
		for (int i = 0; i < body.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) body.getChildAt(i);
			// Each row's first child is a group whose first child is the sender's TextView, and
			// its second child is the content TextView. Any change to the row layout breaks this
			// read.
			sb.append(((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getText()).append(':')
					.append(((TextView) row.getChildAt(1)).getText()).append('\n');
		}
		return sb.toString();
	}

	private static int count(String s, String part) {
		// A limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
		// 'x:hello1' split on hello1 gives 2 pieces, meaning 1 match. part is a regex, so it must
		// not contain regex symbols.
		return s.split(part, -1).length - 1;
	}

	/** Whether the stand-in holds an unread message from sender to account (userloginstate's part after "&&"). */
	private static boolean unread(String talk, String account, String sender) {
		String s = TestSupport.http(FoodAppServer.API + talk + "userloginstate.ashx?loginAccount=" + account);
		// Takes the comma-separated list after the first "&&". Without "&&", indexOf gives -1 and
		// the list starts at index 1 of the reply.
		return Arrays.asList(s.substring(s.indexOf("&&") + 2).split(",")).contains(sender);
	}

	@Test
	public void vipTabShowsSalesPageToUnpaidUserAndStatusToMember() {
		String name = login();
		// A user with no VIP record is shown VipShowActivity, which has the buy button.
		Activity show = click(StartTest.startToHome(), R.id.record);
		assertEquals(VipShowActivity.class, show.getClass());
		assertEquals("VIP专区", text(show, R.id.topMenuTitle));
		assertNotNull(show.findViewById(R.id.buyBtn));

		// A cycle from three days ago to four days ahead puts today inside it, and type "2" is
		// shown as 中级VIP会员.
		setVip(name, day(60), day(-3), day(4), "2", "0");
		Activity vip = click(StartTest.startToHome(), R.id.record);
		assertEquals(VipActivity.class, vip.getClass());
		assertEquals(name, text(vip, R.id.usernameTextView));
		// The screen pads the date with zeros, unlike the unpadded form sent to the server.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 60);
		assertEquals(f.format(c.getTime()), text(vip, R.id.VipDatetimeTextView));
		assertNotEquals("----", text(vip, R.id.VipStartDatetimeTextView));
		assertEquals("中级VIP会员", text(vip, R.id.VipTypeTextView));
		// The button is hidden while today falls within a cycle; the last test shows it is visible
		// when there is no cycle.
		assertEquals(View.GONE, vip.findViewById(R.id.getFanganBtn1).getVisibility());
		Activity help = click(vip, R.id.questionBtn);
		assertEquals("常见问题", text(help, R.id.topMenuTitle));
		assertTrue(text(help, R.id.helpFangan).contains("减肥问卷"));
	}

	@Test
	public void buyingAPackageRecordsTheOrderButStaysUnpaid() {
		Activity guestShow = click(Robolectric.buildActivity(FitMissMain.class).setup().get(), R.id.record);
		guestShow.findViewById(R.id.buyBtn).performClick();
		// The screen is only created, not built through next, because it refuses a guest and shows
		// its toast during create.
		Robolectric.buildActivity(AlipayActivity.class, shadowOf(guestShow).getNextStartedActivity()).create();
		assertEquals("您尚未登录无法购买VIP服务。", ShadowToast.getTextOfLatestToast());

		String name = login();
		AlipayActivity pay = (AlipayActivity) click(click(StartTest.startToHome(), R.id.record), R.id.buyBtn);
		ListView list = pay.getListView();
		// The package list arrives from a background request, so the test waits until all three
		// rows are present.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("时间：6个月", ((TextView) row.findViewById(R.id.alipayTime)).getText().toString());
		assertEquals("价格：498元", ((TextView) row.findViewById(R.id.alipayPrice)).getText().toString());
		for (int i : new int[] { 1, 2 }) {
			// The toast is reset first so the wait sees this purchase's toast and not the previous
			// one.
			ShadowToast.reset();
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			TestSupport.waitUntil(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));
			// clickEnable is true again after each failed payment, which lets the second purchase
			// go through.
			assertTrue(Pay.clickEnable);
		}
		// Each order line ends in '|package|state'. The first fields differ, so each purchase
		// created its own order.
		String[] orders = TestSupport.http("/standin/orders?username=" + name).split("\n");
		assertEquals(2, orders.length);
		assertTrue(orders[0].endsWith("|zhong6|unpaid") && orders[1].endsWith("|gao12|unpaid"));
		assertNotEquals(orders[0].split("\\|")[0], orders[1].split("\\|")[0]);
		// No payment completes, so the server still returns its default record and the app's state
		// says the user is not a member.
		assertFalse(ApplicationState.IsVipDateTime());
		String vip = TestSupport.http(FoodAppServer.API + "vipdatetime.ashx?" + TestSupport.auth(name, "pw" + name));
		assertEquals("2000-1-1|2000-1-1|2000-1-1|0|0", vip);
	}

	@Test
	public void preSaleChatShowsEachAdviserMessageOnce() {
		String name = login();
		// Sent before the chat opens, so this message has to come from the first load.
		TestSupport.http("/standin/sendmessage?sendname=salesadvisor&receivename=" + name + "&content=hello1");
		Activity show = click(StartTest.startToHome(), R.id.record);
		show.findViewById(R.id.sellBtn).performClick();
		// The controller is kept so the test can pause and resume the screen later.
		ActivityController<TalkActivity> screen = Robolectric.buildActivity(TalkActivity.class, shadowOf(show).getNextStartedActivity()).setup();
		TalkActivity talk = screen.get();
		// Both the message and the online state arrive from background requests.
		TestSupport.waitUntil(() -> chat(talk).contains("VIP售前客服:hello1") && text(talk, R.id.onlineStateTextView).equals("在线"));
		type(talk, R.id.messageEditText, "想买套餐");
		talk.findViewById(R.id.messageButton).performClick();
		// The sent line appears at once, before the server answers.
		assertTrue(chat(talk).contains("我:想买套餐"));
		TestSupport.waitUntil(() -> unread("talk/", "salesadvisor", name));
		screen.pause(); // Home key for longer than a poll: polling goes on after the return
		idle(4000);
		screen.resume();
		TestSupport.http("/standin/sendmessage?sendname=salesadvisor&receivename=" + name + "&content=hello2");
		TestSupport.waitUntil(() -> {
			idle(1000);
			return chat(talk).contains("VIP售前客服:hello2");
		});
		// Seven more seconds of polling must not add either message a second time.
		idle(7000);
		assertEquals(1, count(chat(talk), "hello1"));
		assertEquals(1, count(chat(talk), "hello2"));

		// The network is switched off, then restored; hello3 must still arrive, which shows a
		// failed poll does not end the polling.
		NetworkInfo net = TestSupport.network(null); // a poll fails; the next ones go on
		TestSupport.waitUntil(() -> {
			idle(1000);
			return "网络超时，请重试。".equals(ShadowToast.getTextOfLatestToast());
		});
		TestSupport.network(net);
		TestSupport.http("/standin/sendmessage?sendname=salesadvisor&receivename=" + name + "&content=hello3");
		TestSupport.waitUntil(() -> {
			idle(1000);
			return chat(talk).contains("VIP售前客服:hello3");
		});
	}

	@Test
	public void adviserChatNeedsAnAdviser() {
		String name = login();
		String adviser = "gw" + TestSupport.uniqueName();
		setVip(name, day(30), day(-1), day(6), "3", "0");
		Activity vip = click(StartTest.startToHome(), R.id.record);
		vip.findViewById(R.id.guwenBtn).performClick();
		// With guwen "0" the adviser chat finishes as soon as it is created.
		assertTrue(Robolectric.buildActivity(GuwenActivity.class, shadowOf(vip).getNextStartedActivity()).create().get().isFinishing());

		setVip(name, day(30), day(-1), day(6), "3", adviser);
		Activity guwen = click(click(StartTest.startToHome(), R.id.record), R.id.guwenBtn);
		assertFalse(guwen.isFinishing());
		// The adviser account was never signed in, so the state settles on offline.
		TestSupport.waitUntil(() -> text(guwen, R.id.onlineStateTextView).equals("离线"));
		TestSupport.http("/standin/sendmessage?sendname=" + adviser + "&receivename=" + name + "&content=plan");
		TestSupport.waitUntil(() -> {
			idle(1000);
			return chat(guwen).contains(adviser + ":plan");
		});
		type(guwen, R.id.messageEditText, "收到");
		guwen.findViewById(R.id.messageButton).performClick();
		// Adviser chats use the talk/guwen/ path, so the unread check uses that prefix.
		TestSupport.waitUntil(() -> unread("talk/guwen/", adviser, name));
	}

	@Test
	public void homeTimerPostsTheChatNoticesThatOpenTheChats() {
		String name = login();
		TestSupport.http("/standin/sendmessage?sendname=salesadvisor&receivename=" + name + "&content=notice1");
		FitMissMain home = StartTest.startToHome();
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait runs in real time; a first poll after 10 seconds falls inside waitUntil's
		// 15-second limit.
		TestSupport.waitUntil(() -> shadowOf(nm).getNotification(10003) != null); // first poll after 10 s
		// getSavedIntent gives the intent inside the notification's PendingIntent, so building
		// TalkActivity with it does what tapping the notice would, and that screen clears the
		// notice.
		Intent open = shadowOf(shadowOf(nm).getNotification(10003).contentIntent).getSavedIntent();
		Activity talk = Robolectric.buildActivity(TalkActivity.class, open).setup().get();
		assertEquals(null, shadowOf(nm).getNotification(10003));
		TestSupport.waitUntil(() -> chat(talk).contains("VIP售前客服:notice1"));
		shadowOf(home).clickMenuItem(4); // quit: stops the timer
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		String adviser = "gw" + TestSupport.uniqueName(); // a member polls the adviser's chat instead
		setVip(name, day(30), day(-1), day(6), "3", adviser);
		TestSupport.http("/standin/sendmessage?sendname=" + adviser + "&receivename=" + name + "&content=notice2");
		FitMissMain vipHome = StartTest.startToHome();
		// Once an adviser is set, the notice comes under 10002 and opens GuwenActivity instead of
		// TalkActivity.
		TestSupport.waitUntil(() -> shadowOf(nm).getNotification(10002) != null);
		Intent openGuwen = shadowOf(shadowOf(nm).getNotification(10002).contentIntent).getSavedIntent();
		assertEquals(GuwenActivity.class.getName(), openGuwen.getComponent().getClassName());
		shadowOf(vipHome).clickMenuItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void valueAddedPagesOpenProgrammesGuestbooksAndCalls() {
		// No login is needed for the value-added pages.
		Activity ad = click(Robolectric.buildActivity(FitMissMain.class).setup().get(), R.id.searchBtn);
		assertEquals("增值服务", text(ad, R.id.topMenuTitle));
		int[] buttons = { R.id.adOpenBtn, R.id.adCloseBtn, R.id.adXiaBtn };
		String[] titles = { "开放式减肥", "封闭式减肥", "减肥夏令营" };
		String[] types = { "kaifangshi", "fengbishi", "xialingying" };
		for (int i = 0; i < 3; i++) {
			Activity page = click(ad, buttons[i]);
			assertEquals(titles[i], text(page, R.id.topMenuTitle));
			ImageView image = page.findViewById(R.id.image2);
			assertTrue(image.getDrawable() != null && image.getLayoutParams().height > 0);
			// The call button starts ACTION_CALL directly rather than opening a dial screen.
			page.findViewById(R.id.telBtn2).performClick();
			Intent call = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:4000000000", call.getDataString());
			// The guestbook receives the page's type in the "type" extra.
			Activity book = click(page, R.id.onlineBtn2);
			assertEquals(AdGuestbook.class, book.getClass());
			assertEquals(types[i], book.getIntent().getStringExtra("type"));
		}
	}

	@Test
	public void guestbookPagesByTenAndShowsANewQuestion() {
		Activity open = click(click(Robolectric.buildActivity(FitMissMain.class).setup().get(), R.id.searchBtn), R.id.adOpenBtn);
		AdGuestbook book = (AdGuestbook) click(open, R.id.onlineBtn);
		ListView list = book.getListView();
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		// The list carries header or footer views, so rows are read from the wrapped adapter; the
		// first page holds 10.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(10, rows.getCount());
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// A scroll to the end is simulated: first visible 5 plus 6 visible makes 11, the total
		// count. The idle state then starts loading the next page.
		scroll.onScroll(list, 5, 6, 11);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitUntil(() -> rows.getCount() > 10); // the next page

		Activity add = click(book, R.id.submitBtn);
		// An empty message is refused first; the sex check comes only once name and phone are
		// filled.
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("留言内容不能为空。", ShadowToast.getTextOfLatestToast());
		String question = "问题" + TestSupport.uniqueName();
		type(add, R.id.messageTextView, question);
		type(add, R.id.nameTextView, "小红");
		type(add, R.id.phoneTextView, "13800000000");
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("请选择性别后再提交。", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.sexBtn).performClick();
		// Chooses item 1 in the sex dialog, which is enough to get past the sex check.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		add.findViewById(R.id.saveBtn).performClick();
		// The save goes out in the background, and the screen finishes once it succeeds.
		TestSupport.waitUntil(() -> add.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您已经成功留言"));

		AdGuestbook again = (AdGuestbook) click(open, R.id.onlineBtn);
		ListView list2 = again.getListView();
		TestSupport.waitUntil(() -> list2.getAdapter() != null);
		// The new question sits in the first row of a freshly loaded guestbook.
		View first = list2.getAdapter().getView(0, null, list2);
		assertEquals(question, ((TextView) first.findViewById(R.id.messageTextView)).getText().toString());
		assertEquals("小红", ((TextView) first.findViewById(R.id.usernameTextView)).getText().toString());
	}

	@Test
	public void trialIsBookedFromTheValueAddedHome() {
		Activity ad = click(Robolectric.buildActivity(FitMissMain.class).setup().get(), R.id.searchBtn);
		// submitBtn on the value-added home opens the trial booking form.
		Activity yuyue = click(ad, R.id.submitBtn);
		assertEquals(AdYuyueAdd.class, yuyue.getClass());
		type(yuyue, R.id.phoneTextView, "13900000000");
		yuyue.findViewById(R.id.saveBtn).performClick();
		// A phone number alone is refused because the name is empty.
		assertEquals("姓名不能为空。", ShadowToast.getTextOfLatestToast());
		type(yuyue, R.id.nameTextView, "小明");
		yuyue.findViewById(R.id.saveBtn).performClick();
		TestSupport.waitUntil(() -> yuyue.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("预约体验成功"));
	}

	@Test
	public void membershipAndCycleIncludeTheirLastDay() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d");
		// f.parse gives midnight of today, so the checks must compare by day for this to pass
		// later in the day.
		ApplicationState.VipDateTime = f.parse(day(0));
		ApplicationState.VipEndDateTime = f.parse(day(0));
		assertTrue(ApplicationState.IsVipDateTime());
		assertTrue(ApplicationState.IsVipEndDateTime());
		ApplicationState.VipDateTime = f.parse(day(-1));
		ApplicationState.VipEndDateTime = f.parse(day(-1));
		assertFalse(ApplicationState.IsVipDateTime());
		assertFalse(ApplicationState.IsVipEndDateTime());
		// A fresh user with no setVip has no cycle, so the end field shows '----' and the plan
		// button is visible.
		login();
		Activity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
		assertEquals("----", text(vip, R.id.VipEndDatetimeTextView));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.getFanganBtn1).getVisibility());
	}
}
