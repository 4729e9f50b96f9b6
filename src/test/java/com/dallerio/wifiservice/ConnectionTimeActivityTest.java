/*
 * Checks that the connection-time screen shows the hotspot name, uses the signal level as the
 * Wi-Fi icon's drawable level, and shows the time elapsed since the stored connect moment. It also
 * checks that the screen finishes when started without a WifiInfo extra.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dallerio.wifiservice.info.WifiInfo;

public class ConnectionTimeActivityTest extends AppTestBase {

	@Test
	public void showsNameSignalLevelAndConnectedTimeOrClosesWithoutHotspot() {
		// The connect moment is stored 90 minutes (90 × 60000 ms) in the past. The elapsed time
		// must read 01:30 plus whatever seconds have passed since.
		UtilsMe.setCurrentWifi(context(), "bssid", "Cafe", "", System.currentTimeMillis() - 90 * 60000);
		WifiInfo info = new WifiInfo();
		info.setSSID("Cafe");
		info.setLevel(3);
		Intent it = new Intent(context(), ConnectionTimeActivity.class).putExtra("WIFIINFO", info);
		ConnectionTimeActivity screen = Robolectric.buildActivity(ConnectionTimeActivity.class, it).setup().get();
		assertEquals("Cafe", text(screen, R.id.tvWifiName));
		assertEquals(3, ((ImageView) screen.findViewById(R.id.ivWifi)).getDrawable().getLevel());
		assertTrue(text(screen, R.id.tvConnectionTime).matches("01:30:\\d\\d"));

		// No intent and no extra here: with nothing to show, the screen must finish during setup.
		assertTrue(Robolectric.buildActivity(ConnectionTimeActivity.class).setup().get().isFinishing());
	}
}
