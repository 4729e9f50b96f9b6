/*
 * Tests the logged-in hotspot tab, built as MainTabActivity's child. The server's paid hotspots,
 * and hotspots free to the user's phone, are merged ahead of scan results, the joined one is
 * marked, and the news badge shows the stored count. Tapping a row opens a dialog, and
 * tapAndChoose presses one option and drains the looper. Joining an open hotspot either registers
 * it as shared or records the connection for its manager. A free hotspot connects with the
 * server's password at no cost, and the service window is enforced. For the current hotspot, li1
 * shows time and fee and li0 disconnects.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchWifiMainActivityTest extends AppTestBase {

	/** The 热点 tab, built as MainTabActivity's child (Robolectric does not start tab children). */
	private static SearchWifiMainActivity openTab() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		ActivityController<SearchWifiMainActivity> tab = Robolectric.buildActivity(SearchWifiMainActivity.class);
		// The parent must be set after building but before setup, so that creation already sees
		// the tab host as its parent.
		shadowOf(tab.get()).setParent(tabs);
		return tab.setup().get();
	}

	private static void tapAndChoose(SearchWifiMainActivity tab, int row, int choice) {
		row(tab, row).findViewById(R.id.liWifi).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		// Idling runs the work the chosen option posted, so the next assertion sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nearbyListMergesServerHotspotsMarksConnectedAndShowsBadge() throws Exception {
		JSONObject user = loggedInUser("pw");
		String paid = newBssid(), free = newBssid(), other = newBssid();
		managedHotspot("PaidNet", paid, "k1", "2", "00:00", "00:00", "");
		// The last argument lists this user's phone, so FreeForMe is free to them despite price
		// "5", hence the green_free icon.
		managedHotspot("FreeForMe", free, "k2", "5", "00:00", "00:00", user.getString("phone"));
		UtilsMe.setNewsCount(context(), 3);
		// The device is already on FreeForMe, so only its row shows tvConnection visibly; other
		// rows keep it INVISIBLE.
		onWifi("FreeForMe", free);

		final SearchWifiMainActivity tab = openTab();
		// The badge shows the stored count of 3 before any scan.
		assertEquals("3", text(tab.findViewById(R.id.reNews), R.id.tvNews));
		scanFinds(ap("Other", other, true), ap("PaidNet", paid, false), ap("FreeForMe", free, false));
		waitFor(() -> text(row(tab, 0), R.id.tvName).equals("PaidNet"));

		assertEquals("FreeForMe", text(row(tab, 1), R.id.tvName));
		assertEquals("Other", text(row(tab, 2), R.id.tvName));
		assertEquals(R.drawable.icon_circle_green, SearchWifiActivityTest.stateIcon(row(tab, 0)));
		assertEquals(R.drawable.icon_circle_green_free, SearchWifiActivityTest.stateIcon(row(tab, 1)));
		assertEquals(View.VISIBLE, row(tab, 1).findViewById(R.id.tvConnection).getVisibility());
		assertEquals(View.INVISIBLE, row(tab, 0).findViewById(R.id.tvConnection).getVisibility());

		click(tab, R.id.ivRefresh);
		// Refresh reopens the wait dialog for a new scan; tapping the badge opens the messages
		// screen.
		assertTrue(tab.waitDlg.isShowing());
		click(tab, R.id.reNews);
		assertEquals(WMyNewsActivity.class.getName(), startedClass(tab));
	}

	@Test
	public void openHotspotIsJoinedThenRegisteredShared() throws Exception {
		loggedInUser("pw");
		final String open = newBssid();
		SearchWifiMainActivity tab = openTab();
		scanFinds(ap("OpenCafe", open, true));
		waitFor(() -> !tab.waitDlg.isShowing());

		tapAndChoose(tab, 0, R.id.li0);
		// A null key joins the open network.
		deviceJoinsWith("OpenCafe", open, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

		assertTrue(ShadowToast.showedToast("OpenCafe 连接成功！"));
		assertEquals(open, UtilsMe.getCurrentWifiBSSID(context()));
		// After joining, the hotspot becomes known to the server: GetNearWifiListWithoutLogin for
		// its BSSID returns exactly one entry.
		waitFor(() -> api("GetNearWifiListWithoutLogin", "BSSIDList", open).getJSONArray("wifiList").length() == 1);
	}

	@Test
	public void openServerHotspotIsJoinedThenRecordedForItsManager() throws Exception {
		final JSONObject user = loggedInUser("pw");
		String bssid = newBssid();
		// An empty key and price "0" make an open hotspot with a manager. The returned object is
		// used to read the manager's list of connected phones.
		final JSONObject manager = managedHotspot("OpenShop", bssid, "", "0", "00:00", "00:00", "");
		final SearchWifiMainActivity tab = openTab();
		scanFinds(ap("OpenShop", bssid, true));
		waitFor(() -> SearchWifiActivityTest.stateIcon(row(tab, 0)) != 0);

		tapAndChoose(tab, 0, R.id.li0);
		deviceJoinsWith("OpenShop", bssid, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

		assertTrue(ShadowToast.showedToast("OpenShop 连接成功！"));
		// connectedPhones returns a JSON array string that must hold exactly this user's phone.
		waitFor(() -> connectedPhones(manager).equals("[\"" + user.getString("phone") + "\"]"));
	}

	@Test
	public void freeServerHotspotConnectsWithTheServersPassword() throws Exception {
		JSONObject user = loggedInUser("pw");
		String bssid = newBssid();
		JSONObject manager = managedHotspot("FreeNet", bssid, "real-key", "5", "00:00", "00:00", user.getString("phone"));
		final SearchWifiMainActivity tab = openTab();
		scanFinds(ap("FreeNet", bssid, false));
		waitFor(() -> SearchWifiActivityTest.stateIcon(row(tab, 0)) == R.drawable.icon_circle_green_free);

		tapAndChoose(tab, 0, R.id.li0);
		// The device only accepts "real-key", which the user never typed, so a success shows the
		// app used the server's password.
		deviceJoinsWith("FreeNet", bssid, "real-key");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

		assertTrue(ShadowToast.showedToast("FreeNet 连接成功！"));
		assertEquals("real-key", UtilsMe.getCurrentWifiPwd(context()));
		assertEquals("[\"" + user.getString("phone") + "\"]", connectedPhones(manager));
		// The balance stays at 0, matching the free connection.
		assertEquals(0.0, serverMoney(user), 0);
	}

	@Test
	public void freeServerHotspotOutsideItsServiceWindowToasts() throws Exception {
		JSONObject user = loggedInUser("pw");
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String bssid = newBssid();
		// The window runs from two to three hours after the current hour, so now is never inside
		// it. For example, at hour 22 it becomes 00:00 to 01:00.
		managedHotspot("NightNet", bssid, "k", "0", String.format("%02d:00", (h + 2) % 24), String.format("%02d:00", (h + 3) % 24), "");
		final SearchWifiMainActivity tab = openTab();
		scanFinds(ap("NightNet", bssid, false));
		waitFor(() -> SearchWifiActivityTest.stateIcon(row(tab, 0)) != 0);

		tapAndChoose(tab, 0, R.id.li0);
		waitForToast("当前服务器的时间不在WiFi的服务时间。");
		// The refused connection leaves the service flag unset.
		assertFalse(UtilsMe.isWifiService(context()));
	}

	@Test
	public void connectedServerHotspotShowsTimeAndFeeThenDisconnects() throws Exception {
		JSONObject user = loggedInUser("pw");
		final String bssid = newBssid();
		JSONObject manager = managedHotspot("PaidNet", bssid, "k", "2", "00:00", "00:00", "");
		// ConnectByFree plus a current Wi-Fi stored 90 minutes ago set up an ongoing connection to
		// this paid hotspot.
		api("ConnectByFree", "oauthToken", user.getString("oauthToken"), "BSSID", bssid, "wifiPWD", "k");
		UtilsMe.setCurrentWifi(context(), bssid, "PaidNet", "k", System.currentTimeMillis() - 90 * 60 * 1000);
		onWifi("PaidNet", bssid);
		final SearchWifiMainActivity tab = openTab();
		scanFinds(ap("PaidNet", bssid, false));
		waitFor(() -> SearchWifiActivityTest.stateIcon(row(tab, 0)) != 0);

		tapAndChoose(tab, 0, R.id.li1);
		Dialog time = ShadowDialog.getLatestDialog();
		// Only seconds have passed since the stored time, so the dialog reads 01:30:0 followed by
		// one digit.
		assertTrue(text(time.findViewById(R.id.liFrame), R.id.tvConnectionTime).matches("01:30:0\\d"));
		// The expected fee of 3 matches the price "2" times 1.5 hours.
		assertEquals("共消费3元", text(time.findViewById(R.id.liFrame), R.id.tvConsumeFee));

		// Choosing li0 on the connected row now disconnects: the service flag clears and the
		// manager's connected list becomes empty.
		tapAndChoose(tab, 0, R.id.li0);
		waitFor(() -> !UtilsMe.isWifiService(context()));
		assertEquals("[]", connectedPhones(manager));
	}
}
