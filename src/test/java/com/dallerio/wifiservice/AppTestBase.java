package com.dallerio.wifiservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wifiapi.WifiApiServer;

/**
 * Starts the WifiApi replacement once per sandbox and points the app at it (the system property
 * that GlobalConst reads) before any app class loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final WifiApiServer server = startServer();
	private static int phoneCount = 0;

	private static WifiApiServer startServer() {
		try {
			WifiApiServer s = WifiApiServer.start(0);
			System.setProperty("wifiservice.server", s.url());
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background tasks on real threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	protected static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	protected static String newPhone() {
		return String.format("138%08d", ++phoneCount + (int) (System.nanoTime() % 1000) * 10000);
	}

	/** Calls the replacement directly, e.g. api("PhoneLogin", "phone", p, "userPWD", pw). */
	protected static JSONObject api(String name, String... keyValues) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) form.put(keyValues[i], keyValues[i + 1]);
		return new JSONObject(server.call(name, form));
	}

	/** Registers a new account on the replacement, with the texted code, and returns its user fields. */
	protected static JSONObject registerUser(String phone, String pwd) throws Exception {
		api("GetPhoneCode", "phone", phone);
		String code = server.lastText(phone).replaceAll("\\D", "");
		return api("PhoneRegister", "phone", phone, "userPWD", pwd, "confirmCode", code);
	}

	/** Registers a user and stores it in the app as a login would. */
	protected static JSONObject loggedInUser(String pwd) throws Exception {
		JSONObject user = registerUser(newPhone(), pwd);
		UtilsMe.setUserInfoFromJson(context(), user, pwd);
		return user;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Clicks the button that shows the text (buttons bound by android:onClick have no id). */
	protected static void clickButton(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
				return;
			}
		}
		fail("no button " + text);
	}

	protected static String startedClass(Activity activity) throws Exception {
		return waitForStarted(activity).getComponent().getClassName();
	}
}
