/*
 * Base for the Robolectric tests. It runs one WifiApiServer, offers helpers that call it directly
 * to set up accounts, balances and hotspots, and fakes the device's Wi-Fi through Robolectric
 * shadows. App background work runs on real threads, so tests drive the main looper with waitFor
 * and its variants until a toast, a started activity or another condition appears. newPhone and
 * newBssid share one counter, so each call gives fresh identifiers and tests do not collide on the
 * shared server.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import wifiapi.WifiApiServer;

/**
 * Starts the WifiApi replacement once per sandbox and points the app at it (the system property
 * that GlobalConst reads) before any app class loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Shared by every test in the sandbox. Server state persists between tests, which is why the
	 * helpers always create fresh accounts and BSSIDs.
	 */
	protected static final WifiApiServer server = startServer();
	private static int phoneCount = 0;

	private static WifiApiServer startServer() {
		try {
			// Both the general and the pay server properties point at the same server, so payment
			// calls reach it too. A start failure aborts class initialization, so every test in
			// the class errors.
			WifiApiServer s = WifiApiServer.start(0);
			System.setProperty("wifiservice.server", s.url());
			System.setProperty("wifiservice.server.pay", s.url());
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
		// Gives up after 20 seconds. Each round first idles the main looper so queued callbacks
		// such as onPostExecute run, then checks the condition, then sleeps 20 ms.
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
				// Matches any toast shown so far with exactly this text, not only the latest one.
				return ShadowToast.showedToast(text);
			}
		});
	}

	protected static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the intent it returns, so the intent is kept in
				// the array. A later call would see the following start instead.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	protected static String newPhone() {
		// Gives "138" plus eight digits. For example, with phoneCount becoming 5 and nanoTime %
		// 1000 equal to 437, 437*10000 + 5 = 4370005, which pads to "13804370005".
		return String.format("138%08d", ++phoneCount + (int) (System.nanoTime() % 1000) * 10000);
	}

	/** Calls the replacement directly, e.g. api("PhoneLogin", "phone", p, "userPWD", pw). */
	protected static JSONObject api(String name, String... keyValues) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		// keyValues must alternate key and value. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
		for (int i = 0; i < keyValues.length; i += 2) form.put(keyValues[i], keyValues[i + 1]);
		return new JSONObject(server.call(name, form));
	}

	/** Registers a new account on the replacement, with the texted code, and returns its user fields. */
	protected static JSONObject registerUser(String phone, String pwd) throws Exception {
		api("GetPhoneCode", "phone", phone);
		// Every non-digit is stripped from the last text sent to that phone, so this works only
		// when the code is the only digits in the message. For example "code: 4821" gives "4821".
		String code = server.lastText(phone).replaceAll("\\D", "");
		return api("PhoneRegister", "phone", phone, "userPWD", pwd, "confirmCode", code);
	}

	/** Registers a user and stores it in the app as a login would. */
	protected static JSONObject loggedInUser(String pwd) throws Exception {
		JSONObject user = registerUser(newPhone(), pwd);
		// Stores the registration reply with the password the way a login would, so the app treats
		// this user as signed in.
		UtilsMe.setUserInfoFromJson(context(), user, pwd);
		return user;
	}

	/** Puts money on the user's account as a paid recharge would (trade number, provider's notice). */
	protected static void fund(JSONObject user, double amount) throws Exception {
		// The recharge takes two calls: a trade number requested with zhifuType "0", then the
		// payment notice for that number with total_fee as the amount. For example, 5.0 sends
		// "5.0".
		String trade = api("GetTradeNum", "oauthToken", user.getString("oauthToken"), "zhifuType", "0").getString("tradeNum");
		api("PayNotify", "out_trade_no", trade, "total_fee", String.valueOf(amount));
	}

	protected static String newBssid() {
		// Three hex octets follow 02:00:00: phoneCount mod 256, nanoTime mod 256, and phoneCount /
		// 256 mod 256. For example, phoneCount 3 gives "02:00:00:03:xx:00".
		return String.format("02:00:00:%02x:%02x:%02x", ++phoneCount % 256, (int) (System.nanoTime() % 256), phoneCount / 256 % 256);
	}

	/** Row i of the activity's gv_List, as its adapter draws it. */
	protected static View row(Activity activity, int i) {
		GridView gv = (GridView) activity.findViewById(R.id.gv_List);
		// Asks the adapter for a fresh row with no view to reuse, so the row is built whether or
		// not the grid has laid it out.
		return gv.getAdapter().getView(i, null, gv);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static WifiManager wifi() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	protected static ScanResult ap(String ssid, String bssid, boolean open) {
		// Open networks get only "[ESS]" as capabilities, secured ones a WPA2-PSK entry. Every
		// hotspot has level -50 and frequency 2412.
		return ShadowScanResult.newInstance(ssid, bssid, open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", -50, 2412);
	}

	/** The device's scan finds these hotspots and says so. */
	protected static void scanFinds(ScanResult... aps) {
		shadowOf(wifi()).setScanResults(Arrays.asList(aps));
		// The broadcast is what tells receivers to read the new results; setting the results alone
		// signals nothing.
		context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** The device is on this hotspot, as it reports it (quoted SSID, MAC, connected network). */
	protected static void onWifi(String ssid, String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		// Both the connection info and the connectivity state are set, so code checking either one
		// sees the device on this Wi-Fi. The device MAC is always 02:11:22:33:44:55.
		shadowOf(wifi()).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** As the device would: once the app enables a network, joins it if its key is the real one. */
	protected static void deviceJoinsWith(String ssid, String bssid, String realPwd) throws Exception {
		waitFor(() -> shadowOf(wifi()).getLastEnabledNetwork() != null);
		WifiConfiguration conf = shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first);
		// An open network (no preSharedKey) joins, and so does a key equal to the quoted password,
		// e.g. "\"abc\"" for abc. A wrong key leaves the device where it was.
		if (conf.preSharedKey == null || conf.preSharedKey.equals("\"" + realPwd + "\"")) onWifi(ssid, bssid);
	}

	/** A manager with a hotspot set up on the replacement; returns the manager's user fields. */
	protected static JSONObject managedHotspot(String ssid, String bssid, String pwd, String price, String start, String end, String free)
			throws Exception {
		// Each call registers a fresh manager with password pw, then registers the hotspot for
		// that manager with isManager 1 and an empty MAC. Price, times and the comma-joined free
		// list pass through as given.
		JSONObject manager = registerUser(newPhone(), "pw");
		api("WifiRegister", "oauthToken", manager.getString("oauthToken"), "SSID", ssid, "BSSID", bssid, "wifiPWD", pwd, "price", price,
				"startTime", start, "endTime", end, "MAC", "", "isManager", "1", "freePhoneList", free);
		return manager;
	}

	/** The user's balance as the replacement keeps it. */
	protected static double serverMoney(JSONObject user) throws Exception {
		return api("GetUserMoneyInfo", "oauthToken", user.getString("oauthToken")).getDouble("money");
	}

	/** The phones connected now to the manager's first hotspot, as a JSON array text. */
	protected static String connectedPhones(JSONObject manager) throws Exception {
		// Reads index 0 of wifiList, so the manager must have at least one hotspot; managedHotspot
		// gives its manager exactly one.
		return api("GetWifiAndConnectedPhoneList", "oauthToken", manager.getString("oauthToken")).getJSONArray("wifiList")
				.getJSONObject(0).getJSONArray("phoneList").toString();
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
		// Collects views whose text contains the given text and clicks only the first Button among
		// them; a plain TextView with that text is skipped.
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
		// Waits for the next started activity, consumes it and returns its class name.
		return waitForStarted(activity).getComponent().getClassName();
	}
}
