/*
 * Robolectric tests that drive the account screens against the FoodAppServer readied by
 * TestSupport before each test: register, login, profile display and edit, password and face
 * changes, logout, settings, boot password, account binding, the web link and the city spinners.
 * Each test makes a fresh name with TestSupport.uniqueName so server records never collide, seeds
 * users straight over HTTP when the signup screen is not what is tested, then opens activities,
 * sets text, clicks and waits. Screens load and save on background threads, so results are awaited
 * through waitToast or waitUntil, and the helpers idle the main looper after taps so posted
 * callbacks run before the asserts.
 */
package COM.Valvavel.FitMiss;

import static COM.Valvavel.FitMiss.TestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import COM.Valvavel.FunctionUtility.IOFile;
import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.CityHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.FoodAppServer;


/** Accounts: register, login, profile and its edits, password, face, logout, settings, boot password, Sina, web link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
	/**
	 * Every test relies on this for register, login, upload and file requests.
	 */
	@Before
	public void setUp() {
		TestSupport.server();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its onCreate work, including
	 * any background load it starts, has begun before the caller reads views.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Sets the text directly, with no key events; the TextView cast also covers the EditText
	 * fields.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads the view's current text as a String, so asserts compare plain strings.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until the latest toast reads exactly this text, since many toasts follow a reply on
	 * another thread; an earlier toast with the same text passes at once, which is why a test
	 * resets ShadowToast before expecting a repeat.
	 */
	private static void waitToast(String text) {
		TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A finger down and up on a row of the settings screen. */
	private static void tap(View v) {
		// Down and up hit the same point, (1,1), 10 ms apart, so the row sees a short press on
		// itself rather than a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idling runs the click handlers the touch posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setSelection with animate false moves the spinner; the selection callback is posted, and
	 * idling delivers it before the next step, such as choosing the area spinner after the
	 * province.
	 */
	private static void select(Activity a, int spinnerId, int position) {
		((Spinner) a.findViewById(spinnerId)).setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the newest dialog shown anywhere, so it must be called right after the click that
	 * opens the dialog or an earlier one comes back.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Serves both the account password dialog and the boot password dialog, which share the three
	 * field ids; outcomes decided by the server still need waitToast afterwards.
	 */
	private static void confirm(AlertDialog d, String oldPwd, String newPwd, String reply) {
		((TextView) d.findViewById(R.id.old_pwd)).setText(oldPwd);
		((TextView) d.findViewById(R.id.new_pwd)).setText(newPwd);
		((TextView) d.findViewById(R.id.reply_pwd)).setText(reply);
		// Pressing OK and idling runs the dialog's own checks, so local refusals can be asserted
		// straight after this returns.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A user known to the server only (the app's preferences stay logged out). */
	private static void serverUser(String name, String password) {
		// Registers with a fixed profile, 男, born 1990-1-1, 170 cm, 70 and 60 kg, in 北京市 and 北京市区;
		// name and password go into the URL unencoded while the Chinese values pass through
		// TestSupport.enc.
		TestSupport.http(FoodAppServer.API + "register.ashx?username=" + name + "&password=" + password + "&sex=" + TestSupport.enc("男")
				+ "&birthday=1990-1-1&height=170&sweight=70&dweight=60&area1=" + TestSupport.enc("北京市") + "&area2=" + TestSupport.enc("北京市区"));
	}

	/**
	 * Returns the raw login reply without touching the app's stored login; the bind test splits it
	 * on "|" and reads the token from the fourth field.
	 */
	private static String serverLogin(String name, String password) {
		return TestSupport.http(FoodAppServer.API + "login.ashx?username=" + TestSupport.enc(name) + "&password=" + TestSupport.enc(password));
	}

	/** Logs in as a new user (birthday 1990-1-1, 男, 170 cm, 70 kg) and opens the profile once it has loaded. */
	private static AccountActivity profile(String name, String password) {
		// A bare Activity is enough as the context because only the login stored in preferences
		// matters to the screens opened next.
		TestSupport.loginAs(Robolectric.setupActivity(Activity.class), name, password);
		AccountActivity account = open(AccountActivity.class, null);
		// The profile fills its views from a background request after onCreate, so the username
		// showing up marks the load as done; reading other fields earlier would race it.
		TestSupport.waitUntil(() -> name.equals(text(account, R.id.usernameTextView)));
		return account;
	}

	/** The device's media scanner, which the system asks about the camera's output file (it keeps the file's Uri). */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers any call, ignoring method and extras, by treating arg as a file path and
		 * returning its file Uri under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Reports the provider as created; the remaining overrides return null or 0 because the
		 * face flow only uses call.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Writes a JPEG of one colour where the camera or the crop is asked to put it. */
	private static void picture(Intent request, int color, int size) throws Exception {
		// The face screen sets EXTRA_OUTPUT on both the camera and the crop intents; without it
		// out is null and the write throws.
		Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A size-by-size bitmap filled with one colour stays that colour after JPEG at quality 90,
		// which the face test's pixel check depends on.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream o = new FileOutputStream(out.getPath())) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
	}

	@Test
	public void registerFromLoginLogsInAndOpensProfile() {
		FitMissMain home = StartTest.startToHome();
		// The next follow opens the profile this click started.
		home.findViewById(R.id.account).performClick(); // a guest's profile tab leads to login
		// The inner follow opens the profile, which for a guest starts login; the outer follow
		// opens that login.
		LoginActivity login = follow(follow(home, AccountActivity.class), LoginActivity.class);
		login.findViewById(R.id.regbtn).performClick();
		RegisterActivity reg = follow(login, RegisterActivity.class);
		String name = TestSupport.uniqueName();
		type(reg, R.id.username, name);
		type(reg, R.id.password, "secret1");
		type(reg, R.id.email, name + "@example.com");
		type(reg, R.id.height, "165");
		type(reg, R.id.sweight, "68");
		type(reg, R.id.dweight, "58");
		// Every text field is filled but no province is chosen, so the screen refuses at once with
		// the province toast, checked with no wait.
		reg.findViewById(R.id.regbtn).performClick();
		assertEquals("请选择省份和地区", ShadowToast.getTextOfLatestToast());
		// Position 5 in both spinners resolves to 河北省 and 唐山市, as the profile asserts below.
		select(reg, R.id.area1Spinner, 5);
		select(reg, R.id.area2Spinner, 5);
		reg.findViewById(R.id.regbtn).performClick();
		// Registration succeeds only when the server accepts it, hence the wait; it also stores a
		// login, checked next.
		waitToast("注册成功");
		assertTrue(ApplicationState.checkLogin(reg));
		AccountActivity account = follow(reg, AccountActivity.class);
		TestSupport.waitUntil(() -> name.equals(text(account, R.id.usernameTextView)));
		assertEquals("河北省", text(account, R.id.area1TextView));
		assertEquals("唐山市", text(account, R.id.area2TextView));
		assertEquals("165cm", text(account, R.id.heightTextView));
	}

	@Test
	public void registerWithTakenNameShowsServerText() {
		String name = TestSupport.uniqueName();
		// The name is registered directly first, so the screen's request is refused and the
		// server's own message becomes the toast.
		serverUser(name, "x");
		RegisterActivity reg = open(RegisterActivity.class, null);
		type(reg, R.id.username, name);
		type(reg, R.id.password, "other");
		type(reg, R.id.height, "170");
		type(reg, R.id.sweight, "70");
		type(reg, R.id.dweight, "60");
		select(reg, R.id.area1Spinner, 1);
		select(reg, R.id.area2Spinner, 1);
		reg.findViewById(R.id.regbtn).performClick();
		waitToast("该用户名已被注册。");
		// A refused registration must leave no login stored.
		assertFalse(ApplicationState.checkLogin(reg));
	}

	@Test
	public void loginWithWrongThenRightPassword() {
		String name = TestSupport.uniqueName();
		serverUser(name, "right1");
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.username, name);
		type(login, R.id.password, "wrong");
		// A wrong password is refused by the server and stores nothing; the same screen is then
		// reused with the right one.
		login.findViewById(R.id.loginbtn).performClick();
		waitToast("用户名或密码错误。");
		assertFalse(ApplicationState.checkLogin(login));
		type(login, R.id.password, "right1");
		login.findViewById(R.id.loginbtn).performClick();
		waitToast("登录成功");
		// the token the server sent is the one checkLogin computes
		assertTrue(ApplicationState.checkLogin(login));
		// The stored username is exactly what was typed, read back from the app's preferences.
		assertEquals(name, new SharedUtility(login).read("username"));
		follow(login, AccountActivity.class);
	}

	@Test
	public void profileShowsServerDataAndHealthValuesAndOpensTodaysRecords() {
		String name = TestSupport.uniqueName();
		AccountActivity a = profile(name, "pw");
		assertEquals("男", text(a, R.id.sexTextView));
		assertEquals(name + "@example.com", text(a, R.id.emailTextView));
		assertEquals("70kg", text(a, R.id.weightTextView));
		// Age counts calendar years only, the current year minus 1990, with no check of whether
		// the birthday has passed.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990), text(a, R.id.ageTextView));
		assertEquals("24.2", text(a, R.id.bmiTextView)); // 70 / 1.7²
		// The healthy range, standard weight, BMR and heart-rate range are checked by shape only:
		// two numbers joined by a hyphen, or the unit suffix.
		assertTrue(text(a, R.id.jkWeightTextView).matches("[\\d.]+-[\\d.]+kg"));
		assertTrue(text(a, R.id.bzWeightTextView).endsWith("kg"));
		assertTrue(text(a, R.id.bmrTextView).endsWith("千卡"));
		assertTrue(text(a, R.id.fatTextView).matches("\\d+-\\d+次/分钟"));
		Calendar c = Calendar.getInstance();
		// Today is built without zero padding, e.g. month 3 day 7 gives y-3-7, the form the food
		// button stores in ApplicationState.RecordDatetime.
		String today = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
		a.findViewById(R.id.foodBtn).performClick();
		Intent food = shadowOf(a).getNextStartedActivity();
		assertEquals(FoodRecordContent.class.getName(), food.getComponent().getClassName());
		// The food button opens FoodRecordContent with types 1 and the sports button with types 5;
		// RecordDatetime is set to today before the food screen starts.
		assertEquals("1", food.getStringExtra("types"));
		assertEquals(today, ApplicationState.RecordDatetime);
		a.findViewById(R.id.sportsBtn).performClick();
		assertEquals("5", shadowOf(a).getNextStartedActivity().getStringExtra("types"));
		a.findViewById(R.id.weightBtn).performClick();
		assertEquals(WeightRecord.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editProfileIsFilledFromServerAndSaved() {
		String name = TestSupport.uniqueName();
		// Registers a 女 user born 1985-6-7, 160 cm, in 广东省 and 深圳市, so every edit field has a
		// distinct value to load.
		TestSupport.http(FoodAppServer.API + "register.ashx?username=" + name + "&password=pw&sex=" + TestSupport.enc("女")
				+ "&birthday=1985-6-7&height=160&sweight=60&dweight=50&area1=" + TestSupport.enc("广东省") + "&area2=" + TestSupport.enc("深圳市"));
		TestSupport.loginAs(Robolectric.setupActivity(Activity.class), name, "pw"); // taken: only stores the login
		AccountActivity account = open(AccountActivity.class, null);
		TestSupport.waitUntil(() -> name.equals(text(account, R.id.usernameTextView)));
		account.findViewById(R.id.userinfoBtn).performClick();
		EditUserinfoActivity edit = follow(account, EditUserinfoActivity.class);
		// The edit screen fills its fields from a server request after opening, so height reading
		// 160 marks the load as done.
		TestSupport.waitUntil(() -> "160".equals(text(edit, R.id.height)));
		assertEquals("1985-6-7", text(edit, R.id.birthday));
		assertTrue(((android.widget.RadioButton) edit.findViewById(R.id.sexWoman)).isChecked());
		// 广东省 and 深圳市 land at positions 19 and 12 of the two spinners.
		assertEquals(19, ((Spinner) edit.findViewById(R.id.area1Spinner)).getSelectedItemPosition());
		assertEquals(12, ((Spinner) edit.findViewById(R.id.area2Spinner)).getSelectedItemPosition());
		type(edit, R.id.height, "162");
		type(edit, R.id.sweight, "59");
		((android.widget.RadioButton) edit.findViewById(R.id.sexMan)).setChecked(true);
		edit.findViewById(R.id.regbtn).performClick();
		waitToast("修改成功");
		// Saving returns to a fresh profile, which must show the new height and sex and the old
		// area.
		AccountActivity again = follow(edit, AccountActivity.class);
		TestSupport.waitUntil(() -> "162cm".equals(text(again, R.id.heightTextView)));
		assertEquals("男", text(again, R.id.sexTextView));
		assertEquals("深圳市", text(again, R.id.area2TextView));
	}

	@Test
	public void changePasswordThenOnlyTheNewOneLogsIn() {
		String name = TestSupport.uniqueName();
		AccountActivity a = profile(name, "old1");
		a.findViewById(R.id.pwdBtn).performClick();
		// The right old password with two matching new ones is the only path the server accepts.
		confirm(dialog(), "old1", "new1", "new1");
		waitToast("密码修改成功。");
		// The stored login now carries the new password, so the app stays logged in.
		assertTrue(ApplicationState.checkLogin(a));
		// A fresh login screen proves the change on the server: the old password is refused, the
		// new one accepted.
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.username, name);
		type(login, R.id.password, "old1");
		login.findViewById(R.id.loginbtn).performClick();
		waitToast("用户名或密码错误。");
		type(login, R.id.password, "new1");
		login.findViewById(R.id.loginbtn).performClick();
		waitToast("登录成功");
	}

	@Test
	public void profileAndEditSaveAfterTheirLoadFailed() {
		String name = TestSupport.uniqueName();
		Activity any = Robolectric.setupActivity(Activity.class);
		TestSupport.loginAs(any, name, "old1");
		// network(null) takes the connection away and returns the previous NetworkInfo so it can
		// be put back; both screens then fail their first load.
		NetworkInfo up = TestSupport.network(null);
		AccountActivity a = open(AccountActivity.class, null);
		waitToast("网络超时，请重试。");
		// Reset so the edit screen's identical toast is truly waited for and not matched by the
		// profile's.
		ShadowToast.reset();
		EditUserinfoActivity edit = open(EditUserinfoActivity.class, null);
		waitToast("网络超时，请重试。");
		// Once the connection is back, both screens must still save even though neither ever
		// loaded.
		TestSupport.network(up);
		// The password dialog works from the stored password alone and replaces it with new1.
		a.findViewById(R.id.pwdBtn).performClick();
		confirm(dialog(), "old1", "new1", "new1");
		waitToast("密码修改成功。");
		assertEquals("new1", new SharedUtility(a).read("password"));
		type(edit, R.id.height, "165");
		type(edit, R.id.sweight, "60");
		type(edit, R.id.dweight, "55");
		// 18 and 6 are 湖南省 and 株洲市, as the city test shows.
		select(edit, R.id.area1Spinner, 18);
		select(edit, R.id.area2Spinner, 6);
		edit.findViewById(R.id.regbtn).performClick();
		waitToast("修改成功");
	}

	@Test
	public void passwordDialogChecksItsFieldsAndTheServerTheOldPassword() {
		AccountActivity a = profile(TestSupport.uniqueName(), "old1");
		a.findViewById(R.id.pwdBtn).performClick();
		// An empty new password and mismatched repeats are refused locally, asserted with no wait;
		// only a wrong old password reaches the server, so that case waits and leaves the stored
		// password as old1.
		confirm(dialog(), "old1", "", "");
		assertEquals("新密码不能为空。", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.pwdBtn).performClick();
		confirm(dialog(), "old1", "a", "b");
		assertEquals("两次输入的新密码不相同。", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.pwdBtn).performClick();
		confirm(dialog(), "nope", "a", "a");
		waitToast("原密码不正确。");
		assertEquals("old1", new SharedUtility(a).read("password"));
	}

	@Test
	public void changeFaceByCameraAndCropUploadsAndProfileShowsIt() throws Exception {
		// Registers MediaScanner under MediaStore.AUTHORITY before the camera flow, so the
		// system's call about the output file has a provider to answer it.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		String name = TestSupport.uniqueName();
		AccountActivity a = profile(name, "pw");
		a.findViewById(R.id.faceBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is simulated by writing a 300 px red JPEG to the requested file and returning
		// RESULT_OK with no data intent.
		picture(camera.intent, Color.RED, 300);
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The camera result makes the screen ask for a crop to 120 px, so the crop result is
		// written at 120 by 120.
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(120, crop.intent.getIntExtra("outputX", 0));
		picture(crop.intent, Color.RED, 120);
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
		waitToast("头像更换成功。");
		// The server keeps the small face as s_ plus the 32-character MD5 of the username; more
		// than 100 bytes shows a real image arrived.
		assertTrue(TestSupport.http("/blog/userimages/face/s_" + MD5.md5(name, 32) + ".jpg").length() > 100);
		AccountActivity again = follow(a, AccountActivity.class);
		ImageView face = again.findViewById(R.id.faceImageView);
		// The reopened profile shows the face once it has downloaded; red above 200 and green
		// below 60 at (25,25) means the red picture came back through the JPEG steps.
		TestSupport.waitUntil(() -> face.getDrawable() instanceof BitmapDrawable
				&& Color.red(((BitmapDrawable) face.getDrawable()).getBitmap().getPixel(25, 25)) > 200
				&& Color.green(((BitmapDrawable) face.getDrawable()).getBitmap().getPixel(25, 25)) < 60);
	}

	@Test
	public void faceUploadWithoutPictureSaysUploadFailed() {
		AccountActivity a = profile(TestSupport.uniqueName(), "pw");
		// Deletes both cache files so nothing exists to upload; the album result below carries no
		// data either.
		new File(IOFile.createSDCardPath("FitMissCache") + "temp.jpg").delete();
		new File(IOFile.createSDCardPath("FitMissCache") + "upload.jpg").delete();
		a.findViewById(R.id.faceBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选取
		IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		// With no picture to send, the upload fails and the screen reports a network failure.
		shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, null); // nothing was written
		waitToast("网络故障，上传失败。");
	}

	@Test
	public void logoutClearsLoginAndVipAndGatedScreensAskForLoginAgain() {
		AccountActivity a = profile(TestSupport.uniqueName(), "pw");
		// A stored sina_key and a VIP ending in 30 days, at 86400000 ms per day, give logout state
		// to clear.
		new SharedUtility(a).add("sina_key", "k");
		ApplicationState.VipEndDateTime = new Date(System.currentTimeMillis() + 86400000L * 30);
		ApplicationState.VipType = 2;
		a.findViewById(R.id.quitLoginBtn).performClick();
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		// Logout drops the login, blanks the stored password and sina_key, and resets the VIP end
		// date and type.
		assertFalse(ApplicationState.checkLogin(a));
		assertEquals("", new SharedUtility(a).read("password"));
		assertEquals("", new SharedUtility(a).read("sina_key"));
		assertFalse(ApplicationState.IsVipEndDateTime());
		assertEquals(0, ApplicationState.VipType);
		// Logout sends the user home, and any later profile opening bounces to login.
		assertEquals(FitMissMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		AccountActivity gated = open(AccountActivity.class, null);
		assertEquals(LoginActivity.class.getName(), shadowOf(gated).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsFromHomeKeepGprsToggleAndClearCache() throws Exception {
		// External storage must read as mounted for the cache path to be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File cache = new File(IOFile.createSDCardPath("FitMissCache"));
		cache.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(cache, "x.jpg"))) {
			// A 2048-byte file makes the cache size nonzero so the shown figure carries a K unit.
			o.write(new byte[2048]);
		}
		FitMissMain home = StartTest.startToHome();
		home.findViewById(R.id.adBtn).performClick();
		SettingActivity s = follow(home, SettingActivity.class);
		CheckBox gprs = s.findViewById(R.id.gprsCheckBox);
		// Picture loading over GPRS starts enabled; one tap on the row unchecks the box and stores
		// Gprspic as 1.
		assertTrue(gprs.isChecked());
		// A new settings screen must read the stored value back as unchecked.
		tap(s.findViewById(R.id.gprsLayout));
		assertFalse(gprs.isChecked());
		assertEquals("1", new SharedUtility(s).read("Gprspic"));
		SettingActivity s2 = open(SettingActivity.class, null);
		assertFalse(((CheckBox) s2.findViewById(R.id.gprsCheckBox)).isChecked());
		// The cache size is computed in the background, so the text is awaited before asserting
		// its unit.
		TestSupport.waitUntil(() -> text(s2, R.id.cacheCountText).startsWith("（已用："));
		assertTrue(text(s2, R.id.cacheCountText).contains("K"));
		// Clearing sets the text to 0k at once and removes the cache folder itself.
		tap(s2.findViewById(R.id.clearLayout));
		assertEquals("（已用：0k）", text(s2, R.id.cacheCountText));
		assertFalse(cache.exists());
	}

	@Test
	public void bootPasswordSetChangeAndClear() {
		SettingActivity s = open(SettingActivity.class, null);
		SharedUtility su = new SharedUtility(s);
		tap(s.findViewById(R.id.bootPasswordLayout));
		// With no boot password stored the old-password field is hidden, so the first set needs
		// only the new value twice.
		assertEquals(View.GONE, dialog().findViewById(R.id.old_pwd).getVisibility());
		confirm(dialog(), "", "1234", "1234");
		assertEquals("启动密码，设置成功。", ShadowToast.getTextOfLatestToast());
		assertEquals("1234", su.read("bootpassword"));
		tap(s.findViewById(R.id.bootPasswordLayout));
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.old_pwd).getVisibility());
		// A wrong old password is refused locally and the stored 1234 stays.
		confirm(dialog(), "9999", "5678", "5678");
		assertEquals("原密码输入不正确。", ShadowToast.getTextOfLatestToast());
		tap(s.findViewById(R.id.bootPasswordLayout));
		confirm(dialog(), "1234", "5678", "5678");
		assertEquals("5678", su.read("bootpassword"));
		tap(s.findViewById(R.id.bootPasswordLayout));
		// The right old password with an empty new one clears the boot password, still with the
		// success toast.
		confirm(dialog(), "5678", "", "");
		assertEquals("启动密码，设置成功。", ShadowToast.getTextOfLatestToast());
		assertEquals("", su.read("bootpassword"));
	}

	@Test
	public void bindAndUnbindSinaWeibo() {
		String name = TestSupport.uniqueName();
		TestSupport.loginAs(Robolectric.setupActivity(Activity.class), name, "pw");
		SettingActivity s = open(SettingActivity.class, null);
		assertEquals(View.GONE, s.findViewById(R.id.unBindSinaLayout).getVisibility());
		tap(s.findViewById(R.id.bindSinaLayout));
		Intent back = shadowOf(s).getNextStartedActivity(); // the sign-in comes back to Settings
		// The returned intent carries a weiboforsina: Uri; opening settings with it completes the
		// binding.
		assertEquals("weiboforsina", back.getData().getScheme());
		// The bound screen swaps the rows: unbind shows, bind hides.
		SettingActivity s2 = open(SettingActivity.class, back);
		assertEquals(View.VISIBLE, s2.findViewById(R.id.unBindSinaLayout).getVisibility());
		assertEquals(View.GONE, s2.findViewById(R.id.bindSinaLayout).getVisibility());
		// The binding is saved in the background, so this waits until the server's login reply
		// shows a token in the fourth field.
		TestSupport.waitUntil(() -> serverLogin(name, "pw").split("\\|")[3].startsWith("standin-token"));
		tap(s2.findViewById(R.id.unBindSinaLayout));
		assertEquals("确定要取消绑定吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the dialog unbinds in the background; the bind row coming back marks it done.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> s2.findViewById(R.id.bindSinaLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, s2.findViewById(R.id.unBindSinaLayout).getVisibility());
		// After unbinding the reply is success, the 32-character MD5 of the name, the fixed string
		// and the password's own MD5, then the name and empty fields where the bind data was.
		assertTrue(serverLogin(name, "pw").startsWith("success|" + MD5.md5(name + "LOGIN_SALT_PLACEHOLDER" + MD5.md5("pw", 32), 32) + "|" + name + "|||"));
	}

	@Test
	public void bindSinaWhenLoggedOutAsksForLogin() {
		SettingActivity s = open(SettingActivity.class, null);
		tap(s.findViewById(R.id.bindSinaLayout));
		// Logged out, the bind row shows the login-first toast and starts login instead.
		assertEquals("请先登录才能操作", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void webManagementOpensTheSiteLoggedInAfterTheNoWifiWarning() {
		String name = TestSupport.uniqueName();
		// The space in the password shows the link form-encodes it as p+w.
		AccountActivity a = profile(name, "p w");
		TestSupport.onlyOtherAppFor(a, Intent.ACTION_VIEW, "http"); // no stock browser
		a.findViewById(R.id.webManageTextView).performClick();
		// Outside Wifi the app warns first; the link opens only after the positive button.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您目前不在Wifi网络下", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// No component is set, so the system picks the handler for the http link.
		assertNull(web.getComponent());
		// The link carries the username, the encoded password and then the page to open.
		assertTrue(web.getDataString().startsWith("http://www.fitportal.example/ub/login.aspx?username=" + name + "&password=p+w&url="));
	}

	@Test
	public void tamperedTokenIsNotALoginAndProfileSendsToLogin() {
		String name = TestSupport.uniqueName();
		Activity any = Robolectric.setupActivity(Activity.class);
		TestSupport.loginAs(any, name, "pw");
		assertTrue(ApplicationState.checkLogin(any));
		// Overwriting only the stored password breaks the check, since checkLogin compares the
		// stored token with one computed from the stored name and password.
		new SharedUtility(any).add("password", "pw2");
		assertFalse(ApplicationState.checkLogin(any));
		AccountActivity a = open(AccountActivity.class, null);
		// The profile finishes itself at once and starts login.
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cityHandlerPairsEachProvinceWithItsAreas() {
		RegisterActivity reg = open(RegisterActivity.class, null);
		Spinner s1 = reg.findViewById(R.id.area1Spinner), s2 = reg.findViewById(R.id.area2Spinner);
		CityHandler ch = new CityHandler(reg);
		// bindData selects by name: 湖南省 and 株洲市 are positions 18 and 6, and getCityName maps those
		// positions back.
		ch.bindData(s1, s2, "湖南省", "株洲市");
		assertEquals(18, s1.getSelectedItemPosition());
		assertEquals(6, s2.getSelectedItemPosition());
		String[] pair = ch.getCityName(18, 6);
		assertEquals("湖南省", pair[0]);
		assertEquals("株洲市", pair[1]);
		// Position 47 with area 1 maps to 其他 and 其他地区.
		assertEquals("其他", ch.getCityName(47, 1)[0]);
		assertEquals("其他地区", ch.getCityName(47, 1)[1]);
		// The placeholder names select position 0 and hide the area spinner.
		ch.bindData(s1, s2, "请选择省份", "请选择地区");
		assertEquals(0, s1.getSelectedItemPosition());
		assertEquals(View.GONE, s2.getVisibility());
	}
}
