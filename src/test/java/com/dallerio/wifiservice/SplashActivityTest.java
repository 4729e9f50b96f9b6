/*
 * Drives SplashActivity under Robolectric's paused main looper and checks where it sends the user.
 * With nothing stored it opens SearchWifiActivity after three seconds; with stored credentials it
 * goes to MainTabActivity whatever the login result is. Each test first sets up stored state
 * through UtilsMe and the test server, then launches, so credentials must be saved before setup()
 * runs the activity's start code.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {

	/**
	 * Builds and starts the activity, then advances the main-looper clock 3000 ms so the splash
	 * delay from the first test has passed before the caller looks at the next started activity.
	 */
	private SplashActivity launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		return splash;
	}

	/**
	 * Writes the phone and password into UtilsMe under keys 4 and 5 only on the device; nothing is
	 * sent to the server here.
	 */
	private static void saveLogin(String phone, String pwd) {
		UtilsMe.setUserInfo(context(), 4, phone);
		UtilsMe.setUserInfo(context(), 5, pwd);
	}

	@Test
	public void launchWithNothingSavedOpensGuestWlanListAfterThreeSeconds() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// 2900 ms is just under the delay, so nothing may have started yet; the next 100 ms
		// reaches the 3000 ms mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SearchWifiActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void savedLoginLogsInSendsPushIdAndOpensTabs() throws Exception {
		final JSONObject user = registerUser(newPhone(), "pw1");
		saveLogin(user.getString("phone"), "pw1");
		UtilsMe.setGetuiCid(context(), "cid-splash");

		SplashActivity splash = launch();

		assertEquals(MainTabActivity.class.getName(), startedClass(splash));
		assertEquals(user.getString("oauthToken"), UtilsMe.getOuthToken(context()));
		// The push id reaches the server asynchronously, so the test polls the server's record for
		// this phone instead of asserting once.
		waitFor(() -> "cid-splash".equals(server.clientId(user.getString("phone"))));
	}

	@Test
	public void refusedSavedLoginToastsAndOpensTabsLoggedOut() throws Exception {
		JSONObject user = registerUser(newPhone(), "pw1");
		// The account exists but the stored password differs, so the server answers with a refusal
		// rather than not answering at all.
		saveLogin(user.getString("phone"), "wrong");

		SplashActivity splash = launch();

		waitForToast("登录失败.");
		assertEquals(MainTabActivity.class.getName(), startedClass(splash));
		assertFalse(UtilsMe.getUserLoginState(context()));
	}

	@Test
	public void networkFailureOpensTabsLoggedOut() throws Exception {
		saveLogin(newPhone(), "pw1");
		server.setOnline(false);
		try {
			SplashActivity splash = launch();
			assertEquals(MainTabActivity.class.getName(), startedClass(splash));
			assertFalse(UtilsMe.getUserLoginState(context()));
		} finally {
			server.setOnline(true);
		}
	}
}
