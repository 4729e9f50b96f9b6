/*
 * Drives the hotspot settings screen under Robolectric from both of its entry routes and then
 * reads the server's records back through api calls to check what was saved. The first route opens
 * the screen after joining a network, with FROM 0 and a WifiInfo extra. The second opens it from
 * hotspot management, with FROM 1 and only a BSSID. Every test logs a user in before building the
 * screen, because the saves and look-ups are then checked against that user's token.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dallerio.wifiservice.info.WifiInfo;

public class WifiSettingActivityTest extends AppTestBase {

	/**
	 * Route used after joining a network: the WifiInfo carries the SSID, BSSID and password, and
	 * FROM 0 selects this route. setup() runs the activity through create, start and resume, so
	 * its views can be read and clicked at once.
	 */
	private static WifiSettingActivity fromConnect(String ssid, String bssid, String pwd) {
		WifiInfo info = new WifiInfo();
		info.setSSID(ssid);
		info.setBSSID(bssid);
		info.setPwd(pwd);
		Intent it = new Intent(context(), WifiSettingActivity.class).putExtra("WIFIINFO", info).putExtra("FROM", 0);
		return Robolectric.buildActivity(WifiSettingActivity.class, it).setup().get();
	}

	/**
	 * Route used from management: only the BSSID travels in the intent, so the screen has to fetch
	 * everything else itself, which is why the management test polls before reading fields.
	 */
	private static WifiSettingActivity fromManagement(String bssid) {
		Intent it = new Intent(context(), WifiSettingActivity.class).putExtra("FROM", 1).putExtra("BSSID", bssid);
		return Robolectric.buildActivity(WifiSettingActivity.class, it).setup().get();
	}

	/**
	 * Clicking the time field opens a TimePickerDialog. The newest dialog is taken, its time is
	 * set and OK is pressed, so the value reaches the screen the same way a real pick would.
	 */
	private static void pickTime(Activity screen, int id, int hour, int minute) {
		click(screen, id);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void setupAfterConnectingRegistersTheUserAsManager() throws Exception {
		JSONObject user = loggedInUser("pw");
		final String bssid = newBssid();
		final WifiSettingActivity screen = fromConnect("Home", bssid, "home-key");
		assertEquals("Home", text(screen, R.id.tvWifiName));
		type(screen, R.id.etMoney, "3");
		pickTime(screen, R.id.tvStartTime, 8, 0);
		pickTime(screen, R.id.tvEndTime, 22, 30);
		click(screen, R.id.tvFreeUser);
		// Tapping the free-user row must start AddFreeUserActivity for a result. receiveResult
		// hands back one phone number, and the row then shows that count as 1人.
		Intent freeUsers = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(AddFreeUserActivity.class.getName(), freeUsers.getComponent().getClassName());
		shadowOf(screen).receiveResult(freeUsers, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("FREEUSER", new ArrayList<String>(Arrays.asList("13900000001"))));
		assertEquals("1人", text(screen, R.id.tvFreeUser));

		// After confirming, the test waits for the success toast and then reads the hotspot back.
		// The password comes from the WifiInfo, the times round-trip as 08:00 and 22:30 through
		// Utils.getHMStringFromLong, and a fresh login reports userType 1 because registering as
		// manager sets it.
		click(screen, R.id.btnConfirm);
		waitForToast("设置成功！");
		assertTrue(screen.isFinishing());
		JSONObject set = api("GetWifiInfoByManager", "oauthToken", user.getString("oauthToken"), "BSSID", bssid);
		assertEquals("home-key", set.getString("wifiPWD"));
		assertEquals(3.0, set.getDouble("price"), 0);
		assertEquals("08:00", Utils.getHMStringFromLong(set.getLong("startTime")));
		assertEquals("22:30", Utils.getHMStringFromLong(set.getLong("endTime")));
		assertEquals("13900000001", set.getString("freePhoneList"));
		assertEquals("1", api("PhoneLogin", "phone", user.getString("phone"), "userPWD", "pw").getString("userType"));
	}

	@Test
	public void fromManagementTheSettingsAreLoadedAndSavedAgain() throws Exception {
		JSONObject manager = managedHotspot("Cafe", newBssid(), "k", "1.5", "09:00", "18:00", "13900000002,13900000003");
		UtilsMe.setUserInfoFromJson(context(), manager, "pw");
		// The BSSID is read back from the manager's own hotspot list, because the one passed to
		// managedHotspot was never kept in a variable.
		String bssid = api("GetWifiAndConnectedPhoneList", "oauthToken", manager.getString("oauthToken"))
				.getJSONArray("wifiList").getJSONObject(0).getString("BSSID");
		final WifiSettingActivity screen = fromManagement(bssid);
		// Loading on this route is asynchronous, so the test waits until the name is shown before
		// checking the rest. The 2人 counts the two phones in the free list.
		waitFor(() -> text(screen, R.id.tvWifiName).equals("Cafe"));
		assertEquals("1.5", text(screen, R.id.etMoney));
		assertEquals("09:00", text(screen, R.id.tvStartTime));
		assertEquals("18:00", text(screen, R.id.tvEndTime));
		assertEquals("2人", text(screen, R.id.tvFreeUser));

		type(screen, R.id.etMoney, "4");
		click(screen, R.id.btnConfirm);
		waitForToast("设置成功！");
		assertEquals(4.0, api("GetWifiInfoByManager", "oauthToken", manager.getString("oauthToken"), "BSSID", bssid).getDouble("price"), 0);
	}

	@Test
	public void priceIsCheckedAndAnotherManagersHotspotIsRefused() throws Exception {
		loggedInUser("pw");
		String bssid = newBssid();
		// The hotspot is first given to another manager, so this user's later save is refused by
		// WifiRegister, which answers -1 when the hotspot already has a different manager.
		managedHotspot("Taken", bssid, "k", "1", "00:00", "00:00", "");
		WifiSettingActivity screen = fromConnect("Taken", bssid, "k");
		click(screen, R.id.btnConfirm);
		// An empty price and a non-numeric price are both rejected on the click itself, so the
		// toast can be read at once. Only the valid 2 reaches the server, and its answer arrives
		// later, hence waitForToast.
		assertEquals("请输入价格。", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.etMoney, "abc");
		click(screen, R.id.btnConfirm);
		assertEquals("价格不正确。", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.etMoney, "2");
		click(screen, R.id.btnConfirm);
		waitForToast("设置失败。");

		// On the management route, GetWifiInfoByManager fails for a hotspot this user does not
		// manage, so the screen shows the failure toast and closes itself.
		WifiSettingActivity notMine = fromManagement(bssid);
		waitForToast("获取AP信息失败。");
		assertTrue(notMine.isFinishing());
	}
}
