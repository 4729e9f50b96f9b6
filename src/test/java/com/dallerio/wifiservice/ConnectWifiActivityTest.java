/*
 * Drives the hotspot password screen through Robolectric. Each test builds the screen with a
 * WifiInfo extra, types a password and taps connect. It then has the device join with the real key
 * and advances the main looper so any delayed work the screen posted can run. Tests read the
 * success frame, dialogs, toasts, stored credentials or server answers to see which branch was
 * taken: an unknown hotspot offered for setup, registration on cancel, a logged-out user logged in
 * before a managed hotspot closes the screen, and the error messages.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dallerio.wifiservice.info.WifiInfo;

public class ConnectWifiActivityTest extends AppTestBase {

	/**
	 * Only SSID and BSSID are filled in. The extra key "WIFIINFO" is the one every test in this
	 * file passes, so the screen must read it under that name.
	 */
	private static ConnectWifiActivity open(String ssid, String bssid) {
		WifiInfo info = new WifiInfo();
		info.setSSID(ssid);
		info.setBSSID(bssid);
		Intent it = new Intent(context(), ConnectWifiActivity.class).putExtra("WIFIINFO", info);
		return Robolectric.buildActivity(ConnectWifiActivity.class, it).setup().get();
	}

	/** Enters the password, taps connect and lets the device try it against the real key. */
	private static void connect(ConnectWifiActivity screen, String ssid, String bssid, String pwd, String realKey) throws Exception {
		type(screen, R.id.et_pw, pwd);
		click(screen, R.id.btnConnection);
		deviceJoinsWith(ssid, bssid, realKey);
		// Seven seconds of looper time let the screen's posted work observe the join. Without it
		// neither the success frame nor an error dialog ever appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
	}

	private static void waitForSuccessFrame(final ConnectWifiActivity screen) throws Exception {
		waitFor(() -> screen.findViewById(R.id.liSuccessFrame).getVisibility() == View.VISIBLE);
		// Once the join succeeds, the connect button is relabelled. Later steps click the same id
		// again to confirm, so its second meaning depends on this state.
		assertEquals("确定", ((Button) screen.findViewById(R.id.btnConnection)).getText().toString());
	}

	@Test
	public void joinedUnknownHotspotOffersSetupAsManager() throws Exception {
		loggedInUser("pw");
		String bssid = newBssid();
		ConnectWifiActivity screen = open("Home", bssid);
		connect(screen, "Home", bssid, "home-key", "home-key");

		waitForSuccessFrame(screen);
		assertEquals("home-key", UtilsMe.getCurrentWifiPwd(context()));
		// The second click on the same button now confirms rather than connects. It must start
		// WifiSettingActivity with FROM 0 and carry the typed password inside the WifiInfo extra.
		click(screen, R.id.btnConnection);
		Intent setting = shadowOf(screen).getNextStartedActivity();
		assertEquals(WifiSettingActivity.class.getName(), setting.getComponent().getClassName());
		assertEquals(0, setting.getIntExtra("FROM", -1));
		assertEquals("home-key", ((WifiInfo) setting.getSerializableExtra("WIFIINFO")).getPwd());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelAfterJoiningRegistersTheHotspotShared() throws Exception {
		JSONObject user = loggedInUser("pw");
		final String bssid = newBssid();
		final ConnectWifiActivity screen = open("Shop", bssid);
		connect(screen, "Shop", bssid, "shop-key", "shop-key");
		waitForSuccessFrame(screen);

		// Cancel is used instead of confirm. Afterwards the server's answer to ConnectByFree for
		// this BSSID is pinned at "-3", which is how the test observes the hotspot's registration.
		click(screen, R.id.btnCancel);
		waitFor(() -> screen.isFinishing());
		assertEquals("-3", api("ConnectByFree", "oauthToken", user.getString("oauthToken"), "BSSID", bssid, "wifiPWD", "").getString("status"));
	}

	@Test
	public void loggedOutUserLogsInFirstAndManagedHotspotCloses() throws Exception {
		JSONObject user = loggedInUser("pw");
		// Clearing both the login flag and the token before opening forces the screen to log in
		// again. The restored token must equal the one issued to the same user earlier.
		UtilsMe.setUserLoginState(context(), false);
		UtilsMe.setOuthToken(context(), "");
		String bssid = newBssid();
		// The hotspot already has a manager on the server. Connecting to it closes the screen
		// instead of showing the success frame.
		managedHotspot("Office", bssid, "office-key", "1", "00:00", "00:00", "");
		final ConnectWifiActivity screen = open("Office", bssid);
		connect(screen, "Office", bssid, "office-key", "office-key");

		waitFor(() -> screen.isFinishing());
		assertEquals(user.getString("oauthToken"), UtilsMe.getOuthToken(context()));
	}

	@Test
	public void emptyWrongPasswordAndWifiOffAreShown() throws Exception {
		loggedInUser("pw");
		String bssid = newBssid();
		ConnectWifiActivity screen = open("Home", bssid);
		// The field is still empty here, so the toast appears at once, with no join and no looper
		// advance.
		click(screen, R.id.btnConnection);
		assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());

		// The typed guess differs from realKey, so the join fails and the wrong-password dialog's
		// tvMessage is read.
		connect(screen, "Home", bssid, "guess", "home-key");
		assertEquals("密码错误,\n请重新输入密码.", text(ShadowDialog.getLatestDialog().findViewById(R.id.liFrame), R.id.tvMessage));

		type(screen, R.id.et_pw, "guess");
		click(screen, R.id.btnConnection);
		// Wi-Fi is switched off after the tap but before the looper advances. The delayed check
		// therefore reports Wi-Fi unavailable, not a wrong password.
		wifi().setWifiEnabled(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("Wi-Fi不可用!\n请打开Wi-Fi,以后重新连接", text(ShadowDialog.getLatestDialog().findViewById(R.id.liFrame), R.id.tvMessage));
	}
}
