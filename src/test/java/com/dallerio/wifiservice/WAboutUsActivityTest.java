/*
 * Covers the about screen and the version screen it leads to. The product and contact rows open
 * WProductIntroduceActivity with TYPE 0 or 1, and its text must match what the server returns. The
 * version row compares the installed version name, set through Robolectric's package manager, with
 * the server's version, and either opens WVersionActivity or toasts that the app is up to date.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WAboutUsActivityTest extends AppTestBase {

	private static void appVersion(String versionName) {
		// Rewrites versionName in Robolectric's package info for this app, the installed version
		// that the package manager reports.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = versionName;
	}

	@Test
	public void productAndContactTextsComeFromTheServer() throws Exception {
		WAboutUsActivity about = Robolectric.buildActivity(WAboutUsActivity.class).setup().get();
		// Takes the expected texts straight from the server so they are not hard-coded; index i
		// goes with TYPE i.
		String[] expected = { api("GetIntroduce").getString("introduce"), api("GetRelativeWay").getString("relative") };
		int[] rows = { R.id.liProductFrame, R.id.liConnectFrame };
		for (int i = 0; i < 2; i++) {
			click(about, rows[i]);
			Intent it = shadowOf(about).getNextStartedActivity();
			assertEquals(i, it.getIntExtra("TYPE", -1));
			final WProductIntroduceActivity screen = Robolectric.buildActivity(WProductIntroduceActivity.class, it).setup().get();
			final String text = expected[i];
			// The text arrives after setup, so the test polls rather than asserting at once.
			waitFor(() -> text(screen, R.id.tvContent).equals(text));
		}
	}

	@Test
	public void versionCheckOpensTheUpdateOrSaysLatest() throws Exception {
		WAboutUsActivity about = Robolectric.buildActivity(WAboutUsActivity.class).setup().get();
		click(about, R.id.liVersionFrame);
		// With the default version name the check opens WVersionActivity; after the change to 9.9
		// a toast is expected instead.
		assertEquals(WVersionActivity.class.getName(), startedClass(about));

		appVersion("9.9");
		click(about, R.id.liVersionFrame);
		waitForToast("这个版本是最新版本！");
	}

	@Test
	public void updateShowsTheVersionAndRefusesAnUnsignedDownload() throws Exception {
		UtilsMe.initStorage();
		// 1.9 must count as older than the server's 1.10, which needs a numeric comparison of the
		// parts: compared as strings, 1.9 would sort after 1.10.
		appVersion("1.9");
		final WVersionActivity update = Robolectric.buildActivity(WVersionActivity.class).setup().get();
		waitFor(() -> text(update, R.id.tvVersionName).equals("v1.10"));
		assertFalse(update.isFinishing());
		assertEquals("2.5MB", text(update, R.id.tvSize));
		assertEquals(api("GetVersionInfo").getString("upgradeContent"), text(update, R.id.tvUpdateContent));

		// The download is refused, so no 1.10.apk is left in the cache dir and no further activity
		// starts.
		click(update, R.id.btnConfirm);
		ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitForToast("下载失败！");
		assertTrue(shadowOf(download).getMessage().toString().startsWith("下载中！("));
		assertFalse(new File(GlobalConst.CACHE_DIR + "/1.10.apk").exists());
		assertTrue(shadowOf(update).getNextStartedActivity() == null);

		click(update, R.id.btnLater);
		assertTrue(update.isFinishing());
	}

	@Test
	public void updateScreenClosesWhenTheAppIsLatest() throws Exception {
		appVersion("9.9");
		final WVersionActivity update = Robolectric.buildActivity(WVersionActivity.class).setup().get();
		waitForToast("这个版本是最新版本！");
		assertTrue(update.isFinishing());
	}
}
