/*
 * Checks the personal-centre screen in two ways. Each menu row must open its own screen. Logging
 * out, once confirmed in a dialog, must empty the push id held by the server, the stored token,
 * the user info and the current-network state, and then open login.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WodeMainActivityTest extends AppTestBase {

	@Test
	public void menuRowsOpenTheirScreens() throws Exception {
		WodeMainActivity wode = Robolectric.buildActivity(WodeMainActivity.class).setup().get();
		int[] rows = { R.id.liPersonInfo, R.id.liWodeNews, R.id.liAccountInfo, R.id.liApManage, R.id.liAboutUs };
		Class<?>[] screens = { WPersonInfoActivity.class, WMyNewsActivity.class, WAccountInfoActivity.class,
				WAPManagementActivity.class, WAboutUsActivity.class };
		// rows and screens are parallel arrays, so each index pairs a row with the screen it must
		// open. The check runs right after each click, before the next row is tapped.
		for (int i = 0; i < rows.length; i++) {
			click(wode, rows[i]);
			assertEquals(screens[i].getName(), startedClass(wode));
		}
	}

	@Test
	public void logoutClearsPushIdUserAndWifiThenOpensLogin() throws Exception {
		final JSONObject user = loggedInUser("pw");
		api("SetPushClientID", "oauthToken", user.getString("oauthToken"), "clientID", "cid-9");
		UtilsMe.setCurrentWifi(context(), "aa:bb", "Cafe", "pw", System.currentTimeMillis());
		WodeMainActivity wode = Robolectric.buildActivity(WodeMainActivity.class).setup().get();

		click(wode, R.id.btnLogOut);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Logout only happens through the dialog's positive button, so the clearing below is
		// checked after that press.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(LoginActivity.class.getName(), startedClass(wode));
		// The push id cid-9 that was sent earlier must now be empty on the server, not merely
		// forgotten on the phone.
		assertEquals("", server.clientId(user.getString("phone")));
		assertEquals("", UtilsMe.getOuthToken(context()));
		assertEquals("", UtilsMe.getUserInfo(context(), 4));
		assertFalse(UtilsMe.isWifiService(context()));
	}
}
