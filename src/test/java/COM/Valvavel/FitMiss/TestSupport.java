/*
 * Gives every Robolectric test the helpers it shares, and server() must be called first in each
 * test's setup. It starts FoodAppServer, cancels the Home timers that earlier tests left running,
 * and registers a lifecycle hook that collects the timers this test creates. waitUntil is the
 * polling loop the other helpers build on: next and follow use it to wait for a started activity,
 * and tests use it to wait for results from the app's background threads. http, auth and enc build
 * raw form requests to the server. loginAs uses them with the app's SharedUtility to register a
 * user and store its login the way the login screen does.
 */
package COM.Valvavel.FitMiss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.TimerCheck;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.FoodAppServer;
import standin.Store;

/** What the tests share: the stand-in server, waiting for the app's threads, and a user to work as. */
public class TestSupport {
	/**
	 * Suffix counter for uniqueName; it keeps apart two names made in the same millisecond.
	 */
	private static int count;

	/** Starts the stand-in once, and stops the notice timers that earlier tests' home screens left running. */
	public static void server() {
		FoodAppServer.ensureRunning();
		// Must run in every test: each call registers a new callback on this test's application,
		// so the shared list receives this test's Home timers.
		stopEarlierHomeTimers();
	}

	/**
	 * Home starts a TimerCheck that only the exit dialog stops; left running, those of earlier tests would
	 * clear this test's notifications. The timers are kept where every Robolectric sandbox sees them.
	 */
	@SuppressWarnings("unchecked")
	private static void stopEarlierHomeTimers() {
		// System properties belong to the JVM rather than to one sandbox class loader, so the list
		// outlives each test. Timer and Vector are JDK classes, the same in every sandbox, so the
		// unchecked cast holds; computeIfAbsent creates the list on first use.
		List<Timer> timers = (List<Timer>) System.getProperties().computeIfAbsent("fitmiss.homeTimers", k -> new Vector<Timer>());
		// Every timer recorded by earlier tests is cancelled, then the list is emptied, so each
		// one is cancelled once and no longer held.
		for (Timer t : timers)
			t.cancel();
		timers.clear();
		// onActivityStarted fires when a test builds FitMissMain with setup(), because setup()
		// passes through start.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity a) {
				if (a instanceof FitMissMain)
					try {
						// Reads FitMissMain's private timerCheck field and then TimerCheck's
						// private mTimer field. If either field is renamed, the lookup throws and
						// the test fails at start instead of leaving timers running.
						Field home = FitMissMain.class.getDeclaredField("timerCheck");
						home.setAccessible(true);
						Field timer = TimerCheck.class.getDeclaredField("mTimer");
						timer.setAccessible(true);
						timers.add((Timer) timer.get(home.get(a)));
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
			}

			// The remaining callbacks have nothing to do; the interface requires them.
			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	/** Idles the main looper until the condition holds (the app's tasks and requests run on real threads). */
	public static void waitUntil(BooleanSupplier condition) {
		// The deadline is 15 seconds of wall-clock time. Because the condition is checked before
		// the deadline, a condition that turns true on the last pass still succeeds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Running queued main-looper work first lets results that background threads posted to
			// the main thread reach the views before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// The 50 ms sleep gives the app's real threads time to run, so the loop makes
				// roughly 300 checks before timing out.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static String uniqueName() {
		// No separator is used: at millisecond 1700000012345 with count 7, the remainder is 12345
		// and the name is u123457. Names hold only a letter and digits, so they need no encoding.
		return "u" + System.currentTimeMillis() % 100000000 + (count++);
	}

	/** A request to the stand-in, path and query as given (values already encoded); a query goes as a form body. */
	public static String http(String pathAndQuery) {
		try {
			// A limit of 2 keeps any later '?' inside the query. A path with no '?' gives one
			// part, so the request stays a plain GET.
			String[] parts = pathAndQuery.split("\\?", 2);
			// The path is appended straight after the host, so pathAndQuery must begin with a
			// slash.
			HttpURLConnection c = (HttpURLConnection) new URL("http://www.foodapp.example" + parts[0]).openConnection();
			if (parts.length > 1) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// setDoOutput turns the request into a POST. The body is sent as given, so callers
				// must encode values with enc themselves.
				c.getOutputStream().write(parts[1].getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream sends the request and throws on an error status; that exception comes
			// out as a RuntimeException.
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The query part that the app's own calls sign in with. */
	public static String auth(String username, String password) {
		// The loginmd5 value is computed exactly as loginAs stores it in the preferences, so
		// requests signed here carry the same signature as the app's own.
		return "username=" + enc(username) + "&password=" + enc(password) + "&loginmd5=" + Store.loginMd5(username, password);
	}

	public static String enc(String s) {
		// Form-encodes in UTF-8: spaces become '+', and Chinese values such as those in loginAs
		// become percent-escaped bytes.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Builds whatever screen the activity started last. */
	public static Activity next(Activity from) {
		// Some screens start their next activity only after a background result, hence the wait.
		// peek leaves the intent in place; getNextStartedActivity removes it, so a second call
		// sees the following start.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// setup() runs create, start and resume with the same intent and extras, so the screen
			// is ready for clicks. An intent without a component throws here.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Builds the screen that the activity starts next, after checking which one it is. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails on the class name before any of the wrong screen is built.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Turns the phone's network off (null) or back on; returns the network it replaced. */
	public static NetworkInfo network(NetworkInfo net) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		// The app's getActiveNetworkInfo now returns net, and null means no network. Callers keep
		// the returned value and pass it back later to restore the network.
		shadowOf(cm).setActiveNetworkInfo(net);
		return was;
	}

	/** Starting a screen the device lacks now fails, as on a device; one other app takes the action (and scheme). */
	public static void onlyOtherAppFor(Activity a, String action, String scheme) {
		// With checkActivities on, startActivity throws when no activity resolves the intent.
		shadowOf(a.getApplication()).checkActivities(true);
		ComponentName app = new ComponentName("org.example.other", "org.example.other.Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		// Implicit startActivity matches only filters that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// With a null scheme the filter has no data, so it matches intents that carry no data.
		if (scheme != null)
			filter.addDataScheme(scheme);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** Registers a user at the stand-in and stores the login in the app's preferences, as LoginActivity does. */
	public static String loginAs(Context context, String username, String password) {
		// Registers through register.ashx with fixed profile fields. The reply is returned without
		// being checked, so a name that is already taken is not reported here.
		String reply = http(FoodAppServer.API + "register.ashx?username=" + enc(username) + "&password=" + enc(password)
				+ "&email=" + enc(username + "@example.com") + "&sex=" + enc("男") + "&birthday=1990-1-1&height=170&sweight=70&dweight=60"
				+ "&area1=" + enc("北京") + "&area2=" + enc("东城区"));
		SharedUtility shared = new SharedUtility(context);
		// Writes the three keys that the app's signed calls read.
		shared.add("username", username);
		shared.add("password", password);
		shared.add("loginmd5", Store.loginMd5(username, password));
		return reply;
	}
}
