/*
 * Checks WAPManagementActivity's grid of hotspots that the logged-in user manages. A guest
 * connected to one hotspot is listed under that row once its name is tapped, a hotspot with nobody
 * on it shows a placeholder entry, and the settings icon opens WifiSettingActivity for the row's
 * BSSID. With no managed hotspot the empty text appears instead.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WAPManagementActivityTest extends AppTestBase {

	/**
	 * Appends the text of every child of the row's R.id.liPhone container with a semicolon after
	 * each, so a single entry A gives A;.
	 */
	private static String phonesShown(View row) {
		LinearLayout phones = (LinearLayout) row.findViewById(R.id.liPhone);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < phones.getChildCount(); i++) sb.append(((TextView) phones.getChildAt(i)).getText()).append(';');
		return sb.toString();
	}

	@Test
	public void managedHotspotsShowTheirConnectedPhonesAndOpenTheirSetting() throws Exception {
		String busy = newBssid(), idle = newBssid();
		JSONObject manager = managedHotspot("Busy", busy, "k", "0", "00:00", "00:00", "");
		// A second hotspot, registered with the manager's token, that no one connects to.
		api("WifiRegister", "oauthToken", manager.getString("oauthToken"), "SSID", "Idle", "BSSID", idle, "wifiPWD", "k",
				"price", "1", "startTime", "00:00", "endTime", "00:00", "MAC", "", "isManager", "1", "freePhoneList", "");
		JSONObject guest = registerUser(newPhone(), "pw");
		api("ConnectByFree", "oauthToken", guest.getString("oauthToken"), "BSSID", busy, "wifiPWD", "k");
		// Stores the manager as the local user, so the screen loads that account's hotspots.
		UtilsMe.setUserInfoFromJson(context(), manager, "pw");

		final WAPManagementActivity screen = Robolectric.buildActivity(WAPManagementActivity.class).setup().get();
		// Polls until the grid has an adapter, since the list arrives asynchronously.
		waitFor(() -> ((GridView) screen.findViewById(R.id.gv_List)).getAdapter() != null);
		assertEquals(View.GONE, screen.findViewById(R.id.tvNoResult).getVisibility());
		assertEquals("Busy", text(row(screen, 0), R.id.tvName));
		assertEquals(View.GONE, row(screen, 0).findViewById(R.id.liPhoneFrame).getVisibility());

		// Tapping both names expands both rows; before this, the phone frame of row 0 was hidden.
		row(screen, 0).findViewById(R.id.liName).performClick();
		row(screen, 1).findViewById(R.id.liName).performClick();
		assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.liPhoneFrame).getVisibility());
		assertEquals(guest.getString("phone") + ";", phonesShown(row(screen, 0)));
		assertEquals("用户不在;", phonesShown(row(screen, 1)));

		row(screen, 1).findViewById(R.id.ivSetting).performClick();
		Intent setting = shadowOf(screen).getNextStartedActivity();
		assertEquals(WifiSettingActivity.class.getName(), setting.getComponent().getClassName());
		// FROM 1 and the row's BSSID are what the setting screen receives from this entry point.
		assertEquals(1, setting.getIntExtra("FROM", -1));
		assertEquals(idle, setting.getStringExtra("BSSID"));
	}

	@Test
	public void noManagedHotspotShowsTheEmptyText() throws Exception {
		loggedInUser("pw");
		final WAPManagementActivity screen = Robolectric.buildActivity(WAPManagementActivity.class).setup().get();
		waitFor(() -> screen.findViewById(R.id.tvNoResult).getVisibility() == View.VISIBLE);
	}
}
