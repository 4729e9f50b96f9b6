/*
 * Tests the news list and detail screens against the server's messages for the user. The list is
 * newest first and shows a date header only on the first message of each day. Opening it resets
 * the stored news count to 0, and tapping a row opens WMyNewsDetailActivity, whose HTML must point
 * images at the server's URL. An unknown user or message index ends in an error toast.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WMyNewsActivityTest extends AppTestBase {

	/**
	 * A RequestRecharge with rechargeType 0 produces the withdrawal messages the list shows;
	 * userPWD must match the pw the user registered with.
	 */
	private static void withdraw(JSONObject user, String amount) throws Exception {
		api("RequestRecharge", "oauthToken", user.getString("oauthToken"), "rechargeType", "0", "money", amount, "userPWD", "pw",
				"zhifuAccount", "me@pay");
	}

	@Test
	public void newestFirstWithOneDateHeaderADayAndTheBadgeCleared() throws Exception {
		// Registering with the server clock a day behind dates the welcome message to the previous
		// day, so it gets its own header; the finally block restores the clock even if
		// registration fails.
		server.setClockOffset(-24 * 3600000L);
		JSONObject user;
		try {
			user = loggedInUser("pw");
		} finally {
			server.setClockOffset(0);
		}
		fund(user, 10);
		withdraw(user, "1");
		// A short pause keeps the two withdrawal timestamps apart, so their order is fixed.
		Thread.sleep(5);
		withdraw(user, "2");
		UtilsMe.setNewsCount(context(), 5);

		final WMyNewsActivity news = Robolectric.buildActivity(WMyNewsActivity.class).setup().get();
		waitFor(() -> ((GridView) news.findViewById(R.id.gv_List)).getAdapter() != null);
		assertEquals("提现2.0元", text(row(news, 0), R.id.tvTitle));
		assertEquals("提现1.0元", text(row(news, 1), R.id.tvTitle));
		assertEquals("欢迎使用WiFi服务", text(row(news, 2), R.id.tvTitle));
		assertEquals(View.VISIBLE, row(news, 0).findViewById(R.id.liDate).getVisibility());
		assertEquals("今天", text(row(news, 0), R.id.tvDate));
		// The second row falls on the same day as the first, so its header is hidden.
		assertEquals(View.GONE, row(news, 1).findViewById(R.id.liDate).getVisibility());
		assertEquals(View.VISIBLE, row(news, 2).findViewById(R.id.liDate).getVisibility());
		assertEquals(0, UtilsMe.getNewsCount(context()));

		row(news, 2).findViewById(R.id.liFrame).performClick();
		Intent detail = shadowOf(news).getNextStartedActivity();
		assertEquals(WMyNewsDetailActivity.class.getName(), detail.getComponent().getClassName());

		final WMyNewsDetailActivity screen = Robolectric.buildActivity(WMyNewsDetailActivity.class, detail).setup().get();
		waitFor(() -> text(screen, R.id.tvNewsTitle).equals("欢迎使用WiFi服务"));
		String html = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		// The image path in the message must come out absolute, under the server's
		// /wifi_service/files directory.
		assertTrue(html, html.contains("src=\"" + server.url() + "/wifi_service/files/welcome.png\""));
	}

	@Test
	public void unknownUserIsToasted() throws Exception {
		UtilsMe.setOuthToken(context(), "no-such-token");
		Robolectric.buildActivity(WMyNewsActivity.class).setup();
		waitForToast("服务器 错误。");
	}

	@Test
	public void detailWithoutOrWithUnknownIndexToastsAndCloses() throws Exception {
		// Without an IDX extra, the detail screen finishes during setup.
		assertTrue(Robolectric.buildActivity(WMyNewsDetailActivity.class).setup().get().isFinishing());
		Intent it = new Intent(context(), WMyNewsDetailActivity.class).putExtra("IDX", "999999");
		final WMyNewsDetailActivity unknown = Robolectric.buildActivity(WMyNewsDetailActivity.class, it).setup().get();
		waitForToast("消息信息错误。");
		waitFor(() -> unknown.isFinishing());
	}
}
