package payment;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * STAND-IN for the payment SDKs (Alipay, WeChat Pay) behind ProcessPayActivity: billing is an
 * outside service that is not rebuilt here. It takes no money and answers unpaid; only a test's
 * own call to setPaidForTest(true) makes it answer paid, and then, as the provider would, it
 * notifies the app's server of the paid trade at the notify URL (out_trade_no, total_fee).
 */
public final class PaymentStandIn {
	private static volatile boolean paid = false;

	private PaymentStandIn() {
	}

	/** For tests only: whether the next payments are paid. */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	/** Pays money for the trade (call on a background thread); true when paid. */
	public static boolean pay(Activity activity, String money, String tradeNo, String notifyUrl) {
		if (!paid) return false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(notifyUrl).openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(("out_trade_no=" + URLEncoder.encode(tradeNo, "UTF-8") + "&total_fee="
					+ URLEncoder.encode(money, "UTF-8")).getBytes("UTF-8"));
			out.close();
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
