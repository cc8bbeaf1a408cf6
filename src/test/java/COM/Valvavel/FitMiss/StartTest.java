/*
 * Covers start-up and the home screen: the splash-to-home path, the home's buttons, tabs and menu,
 * location updates tied to the home's lifetime, network checks, picture caching and the boot
 * password. startToHome is also used by other test classes to reach home the way a user does.
 * While the static screens flag is on, screen() draws each step to a PNG under target/screens. The
 * splash is waited on by moving the main looper forward in 500 ms steps, so its delayed start of
 * the next screen gets to run.
 */
package COM.Valvavel.FitMiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import COM.Valvavel.FunctionUtility.Download;
import COM.Valvavel.FunctionUtility.IOFile;
import COM.Valvavel.FunctionUtility.NetworkState;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


/** The start: splash, VIP state from the stand-in, home with its buttons, menus and bottom bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Before
	public void setUp() {
		TestSupport.server();
	}

	/**
	 * Off by default; it is static and other test classes reach screen() through startToHome, so
	 * the one test that sets it clears it straight after.
	 */
	static boolean screens;

	/** Starts the launcher activity and follows it to home, as a person does; the start writes each screen to target/screens/. */
	static FitMissMain startToHome() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		screen(splash, "splash");
		// Each getNextStartedActivity call removes one started intent, so this empty loop drains
		// them all before the wait below.
		while (shadowOf(splash).getNextStartedActivity() != null)
			; // screens an earlier step started
		TestSupport.waitUntil(() -> {
			// Each poll moves the main looper 500 ms ahead, so a delay on the splash runs out
			// after a few polls; peek leaves the intent for the get below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(FitMissMain.class.getName(), next.getComponent().getClassName());
		// Builds home from the very intent the splash started.
		FitMissMain home = Robolectric.buildActivity(FitMissMain.class, next).setup().get();
		screen(home, "home");
		return home;
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	static void screen(Activity activity, String name) {
		if (!screens)
			return;
		View root = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels, h = activity.getResources().getDisplayMetrics().heightPixels;
		// The decor view is measured and laid out at the display size before drawing; a view that
		// was never laid out has no size to draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			// Any failure writing the file fails the test as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void guestStartsToHomeWithItsButtonsAndBottomBar() {
		screens = true;
		FitMissMain home = startToHome();
		screens = false;
		// getYear counts from 1900, hence the + 1900.
		assertEquals(2000, ApplicationState.VipEndDateTime.getYear() + 1900); // guest: unpaid dates from the stand-in
		int[] buttons = { R.id.healthBtn, R.id.addfoodBtn, R.id.addsportsBtn, R.id.foodBtn, R.id.sportsBtn, R.id.toolBtn,
				R.id.profileBtn, R.id.adBtn, R.id.aboutBtn, R.id.searchBtn };
		for (int id : buttons)
			assertNotNull(home.findViewById(id));
		Class<?>[] tabs = { VipShowActivity.class, FoodShowHome.class, ToolHome.class, AccountActivity.class };
		int[] tabIds = { R.id.record, R.id.food, R.id.sports, R.id.account };
		// Each get consumes the started intent, so every tab click is checked on its own.
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabIds[i]).performClick();
			assertEquals(tabs[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		home.findViewById(R.id.foodBtn).performClick();
		assertEquals(FoodClassList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeStopsLocationUpdatesWhenItCloses() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ActivityController<FitMissMain> home = Robolectric.buildActivity(FitMissMain.class).setup();
		// One listener per enabled provider, GPS and network.
		assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
		home.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void networkChecksCopeWithoutAMobileRadioOrTheOldSettingsScreen() {
		Activity a = Robolectric.setupActivity(Activity.class);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile NetworkInfo, as on a device without a mobile radio; checkConnect must still
		// report wifi from the active network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(NetworkState.WIFI_CONNECT, new NetworkState(a).checkConnect());
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network, CheckNetwork returns false and leaves a dialog up; its positive
		// button is pressed below.
		assertFalse(new NetworkState(a).CheckNetwork());
		// onlyOtherAppFor is set up before the press, and the press must still start
		// ACTION_WIRELESS_SETTINGS.
		TestSupport.onlyOtherAppFor(a, Settings.ACTION_WIRELESS_SETTINGS, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void aReplyThatIsNoPictureIsNotCached() throws Exception {
		// Mounted storage makes the picture cache path usable, so a missing file shows that
		// nothing was saved, not that saving was impossible.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertNull(Download.getBitmapFromUrl(ApplicationState.getVipDateTime(), Robolectric.setupActivity(Activity.class)));
		// The cache file would be named after the URL's last part, vipdatetime.ashx.
		assertFalse(new File(IOFile.createSDCardPath(Download.PIC_CACHE) + "vipdatetime.ashx").exists());
	}

	@Test
	public void bootPasswordIsAskedUntilItIsRight() {
		// A saved bootpassword makes the splash ask for it before going on.
		new SharedUtility(Robolectric.setupActivity(Activity.class)).add("bootpassword", "2468");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pwd)).setText("1111");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("输入的密码不正确。", ShadowToast.getTextOfLatestToast());
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A wrong password closes the old dialog and shows a new one with its own password field.
		assertTrue(again != dialog && again.isShowing());
		assertNotNull(again.findViewById(R.id.pwd));
		((EditText) again.findViewById(R.id.pwd)).setText("2468");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The right password lets the splash go on to home after its delay, so the looper is moved
		// forward as in startToHome.
		TestSupport.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		assertEquals(FitMissMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeMenuOpensAboutAndHelpChecksVersionAndAsksBeforeQuitting() {
		FitMissMain home = startToHome();
		// Menu ids as the checks show: 3 opens About, 2 Help, 1 the version check, 4 the quit
		// question.
		shadowOf(home).clickMenuItem(3);
		AboutActivity about = TestSupport.follow(home, AboutActivity.class);
		assertEquals("版本：v3.45", ((TextView) about.findViewById(R.id.verTextView)).getText().toString());
		shadowOf(home).clickMenuItem(2);
		HelpActivity help = TestSupport.follow(home, HelpActivity.class);
		assertEquals("　每亏空7700千卡等于减肥1公斤。", ((TextView) help.findViewById(R.id.helpCalTextView)).getText().toString());
		assertNull(help.findViewById(R.id.topMenuTitle)); // no bar that it does not bind
		shadowOf(home).clickMenuItem(1);
		// The version check answers in the background, so its toast is waited for instead of read
		// at once.
		TestSupport.waitUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(home).clickMenuItem(4);
		assertEquals("确定要退出吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
