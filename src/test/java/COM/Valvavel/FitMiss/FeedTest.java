/*
 * Tests the food-show feed screens under Robolectric against the app's server API, which every
 * request reaches through TestSupport.http. The static helpers seed data straight through the
 * server's handlers: diary days, shares, uploaded pictures and comments. The tests then drive the
 * real activities with clicks, follow each started screen with next(), and read list rows through
 * the adapter. The app is always logged in as whichever user was registered last, so each test
 * must register users in the order its assertions need. Toasts, dialogs and list loads finish
 * asynchronously, so the tests poll for them with waitUntil.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.SharedUtility;

import static COM.Valvavel.FitMiss.TestSupport.auth;
import static COM.Valvavel.FitMiss.TestSupport.next;
import static COM.Valvavel.FitMiss.TestSupport.enc;
import static COM.Valvavel.FitMiss.TestSupport.http;
import static COM.Valvavel.FitMiss.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.FoodAppServer;
import standin.Store;

/** The food-show feed: browse, detail and big photo, share a day, my shares, comments, comment notices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {
	/**
	 * Prefix of every handler path used below; picture() also puts a host in front of it for its
	 * raw connection.
	 */
	static final String API = FoodAppServer.API;

	@Before
	public void setUp() {
		// Runs before every test, so each test's requests reach the server.
		TestSupport.server();
	}

	/** Registers a user; the app is then logged in as the user registered last. */
	static String user() {
		// A fresh name each call, so a test that calls user() twice (owner, then reader) gets two
		// distinct accounts. Every helper authenticates with the fixed password "pw".
		String name = TestSupport.uniqueName();
		TestSupport.loginAs(RuntimeEnvironment.getApplication(), name, "pw");
		return name;
	}

	/**
	 * The reply must be a JSON array, or getAsJsonArray throws. The elements are copied into a
	 * list so callers can index them, as in json(...).get(0).
	 */
	static List<JsonElement> json(String reply) {
		List<JsonElement> rows = new ArrayList<JsonElement>();
		JsonParser.parseString(reply).getAsJsonArray().forEach(rows::add);
		return rows;
	}

	/**
	 * Gson's get returns null for a missing member, so an absent field ends in a
	 * NullPointerException rather than a null result.
	 */
	static String field(JsonElement row, String name) {
		return row.getAsJsonObject().get(name).getAsString();
	}

	/** 200 g of rice and a 30-minute walk on a day of the user's diary; returns the day's Id. */
	static String day(String name, String date) {
		// The date goes into the URL as given and is later matched literally against recordlist's
		// Datetime. Callers must therefore use the same unpadded form, e.g. "2013-1-5".
		http(API + "foodrecord.ashx?" + auth(name, "pw") + "&types=1&weight=200&datetime=" + date + "&belongid=1001&addoredit=add");
		http(API + "foodrecord.ashx?" + auth(name, "pw") + "&types=5&weight=30&datetime=" + date + "&belongid=2001&addoredit=add");
		// Only page 1 of the record list is searched. A day that is not on that page ends in the
		// AssertionError below.
		for (JsonElement row : json(http(API + "recordlist.ashx?page=1&" + auth(name, "pw"))))
			if (field(row, "Datetime").equals(date))
				return field(row, "Id");
		throw new AssertionError("no day " + date);
	}

	/** Shares a day as another client would; returns the day's Id. */
	static String share(String name, String date, String message, String pic) {
		String id = day(name, date);
		// The add handler answers "success|..." on success. The fixed star=4.0 is what the browse
		// test later reads back as a rating of 4.
		assertTrue(http(API + "foodshow/foodshowadd.ashx?" + auth(name, "pw") + "&star=4.0&message=" + enc(message) + "&pic=" + pic
				+ "&belongid=" + id + "&recorddatetime=" + date + "&foodshowid=0&from=android").startsWith("success|"));
		return id;
	}

	/**
	 * Returns the raw reply: "[]" when the day has no share, otherwise an array whose first object
	 * carries Id, Pic and Message.
	 */
	static String content(String dayId) {
		return http(API + "foodshow/foodshowcontent.ashx?belongid=" + dayId);
	}

	static byte[] jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A blank 400×400 image. The detail test expects its width of 400 on the big photo,
			// the same size the album crop intent asks for.
			ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			// Wrapped unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Uploads and publishes a picture for a share, as UploadFile and FoodShowAdd do; returns its name. */
	static String picture(String name) throws Exception {
		// Posts a hand-built multipart body with boundary XX. The trimmed reply body is the stored
		// file name, and the second request below publishes that file for type foodshow.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.foodapp.example" + API + "uploadimage.ashx").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
		// The try block closes the request body before getInputStream reads the reply.
		try (OutputStream out = c.getOutputStream()) {
			out.write("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\n\r\n".getBytes());
			out.write(jpeg());
			// The boundary with a trailing "--" closes the multipart body.
			out.write("\r\n--XX--\r\n".getBytes());
		}
		String file = new String(c.getInputStream().readAllBytes()).trim();
		assertEquals("success", http(API + "uploadimagehandler.ashx?" + auth(name, "pw") + "&type=foodshow&filename=" + file));
		return file;
	}

	static ListView list(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		// Adapters are set only after an asynchronous load, so callers must not read them earlier.
		waitUntil(() -> lv.getAdapter() != null);
		return lv;
	}

	/** The list's rows (the loading footer left out). */
	static List<View> rows(ListView lv) {
		List<View> rows = new ArrayList<View>();
		// getView with a null convertView builds a fresh view on each call. Views are kept only
		// when they carry a tag, which drops the loading footer. For example, 10 shares plus the
		// footer give a count of 11 and return 10 views.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (v.getTag() != null)
				rows.add(v);
		}
		return rows;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the index among tagged rows, or -1 if no row shows the message. That index equals
	 * the adapter position only while no untagged view comes before the row.
	 */
	static int row(ListView lv, String message) {
		List<View> rows = rows(lv);
		for (int i = 0; i < rows.size(); i++)
			if (text(rows.get(i), R.id.messageTextView).equals(message))
				return i;
		return -1;
	}

	static Activity click(ListView lv, int position) {
		// Clicks through the tagged row's view at the given position, then returns the activity
		// that the list's own activity started.
		lv.performItemClick(rows(lv).get(position), position, lv.getItemIdAtPosition(position));
		return next((Activity) lv.getContext());
	}

	static Activity feed() {
		Activity home = StartTest.startToHome();
		home.findViewById(R.id.food).performClick(); // bottom-bar tab 2
		// next(home) is the feed screen itself; the browse test checks it is FoodShowHome.
		return next(home);
	}

	/**
	 * The add, edit, comment and reply screens all use messageTextView for their input box.
	 */
	static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.messageTextView)).setText(text);
	}

	static void waitForToast(String text) {
		// Toasts raised after a background request appear later, so this polls for the latest
		// toast.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void loaded() {
		// Assumes a progress dialog has already been shown; getLatestDialog would be null
		// otherwise. Waits for that dialog to close.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void browseShowsTheSharesAndRefreshReloads() {
		String owner = user();
		share(owner, "2013-1-5", "<b>少油</b>少盐", "");
		Activity home = feed();
		assertEquals(FoodShowHome.class, home.getClass());
		ListView lv = list(home, R.id.listView);
		View first = rows(lv).get(0);
		assertEquals(owner, text(first, R.id.usernameTextView));
		// The share was stored with <b> markup, and the row shows only its text.
		assertEquals("少油少盐", text(first, R.id.messageTextView));
		assertEquals("饮食：232千卡", text(first, R.id.foodTextView));
		assertEquals("运动：105千卡", text(first, R.id.sportsTextView));
		assertEquals("魅力：1", text(first, R.id.meiliTextView));
		assertEquals("点评数：0", text(first, R.id.dpCountTextView));
		assertEquals(4f, ((RatingBar) first.findViewById(R.id.ratingBar)).getRating(), 0);
		// The avatar is loaded by a URL ending in the owner name's MD5 plus ".jpg", and the tag
		// holds that URL.
		assertTrue(first.findViewById(R.id.faceImageView).getTag().toString().endsWith(Store.md5(owner) + ".jpg"));
		// The share has no picture, so the photo view is hidden.
		assertEquals(View.GONE, first.findViewById(R.id.picImageView).getVisibility());

		share(owner, "2013-1-6", "第二天", "");
		// Refresh installs a new adapter, so an identity comparison tells when the reload has
		// landed. The newest share then comes first.
		Object before = lv.getAdapter();
		home.findViewById(R.id.refreshButton).performClick();
		waitUntil(() -> lv.getAdapter() != before);
		assertEquals("第二天", text(rows(lv).get(0), R.id.messageTextView));
		shadowOf(home).clickMenuItem(3); // 点评提醒: the notices have no other entry but the notification
		assertEquals(FoodShowNotice.class, next(home).getClass());
	}

	@Test
	public void detailShowsTheDayAndTheBigPhoto() throws Exception {
		String owner = user();
		// The picture must be uploaded and published before the share names it.
		String pic = picture(owner);
		share(owner, "2013-2-5", "有照片", pic);
		ListView lv = list(feed(), R.id.listView);
		Activity detail = click(lv, row(lv, "有照片"));
		assertEquals(FoodShowContent.class, detail.getClass());
		assertEquals("点评数：0", ((TextView) detail.findViewById(R.id.dpCountTextView)).getText().toString());
		// The exercise section becomes visible only once the detail load is done, so the breakfast
		// checks below wait on it.
		waitUntil(() -> detail.findViewById(R.id.yundongLayout).getVisibility() == View.VISIBLE);
		View breakfast = detail.findViewById(R.id.zaocanLayout);
		assertEquals(View.VISIBLE, breakfast.getVisibility());
		assertEquals("米饭", text(breakfast, R.id.titleTextView));
		assertEquals("200克", text(breakfast, R.id.weightTextView));
		assertEquals("散步", text(detail.findViewById(R.id.yundongLayout), R.id.titleTextView));

		detail.findViewById(R.id.picImageView).performClick();
		// The popup is held in a private field of the activity, reached by reflection.
		PopupWindow popup = ReflectionHelpers.getField(detail, "popupWindow");
		assertTrue(popup.isShowing());
		ImageView big = (ImageView) popup.getContentView().findViewById(R.id.foodShowPicImageView);
		// The big photo uses the "o_" file, while the detail view's small one uses "s_" (see the
		// share test).
		assertTrue(big.getTag().toString().endsWith("/upimages/foodshow/o_" + pic));
		waitUntil(() -> big.getDrawable() != null);
		// 400 is the width of the image jpeg() makes.
		assertEquals(400, big.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void shareADayFromTheHistoryWithARatingAndAPhoto() throws Exception {
		String owner = user();
		String dayId = day(owner, "2013-3-5");
		Activity home = feed();
		home.findViewById(R.id.addFoodShowButton).performClick();
		Activity history = next(home);
		ListView lv = list(history, android.R.id.list);
		// The fresh user has exactly one diary day, so row 0 is the day just made.
		lv.performItemClick(rows(lv).get(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 分享给网友
		Activity add = next(history);
		assertEquals(FoodShowAdd.class, add.getClass());
		loaded();

		add.findViewById(R.id.caremaBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选取 (picked and cropped into temp.jpg)
		// Choosing the album starts an activity for result, asking for a 400-pixel-wide crop.
		Intent album = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(400, album.getIntExtra("outputX", 0));
		// temp.jpg is written before the result is delivered, so the activity finds the cropped
		// photo it expects.
		try (FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/FitMissCache/temp.jpg")) {
			out.write(jpeg());
		}
		shadowOf(add).receiveResult(album, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, add.findViewById(R.id.viewPhoto).getVisibility());
		type(add, "晚饭吃得少");
		((RatingBar) add.findViewById(R.id.ratingBar)).setRating(4);
		// With a wrong stored password the photo confirmation is refused. The auth toast appears,
		// and the submit button is enabled again so the user can retry.
		new SharedUtility(add).add("password", "changed elsewhere"); // the photo's confirmation is refused
		add.findViewById(R.id.submitBtn).performClick();
		waitForToast("用户验证失败，请重新登录。");
		assertTrue(add.findViewById(R.id.submitBtn).isEnabled());
		new SharedUtility(add).add("password", "pw");
		add.findViewById(R.id.submitBtn).performClick();
		waitForToast("分享成功。(魅力值 +1 贡献值+1)");

		Activity detail = next(add);
		assertEquals(FoodShowContent.class, detail.getClass());
		waitUntil(() -> detail.findViewById(R.id.zaocanLayout).getVisibility() == View.VISIBLE);
		assertEquals("晚饭吃得少", text(detail.getWindow().getDecorView(), R.id.messageTextView));
		// The server picks the stored picture name, so it is read back from the share's content
		// rather than predicted.
		String pic = field(json(content(dayId)).get(0), "Pic");
		assertTrue(pic.endsWith(".jpg"));
		assertTrue(detail.findViewById(R.id.picImageView).getTag().toString().endsWith("/s_" + pic));
		ListView feed = list(feed(), R.id.listView);
		// The new share is the first row of a freshly opened feed.
		assertEquals(0, row(feed, "晚饭吃得少"));
	}

	@Test
	public void myShareIsEditedKeepingItsPhotoAndThenDeleted() throws Exception {
		String owner = user();
		String pic = picture(owner);
		String dayId = share(owner, "2013-4-5", "原来的评价", pic);
		Activity home = feed();
		home.findViewById(R.id.myFoodShowButton).performClick();
		Activity my = next(home);
		assertEquals(FoodShowMy.class, my.getClass());
		ListView lv = list(my, android.R.id.list);
		assertEquals(1, rows(lv).size());
		// The long click registers the row for the context menu. Item 0 edits it and item 1
		// deletes it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, rows(lv).get(0), 0, 0);
		my.onContextItemSelected(new RoboMenuItem(0)); // 修改食谱的自我评价
		Activity edit = next(my);
		loaded();
		// When editing, the camera button is hidden, so the existing photo cannot be replaced.
		assertEquals(View.GONE, edit.findViewById(R.id.caremaBtn).getVisibility());
		assertEquals("原来的评价", ((EditText) edit.findViewById(R.id.messageTextView)).getText().toString());
		type(edit, "改过的评价");
		edit.findViewById(R.id.submitBtn).performClick();
		// A started activity after submit marks the save as finished, so the server is read only
		// after that.
		waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
		JsonElement saved = json(content(dayId)).get(0);
		assertEquals("改过的评价", field(saved, "Message"));
		// Editing keeps the picture name unchanged.
		assertEquals(pic, field(saved, "Pic"));

		lv.getOnItemLongClickListener().onItemLongClick(lv, rows(lv).get(0), 0, 0);
		my.onContextItemSelected(new RoboMenuItem(1)); // 不再分享本食谱
		// The toast is not there yet straight after the selection, which shows the delete has not
		// finished on the calling thread.
		assertFalse("删除成功".equals(ShadowToast.getTextOfLatestToast())); // the delete runs off the UI thread
		waitForToast("删除成功");
		assertEquals("[]", content(dayId));
		assertEquals(-1, row(list(feed(), R.id.listView), "改过的评价"));
	}

	@Test
	public void myListReloadsFromItsFirstPageAfterADelete() {
		String owner = user();
		for (int d = 1; d <= 11; d++)
			share(owner, "2014-2-" + d, "第" + d + "天", "");
		Activity home = feed();
		home.findViewById(R.id.myFoodShowButton).performClick();
		Activity my = next(home);
		ListView lv = list(my, android.R.id.list);
		int footer = lv.getAdapter().getCount() - 1;
		// The long-click listener returns true for the loading footer, so a footer long click is
		// consumed without a menu.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(footer, null, lv), footer, 0));
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
		// First visible 1, 10 visible, total 11 puts the last visible item at index 10, the
		// footer. Going idle then loads page 2.
		scroll.onScroll(lv, 1, 10, 11);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> rows(lv).size() > 10);

		Object before = lv.getAdapter();
		lv.getOnItemLongClickListener().onItemLongClick(lv, rows(lv).get(0), 0, 0);
		my.onContextItemSelected(new RoboMenuItem(1)); // 不再分享本食谱
		// After the delete the list gets a new adapter. It holds 10 rows, starting with 第10天, the
		// newest share left after 第11天 is removed.
		waitUntil(() -> lv.getAdapter() != before);
		assertEquals(10, rows(lv).size());
		assertEquals("第10天", text(rows(lv).get(0), R.id.messageTextView));
	}

	@Test
	public void commentsAreReadAddedAndReplied() {
		String owner = user();
		share(owner, "2013-5-5", "求点评", "");
		// Registering the reader second makes the reader the logged-in user for everything below.
		String reader = user();
		ListView feedList = list(feed(), R.id.listView);
		Activity detail = click(feedList, row(feedList, "求点评"));
		detail.findViewById(R.id.showCommentButton).performClick();
		Activity comments = next(detail);
		ListView lv = list(comments, android.R.id.list);
		assertEquals("楼主：" + owner, text(comments.getWindow().getDecorView(), R.id.usernameTextView));
		// With no comments, the empty-list text is shown.
		assertEquals(View.VISIBLE, comments.findViewById(R.id.noneText).getVisibility());

		comments.findViewById(R.id.submitBtn).performClick();
		Activity add = next(comments);
		add.findViewById(R.id.submitBtn).performClick();
		// An empty comment is rejected at once without a request, so the toast is read without
		// waiting.
		assertEquals("点评内容不能为空。", ShadowToast.getTextOfLatestToast());
		type(add, "搭配不错");
		add.findViewById(R.id.submitBtn).performClick();
		waitForToast("点评成功。(贡献值+1)");
		ListView after = list(next(add), android.R.id.list);
		View first = rows(after).get(0);
		assertEquals(reader, text(first, R.id.usernameTextView));
		assertEquals("搭配不错", text(first, R.id.messageTextView));
		// A comment with star 0 has its rating bar hidden.
		assertEquals(View.GONE, first.findViewById(R.id.ratingBar).getVisibility()); // not rated

		after.performItemClick(first, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 回复
		Activity reply = next((Activity) after.getContext());
		type(reply, "谢谢");
		((RatingBar) reply.findViewById(R.id.ratingBar)).setRating(5);
		reply.findViewById(R.id.submitBtn).performClick();
		waitForToast("点评成功。(贡献值+1)");
		// The thread now has 2 rows, with the newest reply, rated 5, first.
		List<View> thread = rows(list(next(reply), android.R.id.list));
		assertEquals(2, thread.size());
		assertEquals("谢谢", text(thread.get(0), R.id.messageTextView));
		assertEquals(5f, ((RatingBar) thread.get(0).findViewById(R.id.ratingBar)).getRating(), 0);
	}

	@Test
	public void theCommentsLoadingRowOffersNoReply() {
		String owner = user();
		String dayId = share(owner, "2014-3-5", "十条评论", "");
		String shareId = field(json(content(dayId)).get(0), "Id");
		for (int i = 1; i <= 10; i++)
			http(API + "foodshow/foodshowcommentadd.ashx?" + auth(owner, "pw") + "&star=0.0&message=" + i + "&foodshowid=" + shareId
					+ "&infoid=" + dayId + "&messagebelongid=0&blogusername=" + owner);
		// Opens the comment screen directly with the extras it reads: foodshowid, infoId and
		// blogUsername.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoodShowComment.class).putExtra("foodshowid", shareId)
				.putExtra("infoId", dayId).putExtra("blogUsername", owner);
		ListView lv = list(Robolectric.buildActivity(FoodShowComment.class, intent).setup().get(), android.R.id.list);
		int footer = lv.getAdapter().getCount() - 1;
		// The footer at position 10 means the first page holds 10 comment rows.
		assertEquals(10, footer);
		Object shown = ShadowAlertDialog.getLatestAlertDialog();
		lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, 0);
		// Clicking the footer opens no new dialog, since the latest dialog is unchanged.
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anotherUsersCommentsAreCountedNotifiedListedAndThenRead() throws Exception {
		String other = user();
		// The owner is registered last, so the app runs as the owner. Only the other user's two
		// comments count; the owner's own comment does not.
		String owner = user();
		String dayId = share(owner, "2013-6-5", "等评论", "");
		String shareId = field(json(content(dayId)).get(0), "Id");
		for (String[] c : new String[][] { { other, "一" }, { other, "二" }, { owner, "自己的" } })
			assertEquals("success", http(API + "foodshow/foodshowcommentadd.ashx?" + auth(c[0], "pw") + "&star=0.0&message=" + enc(c[1])
					+ "&foodshowid=" + shareId + "&infoid=" + dayId + "&messagebelongid=0&blogusername=" + owner));
		String count = API + "foodshow/foodshownotice.ashx?" + auth(owner, "pw") + "&count=1";
		assertEquals("2", http(count));

		Activity home = Robolectric.buildActivity(FitMissMain.class).setup().get(); // starts TimerCheck (first check after 10 s)
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first check comes 10 s after start, so this sleeps most of that time and then polls.
		// The notification is posted under id 10000.
		Thread.sleep(9000);
		waitUntil(() -> shadowOf(nm).getNotification(10000) != null);
		Notification n = shadowOf(nm).getNotification(10000);
		assertEquals("分享食谱有2条新的评论。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Opening the notice screen through the notification's saved intent removes the
		// notification and marks the comments read, so the count drops to 0.
		Activity notice = Robolectric.buildActivity(FoodShowNotice.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		ListView lv = list(notice, android.R.id.list);
		assertNull(shadowOf(nm).getNotification(10000));
		List<View> rows = rows(lv);
		assertEquals(2, rows.size());
		assertEquals(other, text(rows.get(0), R.id.usernameTextView));
		// Newest first: the later comment "二" heads the list.
		assertEquals("二", text(rows.get(0), R.id.messageTextView));
		assertEquals("0", http(count));
		((FoodShowNotice) notice).onListItemClick(lv, rows.get(0), 0, 0);
		assertEquals(FoodShowComment.class, next(notice).getClass());
	}

	@Test
	public void sharingWithoutARatingIsRefused() {
		String owner = user();
		String dayId = day(owner, "2013-7-5");
		// Opens the add screen directly for an unshared day, with the extras it reads: id and
		// recorddatetime.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoodShowAdd.class).putExtra("id", dayId)
				.putExtra("recorddatetime", "2013-7-5");
		Activity add = Robolectric.buildActivity(FoodShowAdd.class, intent).setup().get();
		loaded();
		type(add, "没打分");
		add.findViewById(R.id.submitBtn).performClick();
		// With no rating, submit gives a toast, no progress dialog stays open and nothing is
		// stored for the day.
		assertEquals("请选择评分。", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("[]", content(dayId));
	}

	@Test
	public void theFeedPagesTenAtATime() {
		String owner = user();
		for (int d = 1; d <= 11; d++)
			share(owner, "2014-1-" + d, "第" + d + "天", "");
		ListView lv = list(feed(), R.id.listView);
		// Page 1 holds 10 shares, newest (第11天) first.
		assertEquals(10, rows(lv).size());
		assertEquals("第11天", text(rows(lv).get(0), R.id.messageTextView));
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
		scroll.onScroll(lv, 1, 10, 11); // the loading footer comes into view
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> rows(lv).size() > 10);
		// After the footer scroll, the oldest share appears as the 11th row.
		assertEquals("第1天", text(rows(lv).get(10), R.id.messageTextView));
	}
}
