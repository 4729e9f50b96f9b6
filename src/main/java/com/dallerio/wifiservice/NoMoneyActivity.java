/*
 * Shows the insufficient-balance screen and lets the user either leave or go on to recharge. The
 * back arrow and the cancel button both only finish it. Confirm opens PayActivity with FROM set to
 * PayActivity.TYPE_FROM_NOMONEY and then finishes this screen, so returning from the payment
 * screen does not land here again.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 余额不够: 去充值或返回。
 */
public class NoMoneyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_money);

		((TextView) findViewById(R.id.tvTitle)).setText("余额不足");
		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(NoMoneyActivity.this, PayActivity.class);
				it.putExtra("FROM", PayActivity.TYPE_FROM_NOMONEY);
				startActivity(it);
				goBack();
			}
		});
	}

	private void goBack() {
		finish();
	}
}
