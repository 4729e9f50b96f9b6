package com.dallerio.wifiservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import payment.PaymentStandIn;

/**
 * 支付处理: call_type 4 支付宝 / 5 微信, 付款后发送支付结果广播(STATUS)并关闭。
 */
public class ProcessPayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		boolean bPaid = PaymentStandIn.pay(this, it.getIntExtra("call_type", 4),
				it.getStringExtra("money"), it.getStringExtra("tradeNo"));

		Intent bcIntent = new Intent(GlobalConst.BROADCAST_PAY);
		bcIntent.putExtra("STATUS", bPaid);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
		finish();
	}
}
