/*
 * Checks the tab host. It must have two tabs whose indicator titles match their tags, and the
 * first tab must host SearchWifiMainActivity. The back key must be pressed twice within two
 * seconds to quit, and quitting also clears the service Wi-Fi flag. The back helper sends a
 * key-down event straight to onKeyDown.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainTabActivityTest extends AppTestBase {

	private static void back(MainTabActivity tabs) {
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void twoTabsAndBackTwiceLeavesAndDropsTheServiceWifi() {
		// A current Wi-Fi is stored first so that quitting has something to drop. isWifiService
		// turning false at the end shows it was dropped.
		UtilsMe.setCurrentWifi(context(), "aa:bb", "Cafe", "pw", System.currentTimeMillis());
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		for (String tag : new String[] { "热点", "我的" }) {
			View indicator = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getIndicatorAsView();
			assertEquals(tag, ((TextView) indicator.findViewById(R.id.tvTabTitle)).getText().toString());
		}
		assertEquals(SearchWifiMainActivity.class.getName(),
				shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("热点")).getContentAsIntent().getComponent().getClassName());

		// The first press only shows the exit hint and keeps the activity alive; the second
		// finishes it.
		back(tabs);
		assertEquals("再按一次退出wifi8", ShadowToast.getTextOfLatestToast());
		assertFalse(tabs.isFinishing());
		back(tabs);
		assertTrue(tabs.isFinishing());
		assertFalse(UtilsMe.isWifiService(context()));
	}

	@Test
	public void backAgainAfterTwoSecondsDoesNotLeave() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		back(tabs);
		// 2100 ms of looper time passes the two-second window, so the second press counts as a
		// first press again and the activity stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		back(tabs);
		assertFalse(tabs.isFinishing());
	}
}
