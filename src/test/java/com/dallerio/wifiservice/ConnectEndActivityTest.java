/*
 * Checks what happens when the paid-time alarm fires. The test schedules the alarm through
 * Utils.scheduleAlarm, takes the intent saved in its PendingIntent and starts ConnectEndActivity
 * with that intent. On the paid network the screen stays open, ends the service, removes the
 * configured network and cancels the alarm, and confirm leads to SplashActivity. On any other
 * network it closes at once and leaves the service state alone.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConnectEndActivityTest extends AppTestBase {

	/** The activity the paid time's alarm starts, from the alarm's own intent. */
	private static ConnectEndActivity alarmGoesOff() {
		Utils.scheduleAlarm(context(), System.currentTimeMillis() + 1000);
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		Intent it = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		// Resolving the saved intent proves the alarm targets ConnectEndActivity before the test
		// builds that activity by hand.
		assertEquals(ConnectEndActivity.class.getName(),
				context().getPackageManager().resolveActivity(it, 0).activityInfo.name);
		return Robolectric.buildActivity(ConnectEndActivity.class, it).setup().get();
	}

	@Test
	public void onTheServiceWifiItDropsItAndShowsTheEnd() {
		WifiConfiguration conf = new WifiConfiguration();
		// The configured SSID is stored in quotes, as WifiConfiguration keeps it. The id from
		// addNetwork is saved as the current network, which the test later expects to be gone.
		conf.SSID = "\"PaidNet\"";
		UtilsMe.setCurrentWifiNetworkId(context(), wifi().addNetwork(conf));
		UtilsMe.setCurrentWifi(context(), "aa:bb", "PaidNet", "k", System.currentTimeMillis());
		onWifi("PaidNet", "aa:bb");

		ConnectEndActivity end = alarmGoesOff();

		assertFalse(end.isFinishing());
		assertEquals("时长结果", text(end, R.id.tvTitle));
		assertFalse(UtilsMe.isWifiService(context()));
		assertTrue(wifi().getConfiguredNetworks().isEmpty());
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		click(end, R.id.btnConfirm);
		Intent next = shadowOf(end).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void offTheServiceWifiItJustCloses() {
		UtilsMe.setCurrentWifi(context(), "aa:bb", "PaidNet", "k", System.currentTimeMillis());
		// The stored hotspot is PaidNet but the device reports OtherNet, so nothing is ended and
		// isWifiService stays true.
		onWifi("OtherNet", "cc:dd");
		assertTrue(alarmGoesOff().isFinishing());
		assertTrue(UtilsMe.isWifiService(context()));
	}
}
