/*
 * Tests the paid connection request screen, opened for one hotspot taken from the server's nearby
 * list. A request names a number of hours. Local checks reject empty, zero and sub-0.1 values, a
 * short balance leads to NoMoneyActivity, and the server refuses hours outside the hotspot's
 * service window. A successful request charges the user, credits the manager, joins once the
 * device connects, and sets an alarm for the end of the paid time.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import com.dallerio.wifiservice.info.WifiInfo;

public class WifiConnectionRequestActivityTest extends AppTestBase {

	/** The screen as the 热点 tab opens it, with the hotspot as the server lists it to this user. */
	private static WifiConnectionRequestActivity open(JSONObject user, String bssid) throws Exception {
		// Builds the WIFIINFO extra from the server's own record for this user, so the screen gets
		// the fields the logged-in list returns.
		JSONObject near = api("GetNearWifiListWithinLogin", "oauthToken", user.getString("oauthToken"), "BSSIDList", bssid);
		Intent it = new Intent(context(), WifiConnectionRequestActivity.class)
				.putExtra("WIFIINFO", new WifiInfo(near.getJSONArray("wifiList").getJSONObject(0)));
		return Robolectric.buildActivity(WifiConnectionRequestActivity.class, it).setup().get();
	}

	@Test
	public void paidHoursAreChargedJoinedAndTheEndAlarmSet() throws Exception {
		JSONObject user = loggedInUser("pw");
		fund(user, 10);
		String bssid = newBssid();
		JSONObject manager = managedHotspot("PaidNet", bssid, "paid-key", "2", "00:00", "00:00", "");
		WifiConnectionRequestActivity screen = open(user, bssid);
		assertEquals("2.0", text(screen, R.id.tvPrice));
		// A start and end of 00:00 is shown as an end of 24:00, a whole-day window.
		assertEquals("24:00", text(screen, R.id.tvEndTime));

		type(screen, R.id.etTime, "2");
		click(screen, R.id.btnConfirm);
		waitForToast("连接申请成功.");
		long before = System.currentTimeMillis();
		// Simulates the device joining the network after the request; the seven-second idle gives
		// the screen time to notice and finish.
		deviceJoinsWith("PaidNet", bssid, "paid-key");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

		assertTrue(ShadowToast.showedToast("PaidNet 连接成功！"));
		assertTrue(screen.isFinishing());
		assertEquals(bssid, UtilsMe.getCurrentWifiBSSID(context()));
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Two hours of 3600000 ms from the moment of joining, allowing a minute either way because
		// before is taken after the request.
		assertEquals(before + 2 * 3600000, alarm.getTriggerAtMs(), 60000);
		// 2 hours at price 2 costs 4: the user goes from 10 to 6 and the manager ends at 4.
		assertEquals(6.0, serverMoney(user), 0.001);
		assertEquals(4.0, serverMoney(manager), 0.001);
	}

	@Test
	public void hoursAreChecked() throws Exception {
		JSONObject user = loggedInUser("pw");
		String bssid = newBssid();
		managedHotspot("PaidNet", bssid, "k", "2", "00:00", "00:00", "");
		WifiConnectionRequestActivity screen = open(user, bssid);
		String[][] cases = { { "", "请输入申请的时间." }, { "0", "申请时间不可能为0小时." }, { "0.05", "申请时间不可能为0.1小时一下." } };
		for (String[] c : cases) {
			type(screen, R.id.etTime, c[0]);
			click(screen, R.id.btnConfirm);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void shortBalanceOpensNoMoney() throws Exception {
		JSONObject user = loggedInUser("pw");
		// 1 is less than one hour at price 2, so the screen turns the request away and the server
		// balance stays at 1.
		fund(user, 1);
		String bssid = newBssid();
		managedHotspot("PaidNet", bssid, "k", "2", "00:00", "00:00", "");
		WifiConnectionRequestActivity screen = open(user, bssid);
		type(screen, R.id.etTime, "1");
		click(screen, R.id.btnConfirm);

		assertEquals(NoMoneyActivity.class.getName(), startedClass(screen));
		assertTrue(screen.isFinishing());
		assertEquals(1.0, serverMoney(user), 0.001);
	}

	@Test
	public void hoursOutsideTheServiceWindowAreRefused() throws Exception {
		JSONObject user = loggedInUser("pw");
		fund(user, 10);
		// The window starts two hours from now and ends an hour after that, so it never includes
		// the current hour; % 24 wraps past midnight, e.g. h 23 gives 01:00 to 02:00.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String bssid = newBssid();
		managedHotspot("NightNet", bssid, "k", "1", String.format("%02d:00", (h + 2) % 24), String.format("%02d:00", (h + 3) % 24), "");
		WifiConnectionRequestActivity screen = open(user, bssid);
		type(screen, R.id.etTime, "1");
		click(screen, R.id.btnConfirm);

		waitForToast("时间设置错误。请检查AP服务时间。");
		assertEquals(10.0, serverMoney(user), 0.001);
	}
}
