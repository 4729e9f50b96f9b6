package payment;

import android.app.Activity;

/**
 * STAND-IN for the payment SDKs (Alipay, WeChat Pay) behind ProcessPayActivity: billing is an
 * outside service that is not rebuilt here. It takes no money and answers unpaid; only a test's
 * own call to setPaidForTest(true) makes it answer paid.
 */
public final class PaymentStandIn {
	private static volatile boolean paid = false;

	private PaymentStandIn() {
	}

	/** For tests only: what the next payments answer. */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	/** Pays money for the trade through the given channel (4 Alipay, 5 WeChat); true when paid. */
	public static boolean pay(Activity activity, int callType, String money, String tradeNo) {
		return paid;
	}
}
