/*
 * Tests TixianActivity's two-step withdrawal form against the test server: a password step, then
 * an account and amount step, each sent with R.id.btnNext. Local checks toast at once, while
 * server answers come later and are awaited with waitForToast. fundedUser sets the balance both on
 * the server and in UtilsMe key 2. serverRefusesMoreThanTheBalance makes the two differ, so the
 * local check passes and the server's refusal is what shows.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TixianActivityTest extends AppTestBase {

	private static TixianActivity open() {
		return Robolectric.buildActivity(TixianActivity.class).setup().get();
	}

	/**
	 * Fills a field and presses the one next button used on both steps; which check runs depends
	 * on the step the screen is in.
	 */
	private static void next(TixianActivity screen, int id, String text) {
		type(screen, id, text);
		click(screen, R.id.btnNext);
	}

	/** Passes the password step and asks for the amount to the account. */
	private static void withdraw(TixianActivity screen, String pwd, String amount) {
		next(screen, R.id.etPwd, pwd);
		type(screen, R.id.etZhifubaoAccount, "me@pay");
		next(screen, R.id.etTixianMoney, amount);
	}

	/**
	 * Keeps the server balance and the locally stored balance equal, so the amount step checks
	 * against the same number the server holds.
	 */
	private static JSONObject fundedUser(double money) throws Exception {
		JSONObject user = loggedInUser("pw");
		fund(user, money);
		UtilsMe.setUserMoneyInfo(context(), 2, money);
		return user;
	}

	@Test
	public void withdrawalLowersTheBalanceAndShowsTheSuccessDialog() throws Exception {
		JSONObject user = fundedUser(10);
		TixianActivity screen = open();
		withdraw(screen, "pw", "3");
		waitForToast("申请成功！");

		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("您已提现3元到您的支付宝！", text(dlg.findViewById(R.id.liFrame), R.id.tvContent));
		// 10 funded minus 3 withdrawn leaves 7, checked both in the local store and in the
		// server's state.
		assertEquals(7.0, UtilsMe.getUserMoneyInfo(context(), 2), 0.001);
		JSONObject state = api("GetPayAndIncomeState", "oauthToken", user.getString("oauthToken"));
		assertEquals(7.0, state.getDouble("userMoney"), 0.001);
		assertEquals(3.0, state.getJSONArray("outMoneyList").getJSONObject(0).getDouble("price"), 0.001);

		dlg.findViewById(R.id.btnGoMain).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WAccountInfoActivity.class.getName(), startedClass(screen));
	}

	@Test
	public void passwordAndAmountStepsAreChecked() throws Exception {
		TixianActivity empty = open();
		// No balance has been set yet, so even a correct password step is refused on the amount.
		next(empty, R.id.etPwd, "pw");
		assertEquals("账户金额不够。", ShadowToast.getTextOfLatestToast());

		fundedUser(10);
		TixianActivity screen = open();
		String[][] pwdCases = { { "", "请输入密码。" }, { "bad", "输入的密码不正确。请重新输入密码。" } };
		for (String[] c : pwdCases) {
			next(screen, R.id.etPwd, c[0]);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		next(screen, R.id.etPwd, "pw");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.liMoneyInput).getVisibility());
		// Each case leaves the screen on the amount step, so one form is reused; 11 exceeds the
		// balance of 10 and x is not a number.
		String[][] amountCases = { { "", "", "请输入支付宝账号。" }, { "me@pay", "", "请输入提现金额。" }, { "me@pay", "11", "账户金额不够。" },
				{ "me@pay", "x", "提现金额不正确。" } };
		for (String[] c : amountCases) {
			type(screen, R.id.etZhifubaoAccount, c[0]);
			next(screen, R.id.etTixianMoney, c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void serverRefusesWrongPasswordWithTriesLeftThenTheDailyLimit() throws Exception {
		JSONObject user = fundedUser(10);
		// The server password changes while the screen still accepts pw, so the local check passes
		// and the server's check fails.
		api("ChangePassword", "oauthToken", user.getString("oauthToken"), "oldPWD", "pw", "newPWD", "changed");
		TixianActivity screen = open();
		withdraw(screen, "pw", "1");
		waitForToast("密码错误。");
		assertEquals("您还有2次机会输入正确密码,", text(ShadowDialog.getLatestDialog().findViewById(R.id.liFrame), R.id.tvContent));

		// Three more submissions of the same wrong password use up the remaining tries; the
		// balance stays at 10 throughout.
		for (int i = 0; i < 3; i++) click(screen, R.id.btnNext);
		waitForToast("今天的申请次数超过。");
		assertEquals(10.0, serverMoney(user), 0.001);
	}

	@Test
	public void serverRefusesMoreThanTheBalance() throws Exception {
		fundedUser(10);
		// A local balance of 100 lets 50 through the screen's check, so the server's own balance
		// of 10 is what refuses it.
		UtilsMe.setUserMoneyInfo(context(), 2, 100);
		TixianActivity screen = open();
		withdraw(screen, "pw", "50");
		waitForToast("账户金额不够。");
	}
}
