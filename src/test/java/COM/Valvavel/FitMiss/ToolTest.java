/*
 * Robolectric tests for the calculator screens reached from ToolHome and for the activity page
 * opened from the home screen. Each calculator test builds ToolHome through tool(), clicks one
 * button and builds the started screen with next. It then fills the fields, presses the shared
 * calculate button and compares the result views with figures worked out in the comments. The last
 * test swaps in PostingWebView so it can read the address and form body that MeSizeActivity posts.
 * It then sends that body itself and expects a greeting for the logged-in user.
 */
package COM.Valvavel.FitMiss;

import static COM.Valvavel.FitMiss.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The calculators (ToolHome, bottom-bar tab 3) and the 活动 page (home toolBtn → MeSizeActivity). */
@RunWith(RobolectricTestRunner.class)
public class ToolTest {
	@Before
	public void setUp() {
		// Needed before any test builds FitMissMain, so that Home timers from earlier tests cannot
		// act during this one.
		TestSupport.server();
	}

	/** ToolHome's button opens its calculator. */
	private static Activity tool(int button) {
		// setup() brings ToolHome to the resumed state so its buttons accept clicks; next then
		// waits for the started calculator and builds it.
		Activity home = Robolectric.buildActivity(ToolHome.class).setup().get();
		home.findViewById(button).performClick();
		return next(home);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void calc(Activity a) {
		// Every calculator layout reuses the id HealthActivity_bmrCalButton for its calculate
		// button, so one helper serves them all.
		a.findViewById(R.id.HealthActivity_bmrCalButton).performClick();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void toolTabListsTheCalculatorsAndOpensEach() {
		Activity home = Robolectric.buildActivity(FitMissMain.class).setup().get();
		home.findViewById(R.id.sports).performClick(); // bottom-bar tab 3
		Activity tools = next(home);
		assertEquals(ToolHome.class, tools.getClass());
		assertEquals("瘦身工具", text(tools, R.id.topMenuTitle));
		// buttons[i] must start screens[i], so the two arrays are kept in the same order.
		int[] buttons = { R.id.toolBtn, R.id.bmiBtn, R.id.bmrBtn, R.id.fatBtn, R.id.healthweightBtn, R.id.cal2kgBtn,
				R.id.biaozhunWeightBtn, R.id.anquanqiBtn, R.id.shengcaiBtn };
		Class<?>[] screens = { HealthActivity.class, ToolBMIActivity.class, ToolBMRActivity.class, ToolFATActivity.class,
				ToolHealthWeightActivity.class, ToolCal2kgActivity.class, ToolBiaoZhunWeightActivity.class,
				ToolAnQuanQiActivity.class, ToolShengcaiActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			// getNextStartedActivity consumes each intent, so every click is checked against its
			// own start; none of the started screens is built.
			tools.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void healthComputesEveryFigure() {
		Activity a = tool(R.id.toolBtn);
		a.findViewById(R.id.HealthActivity_sexMan).performClick();
		type(a, R.id.HealthActivity_Age, "30");
		type(a, R.id.HealthActivity_height, "175");
		type(a, R.id.HealthActivity_weight, "70");
		// A single click fills all five figures, and each is rounded to one decimal place, so
		// 1655.96 appears as 1656.0 and 22.86 as 22.9.
		calc(a);
		// (0.00659×175 + 0.0126×70 − 0.1603) × 36.8 (man, 30–34) × 24 = 1655.96
		assertEquals("1656.0千卡", text(a, R.id.HealthActivity_bmrTextView));
		assertEquals("22.9", text(a, R.id.HealthActivity_bmiTextView)); // 70 / 1.75²
		assertEquals("55.1-73.2kg", text(a, R.id.HealthActivity_weightTextView)); // 18 and 23.9 × 1.75²
		assertEquals("102-136次/分钟", text(a, R.id.HealthActivity_fatTextView)); // (200 − 30) × 0.6, × 0.8
		assertEquals("65.8kg", text(a, R.id.HealthActivity_standardTextView)); // 21.5 × 1.75²
		assertEquals("健康体重", text(a, R.id.boolWeightHealth));
		assertTrue(shown(a, R.id.resultText) && shown(a, R.id.resultList));
	}

	@Test
	public void bmi() {
		Activity a = tool(R.id.bmiBtn);
		type(a, R.id.HealthActivity_height, "160");
		type(a, R.id.HealthActivity_weight, "60");
		calc(a);
		// 23.44 is shown as 23.4, rounded to one decimal place.
		assertEquals("23.4", text(a, R.id.resultTextView)); // 60 / 1.6² = 23.44
		assertTrue(shown(a, R.id.resultText));
	}

	@Test
	public void bmrOfAWoman() {
		Activity a = tool(R.id.bmrBtn);
		a.findViewById(R.id.HealthActivity_sexWoman).performClick();
		type(a, R.id.HealthActivity_Age, "25");
		type(a, R.id.HealthActivity_height, "160");
		type(a, R.id.HealthActivity_weight, "50");
		// The same formula as the health screen, but with the woman's 25–29 factor; 1287.56 is
		// shown as 1287.6.
		calc(a);
		// (0.00659×160 + 0.0126×50 − 0.1603) × 35.2 (woman, 25–29) × 24 = 1287.56
		assertEquals("1287.6千卡", text(a, R.id.resultTextView));
	}

	@Test
	public void fatBurningHeartRate() {
		Activity a = tool(R.id.fatBtn);
		type(a, R.id.HealthActivity_Age, "40");
		calc(a);
		// Age 40 gives a base of 200 − 40 = 160.
		assertEquals("96-128次/分钟", text(a, R.id.resultTextView)); // 160 × 0.6, 160 × 0.8
	}

	@Test
	public void healthyWeightRange() {
		Activity a = tool(R.id.healthweightBtn);
		type(a, R.id.HealthActivity_height, "160");
		calc(a);
		// 2.56 is the height in metres squared: 46.08 rounds to 46.1 and 61.184 to 61.2.
		assertEquals("46.1-61.2kg", text(a, R.id.resultTextView)); // 18 × 2.56, 23.9 × 2.56
	}

	@Test
	public void kilogramsToKilocalories() {
		Activity a = tool(R.id.cal2kgBtn);
		type(a, R.id.HealthActivity_cal, "2.5");
		calc(a);
		// Even a whole result keeps its one decimal place.
		assertEquals("19250.0千卡", text(a, R.id.resultTextView)); // 2.5 × 7700
	}

	@Test
	public void standardWeight() {
		Activity a = tool(R.id.biaozhunWeightBtn);
		a.findViewById(R.id.HealthActivity_sexMan).performClick();
		type(a, R.id.HealthActivity_Age, "30");
		type(a, R.id.HealthActivity_height, "170");
		calc(a);
		// 62.135 is shown as a whole 62 with no decimal, unlike the other screens. The expected
		// figure uses only the height, although age and sex are filled in.
		assertEquals("62公斤", text(a, R.id.resultTextView)); // 21.5 × 1.7² = 62.1
		assertTrue(shown(a, R.id.resultText));
	}

	@Test
	public void safePeriodFromAPickedDate() {
		Activity a = tool(R.id.anquanqiBtn);
		// Clicking the date field opens a DatePickerDialog. Its month argument is zero-based, so 1
		// means February.
		a.findViewById(R.id.Datetime).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(2012, 1, 20); // 20 February 2012 (a leap year)
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work that the positive click posted to the main looper before the field
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2012-2-20", text(a, R.id.Datetime));
		calc(a);
		// 20 + 7 = 27 February. The 21-day end crosses 29 February of the leap year: 20 + 21 = 41,
		// minus 29, gives 12 March.
		assertEquals("2012-2-27 到 2012-3-12", text(a, R.id.weixianqiTextView)); // +7 and +21 days
		assertEquals("在两次月经中间除排卵周期外的其余时间为安全期", text(a, R.id.anquanqiTextView));
	}

	@Test
	public void bodyMeasurementsOfAWoman() {
		Activity a = tool(R.id.shengcaiBtn);
		a.findViewById(R.id.HealthActivity_sexWoman).performClick();
		type(a, R.id.HealthActivity_height, "160");
		// Only the height is typed. The girths are fixed ratios of it, and 0.542 × 160 = 86.72 is
		// shown as 86.7.
		calc(a);
		assertEquals("81.6cm", text(a, R.id.xiongweiTextView)); // 0.51 × 160
		assertEquals("54.4cm", text(a, R.id.yaoweiTextView)); // 0.34 × 160
		assertEquals("86.7cm", text(a, R.id.tunweiTextView)); // 0.542 × 160
		assertTrue(shown(a, R.id.resultList));
	}

	/** Each field is checked in turn (age, height, weight), then the sex. */
	@Test
	public void refusedInputShowsNoResult() {
		Activity a = tool(R.id.toolBtn);
		// '3o' contains the letter o, so the check fails on age before height and weight are
		// looked at.
		type(a, R.id.HealthActivity_Age, "3o");
		type(a, R.id.HealthActivity_height, "175");
		type(a, R.id.HealthActivity_weight, "70");
		calc(a);
		assertEquals("请认真填写你的年龄。", ShadowToast.getTextOfLatestToast());
		type(a, R.id.HealthActivity_Age, "30");
		// An empty height is refused with the same message as a non-number.
		type(a, R.id.HealthActivity_height, "");
		calc(a);
		assertEquals("身高必须为数字。", ShadowToast.getTextOfLatestToast());
		type(a, R.id.HealthActivity_height, "175");
		// '7.' is refused even though Java's Double.parseDouble accepts it, so the weight check is
		// stricter than parsing.
		type(a, R.id.HealthActivity_weight, "7.");
		calc(a);
		assertEquals("体重必须为数字。", ShadowToast.getTextOfLatestToast());
		type(a, R.id.HealthActivity_weight, "70");
		calc(a); // no sex chosen
		assertEquals("请选择性别。", ShadowToast.getTextOfLatestToast());
		// Exactly four toasts: each click reported one problem and stopped, and none of them
		// produced a result.
		assertEquals(4, ShadowToast.shownToastCount());
		assertTrue(!shown(a, R.id.resultText) && !shown(a, R.id.resultList));
	}

	@Test
	@Config(shadows = ToolTest.PostingWebView.class)
	public void activityPageNeedsALoginAndLoadsWithIt() throws Exception {
		// This test's preferences hold no user yet, so the first visit must be refused.
		Activity home = Robolectric.buildActivity(FitMissMain.class).setup().get();
		home.findViewById(R.id.toolBtn).performClick();
		Activity page = next(home);
		assertEquals(MeSizeActivity.class, page.getClass());
		assertEquals("您尚未登录无法参与活动。", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		String name = TestSupport.uniqueName();
		// loginAs writes the preferences the page reads, so the second click loads the page
		// instead of refusing.
		TestSupport.loginAs(RuntimeEnvironment.getApplication(), name, "pw1");
		home.findViewById(R.id.toolBtn).performClick();
		// The built screen is not kept; what matters is the postUrl call the shadow captured
		// during setup.
		next(home);
		assertEquals("http://www.fitness-site.example/mesizeqian/default.aspx?device=android&ver=3.45&ios=0", PostingWebView.url); // no login in the URL
		// The login travels in the POST body with the raw name and password. A uniqueName name
		// holds only a letter and digits, so encoding would not change it.
		assertEquals("username=" + name + "&password=pw1&loginmd5=" + standin.Store.loginMd5(name, "pw1"), new String(PostingWebView.body, StandardCharsets.UTF_8));
		// The shadow loads nothing, so the test replays the captured post itself and checks the
		// reply.
		HttpURLConnection post = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // as a WebView posts a form
		post.getOutputStream().write(PostingWebView.body);
		try (InputStream in = post.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(name + "，欢迎参加活动！"));
		}
	}

	/** Robolectric's WebView keeps no record of postUrl: this one keeps the address and form body of the last. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static so the test can read them after the page is built; they hold the last call until
		 * the next one overwrites them.
		 */
		static String url;
		static byte[] body;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// Only records the call; no page is loaded and no response is handled.
			PostingWebView.url = url;
			PostingWebView.body = postData;
		}
	}
}
