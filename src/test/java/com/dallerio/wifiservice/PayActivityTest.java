/*
 * Drives the recharge flow. PayActivity is opened with a FROM value, and an amount is typed and
 * confirmed. The ProcessPayActivity intent it starts is then run by hand until that activity
 * finishes. PaymentStandIn.setPaidForTest decides whether the payment succeeds, and the local
 * balance (index 2 of getUserMoneyInfo) and the server balance are compared before and after. The
 * last test walks NoMoneyActivity into PayActivity and back out.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import payment.PaymentStandIn;

public class PayActivityTest extends AppTestBase {

	@After
	public void unpaid() {
		// The paid flag is set through a static call and therefore outlives a test. Resetting it
		// after each test keeps one paid test from making a later one succeed.
		PaymentStandIn.setPaidForTest(false);
	}

	private static PayActivity open(int from) {
		Intent it = new Intent(context(), PayActivity.class).putExtra("FROM", from);
		return Robolectric.buildActivity(PayActivity.class, it).setup().get();
	}

	/** Enters the amount, confirms, and runs the payment screen the app starts. */
	private static Intent pay(PayActivity screen, String amount) throws Exception {
		type(screen, R.id.etMoney, amount);
		click(screen, R.id.btnConfirm);
		// Robolectric records started activities without launching them. The started intent is
		// therefore used to build ProcessPayActivity by hand, carrying every extra PayActivity put
		// in it.
		Intent it = waitForStarted(screen);
		assertEquals(ProcessPayActivity.class.getName(), it.getComponent().getClassName());
		final ProcessPayActivity process = Robolectric.buildActivity(ProcessPayActivity.class, it).setup().get();
		waitFor(() -> process.isFinishing());
		return it;
	}

	@Test
	public void paidRechargeAddsTheAmountAndOpensTheAccount() throws Exception {
		JSONObject user = loggedInUser("pw");
		PaymentStandIn.setPaidForTest(true);
		PayActivity screen = open(PayActivity.TYPE_FROM_ACCOUNT);

		Intent payment = pay(screen, "20");

		// With the default payment choice the call_type extra is 4. The next test expects 5 once
		// the WeChat check is selected.
		assertEquals(4, payment.getIntExtra("call_type", 0));
		assertEquals(WAccountInfoActivity.class.getName(), startedClass(screen));
		// Recharging "20" raises both balances from 0 to 20, and the account screen opens.
		assertEquals(20.0, UtilsMe.getUserMoneyInfo(context(), 2), 0.001);
		assertEquals(20.0, serverMoney(user), 0.001);
	}

	@Test
	public void unpaidWeChatRechargeLeavesTheBalance() throws Exception {
		JSONObject user = loggedInUser("pw");
		PayActivity screen = open(PayActivity.TYPE_FROM_ACCOUNT);
		click(screen, R.id.ivCheckWeixin);
		ImageView weixin = (ImageView) screen.findViewById(R.id.ivCheckWeixin);
		// Tapping the WeChat option swaps its check icon to the icon_check_on resource, which the
		// test reads back from the drawable.
		assertEquals(R.drawable.icon_check_on, shadowOf(weixin.getDrawable()).getCreatedFromResId());

		Intent payment = pay(screen, "20");

		assertEquals(5, payment.getIntExtra("call_type", 0));
		// Unpaid: no further activity is started and both balances stay at 0.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(0.0, UtilsMe.getUserMoneyInfo(context(), 2), 0.001);
		assertEquals(0.0, serverMoney(user), 0.001);
	}

	@Test
	public void amountIsChecked() {
		PayActivity screen = open(PayActivity.TYPE_FROM_ACCOUNT);
		// Empty and "0" share one toast, while non-numeric input gets another. Each toast is read
		// right after its click because the next case replaces it.
		String[][] cases = { { "", "请输入充值金额。" }, { "0", "请输入充值金额。" }, { "abc", "充值金额不正确。请重新输入充值金额。" } };
		for (String[] c : cases) {
			type(screen, R.id.etMoney, c[0]);
			click(screen, R.id.btnConfirm);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void noMoneyLeadsToRechargeAndBack() throws Exception {
		NoMoneyActivity noMoney = Robolectric.buildActivity(NoMoneyActivity.class).setup().get();
		click(noMoney, R.id.btnConfirm);
		Intent it = shadowOf(noMoney).getNextStartedActivity();
		// Confirming on NoMoneyActivity hands PayActivity the TYPE_FROM_NOMONEY origin and
		// finishes. Cancelling that PayActivity then just finishes without starting anything.
		assertEquals(PayActivity.TYPE_FROM_NOMONEY, it.getIntExtra("FROM", -1));
		assertTrue(noMoney.isFinishing());

		PayActivity screen = Robolectric.buildActivity(PayActivity.class, it).setup().get();
		click(screen, R.id.btnCancel);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		NoMoneyActivity back = Robolectric.buildActivity(NoMoneyActivity.class).setup().get();
		click(back, R.id.btnCancel);
		assertTrue(back.isFinishing());
	}
}
