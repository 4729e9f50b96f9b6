/*
 * Tests the account screen: the balance, an income page and a spending page in a ViewPager, tab
 * buttons that follow the pager, and buttons to the recharge and withdrawal screens. The first
 * test builds real server records. The user earns 2 from a guest on their own hotspot and spends 3
 * on another user's, so the 10 funded becomes 10 + 2 - 3 = 9. Pages are reached through the
 * pager's children, in the order page() expects.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WAccountInfoActivityTest extends AppTestBase {

	/** Page 0 (income) or 1 (spending): the pager adds each new page in front of the others. */
	private static View page(WAccountInfoActivity screen, int position) {
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// With two pages, position 0 is the last child and position 1 is the one before it.
		return pager.getChildAt(pager.getChildCount() - 1 - position);
	}

	private static int backgroundOf(WAccountInfoActivity screen, int id) {
		// Reads the drawable resource id the background was created from, so the test can tell
		// which tab is highlighted.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void balanceIncomeAndSpendingFromTheServer() throws Exception {
		JSONObject user = loggedInUser("pw");
		fund(user, 10);
		String mine = newBssid(), theirs = newBssid();
		api("WifiRegister", "oauthToken", user.getString("oauthToken"), "SSID", "Mine", "BSSID", mine, "wifiPWD", "k", "price", "2",
				"startTime", "00:00", "endTime", "00:00", "MAC", "", "isManager", "1", "freePhoneList", "");
		// Another user's hotspot at price 3, which this user then pays for.
		managedHotspot("Theirs", theirs, "k", "3", "00:00", "00:00", "");
		JSONObject guest = registerUser(newPhone(), "pw");
		fund(guest, 10);
		// The guest pays 2 for one hour on the user's hotspot, giving the user a single income
		// record.
		api("ConnectWifi", "oauthToken", guest.getString("oauthToken"), "BSSID", mine, "useTime", "1", "price", "2");
		api("ConnectWifi", "oauthToken", user.getString("oauthToken"), "BSSID", theirs, "useTime", "1", "price", "3");

		final WAccountInfoActivity screen = Robolectric.buildActivity(WAccountInfoActivity.class).setup().get();
		// Polls until the server balance is displayed; 9 is shown without a decimal part.
		waitFor(() -> text(screen, R.id.tvMoney).equals("9"));
		GridView in = (GridView) page(screen, 0).findViewById(R.id.gv_List);
		GridView out = (GridView) page(screen, 1).findViewById(R.id.gv_List);
		assertEquals(1, in.getAdapter().getCount());
		assertEquals("2", text(in.getAdapter().getView(0, null, in), R.id.tvPrice));
		// The row date is compared with Utils.getDateStringFromLong for the current time, since
		// the record was made during this test.
		assertEquals(Utils.getDateStringFromLong(System.currentTimeMillis()), text(in.getAdapter().getView(0, null, in), R.id.tvDate));
		assertEquals("3", text(out.getAdapter().getView(0, null, out), R.id.tvPrice));
		assertEquals(View.GONE, page(screen, 1).findViewById(R.id.tvNoResult).getVisibility());
	}

	@Test
	public void tabButtonsAndSwipeSwitchPagesAndNoRecordsShowsTheEmptyText() throws Exception {
		loggedInUser("pw");
		final WAccountInfoActivity screen = Robolectric.buildActivity(WAccountInfoActivity.class).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		waitFor(() -> page(screen, 0).findViewById(R.id.tvNoResult).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, page(screen, 1).findViewById(R.id.tvNoResult).getVisibility());

		// Clicking the out tab moves the pager to item 1 and swaps which tab has the blue
		// background.
		click(screen, R.id.btnTabOut);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.bg_btn_blue_blue_normal_7, backgroundOf(screen, R.id.btnTabOut));
		assertEquals(R.drawable.bg_btn_gray_gray_normal_7, backgroundOf(screen, R.id.btnTabIn));
		// Moving the pager directly, as a swipe would, must also update the tab backgrounds.
		pager.setCurrentItem(0);
		assertEquals(R.drawable.bg_btn_blue_blue_normal_7, backgroundOf(screen, R.id.btnTabIn));
	}

	@Test
	public void rechargeAndWithdrawButtonsOpenTheirScreens() throws Exception {
		loggedInUser("pw");
		WAccountInfoActivity screen = Robolectric.buildActivity(WAccountInfoActivity.class).setup().get();
		click(screen, R.id.btnChongzhi);
		assertEquals(PayActivity.class.getName(), startedClass(screen));
		click(screen, R.id.btnTixian);
		assertEquals(TixianActivity.class.getName(), startedClass(screen));
		// The withdrawal button also finishes the account screen after starting TixianActivity.
		assertTrue(screen.isFinishing());
	}
}
