/*
 * Runs one payment without a layout of its own and reports the outcome to the rest of the app.
 * onCreate starts TaskPay, which reads call_type, money and tradeNo from the starting intent and
 * pays on a background thread. It then sends a local broadcast with action
 * GlobalConst.BROADCAST_PAY and a boolean STATUS extra, and finishes. Only receivers registered
 * with LocalBroadcastManager in this process hear the result.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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
		new TaskPay().execute();
	}

	private class TaskPay extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			Intent it = getIntent();
			// A call_type of 5 picks URL_WEIXIN_PAY; any other value picks URL_ZHIFUBAO_PAY, and
			// so does a missing extra, which defaults to 4.
			String strNotifyUrl = it.getIntExtra("call_type", 4) == 5 ? GlobalConst.URL_WEIXIN_PAY : GlobalConst.URL_ZHIFUBAO_PAY;
			return PaymentStandIn.pay(ProcessPayActivity.this, it.getStringExtra("money"), it.getStringExtra("tradeNo"), strNotifyUrl);
		}

		@Override
		protected void onPostExecute(Boolean bPaid) {
			super.onPostExecute(bPaid);
			Intent bcIntent = new Intent(GlobalConst.BROADCAST_PAY);
			bcIntent.putExtra("STATUS", bPaid.booleanValue());
			LocalBroadcastManager.getInstance(ProcessPayActivity.this).sendBroadcast(bcIntent);
			finish();
		}
	}
}
