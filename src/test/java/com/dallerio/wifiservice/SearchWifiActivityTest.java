/*
 * Covers the guest Wi-Fi list. After a scan, hotspots known to the server move ahead of the rest
 * and carry a state icon: green for a managed paid one, green_free for a shared one. Unknown
 * hotspots show no icon. Choosing the first option on a guest row leads to login. It also checks
 * that levelComparator sorts the strongest signal first, and that an empty scan toasts while the
 * two tabs open login or rescan.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.dallerio.wifiservice.info.WifiInfo;

public class SearchWifiActivityTest extends AppTestBase {

	static int stateIcon(View row) {
		ImageView iv = (ImageView) row.findViewById(R.id.ivState);
		// Returns the icon's source resource id when visible and 0 when hidden. Tests use 0 to
		// mean the row has no server state.
		return iv.getVisibility() == View.VISIBLE ? shadowOf(iv.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void serverHotspotsComeFirstMarkedFreeOrPaidAndConnectLeadsToLogin() throws Exception {
		String paid = newBssid(), shared = newBssid(), other = newBssid();
		managedHotspot("PaidNet", paid, "k", "2", "00:00", "00:00", "");
		JSONObject sharer = registerUser(newPhone(), "pw");
		// SharedNet is registered by another user with price "0" and isManager "0"; that is the
		// case shown with green_free.
		api("WifiRegister", "oauthToken", sharer.getString("oauthToken"), "SSID", "SharedNet", "BSSID", shared, "wifiPWD", "",
				"price", "0", "startTime", "00:00", "endTime", "00:00", "MAC", "", "isManager", "0", "freePhoneList", "");
		final SearchWifiActivity list = Robolectric.buildActivity(SearchWifiActivity.class).setup().get();

		// The scan order is Other, PaidNet, SharedNet, but the list must show PaidNet and
		// SharedNet before Other once the server's answer is merged.
		scanFinds(ap("Other", other, true), ap("PaidNet", paid, false), ap("SharedNet", shared, true));
		// The list is refilled after the server replies, so the test waits on row 0 before reading
		// the others.
		waitFor(() -> text(row(list, 0), R.id.tvName).equals("PaidNet"));

		assertEquals("SharedNet", text(row(list, 1), R.id.tvName));
		assertEquals("Other", text(row(list, 2), R.id.tvName));
		assertEquals(R.drawable.icon_circle_green, stateIcon(row(list, 0)));
		assertEquals(R.drawable.icon_circle_green_free, stateIcon(row(list, 1)));
		assertEquals(0, stateIcon(row(list, 2)));

		row(list, 2).findViewById(R.id.liWifi).performClick();
		// li0 is the first option in the row's dialog; for a user who is not logged in it starts
		// LoginActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.li0).performClick();
		assertEquals(LoginActivity.class.getName(), startedClass(list));
	}

	@Test
	public void strongestSignalSortsFirst() {
		SearchWifiActivity guest = Robolectric.buildActivity(SearchWifiActivity.class).setup().get();
		List<WifiInfo> infos = new ArrayList<WifiInfo>();
		for (int level : new int[] { 1, 4, 2 }) {
			WifiInfo info = new WifiInfo();
			info.setLevel(level);
			infos.add(info);
		}
		// Levels 1, 4, 2 sort to 4, 2, 1, so the comparator orders by level descending.
		Collections.sort(infos, guest.levelComparator);
		assertEquals(Arrays.asList(4, 2, 1), Arrays.asList(infos.get(0).getLevel(), infos.get(1).getLevel(), infos.get(2).getLevel()));
	}

	@Test
	public void emptyScanToastsAndTabsLoginOrRescan() throws Exception {
		SearchWifiActivity list = Robolectric.buildActivity(SearchWifiActivity.class).setup().get();
		scanFinds();
		waitForToast("搜索的Wi-Fi没有。");
		// An empty scan closes the wait dialog. The right tab rescans and shows it again, and the
		// left tab opens login.
		assertTrue(!list.waitDlg.isShowing());

		click(list, R.id.liRightTab);
		assertTrue(list.waitDlg.isShowing());
		click(list, R.id.liLeftTab);
		assertEquals(LoginActivity.class.getName(), startedClass(list));
	}
}
