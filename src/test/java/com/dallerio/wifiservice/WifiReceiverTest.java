/*
 * Tests the Wi-Fi broadcast handling while the user is on a server hotspot. connectedToServiceWifi
 * builds the full state the app keeps after a free connection: the server record, a configured
 * network, the stored current wifi and the end alarm. Moving to another access point must undo all
 * of it, while a broadcast that leaves the device on the same hotspot must keep it.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

public class WifiReceiverTest extends AppTestBase {
	/**
	 * Set by connectedToServiceWifi and read by the tests afterwards, so that method must run
	 * first in each test.
	 */
	private JSONObject manager;
	private String bssid;

	/** The user is on a connected server hotspot, as the app stored it, with the end alarm set. */
	private void connectedToServiceWifi() throws Exception {
		JSONObject user = loggedInUser("pw");
		bssid = newBssid();
		manager = managedHotspot("Cafe", bssid, "k", "0", "00:00", "00:00", "");
		api("ConnectByFree", "oauthToken", user.getString("oauthToken"), "BSSID", bssid, "wifiPWD", "k");
		WifiConfiguration conf = new WifiConfiguration();
		// WifiConfiguration holds the SSID of a named network in double quotes.
		conf.SSID = "\"Cafe\"";
		// Stores the id that addNetwork returned; the leaving test later expects this network to
		// be gone.
		UtilsMe.setCurrentWifiNetworkId(context(), wifi().addNetwork(conf));
		UtilsMe.setCurrentWifi(context(), bssid, "Cafe", "k", System.currentTimeMillis());
		Utils.scheduleAlarm(context(), System.currentTimeMillis() + 3600000);
		onWifi("Cafe", bssid);
	}

	private static AlarmManager alarms() {
		return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void leavingTheServiceWifiEndsTheConnection() throws Exception {
		connectedToServiceWifi();
		onWifi("Elsewhere", newBssid());
		// The reported network is switched before the broadcast, so the receiver sees a different
		// access point; the server-side disconnect is asynchronous and is polled.
		context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));

		waitFor(() -> connectedPhones(manager).equals("[]"));
		assertTrue(wifi().getConfiguredNetworks().isEmpty());
		assertEquals("", UtilsMe.getCurrentWifiBSSID(context()));
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());
	}

	@Test
	public void stayingOnTheServiceWifiKeepsIt() throws Exception {
		connectedToServiceWifi();
		context().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// Runs the queued broadcast on the main looper before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(bssid, UtilsMe.getCurrentWifiBSSID(context()));
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertTrue(connectedPhones(manager).contains(UtilsMe.getUserInfo(context(), 4)));
	}
}
