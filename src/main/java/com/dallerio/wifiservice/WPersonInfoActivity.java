/*
 * A profile screen: it shows the stored user type and phone number and links to the phone-change
 * and password-change screens. The phone screen is started for a result. When it returns RESULT_OK
 * under REQUEST_TYPE_PHONE, the phone label is re-read from stored user info. The password screen
 * returns nothing, so nothing on this screen refreshes after it.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class WPersonInfoActivity extends Activity{
	/**
	 * This request code marks the phone-change result in onActivityResult.
	 */
	public static final int REQUEST_TYPE_PHONE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_person_info);
		initView();
		setPhoneNumer();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("个人信息");
		((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		findViewById(R.id.liPhoneFrame).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(WPersonInfoActivity.this,WChangePhoneActivity.class);
				startActivityForResult(it, REQUEST_TYPE_PHONE);
			}
		});
		
		findViewById(R.id.liPwdFrame).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(WPersonInfoActivity.this,WChangePwdActivity.class);
				startActivity(it);
			}
		});
		
		// A USER_TYPE of "0" or "1" picks a label; any other value leaves the layout's default
		// text.
		if(UtilsMe.getUserInfo(this, GlobalConst.USER_TYPE).equals("0")){
			((TextView)findViewById(R.id.tvUserType)).setText("普通用户");
		}else if(UtilsMe.getUserInfo(this, GlobalConst.USER_TYPE).equals("1")){
			((TextView)findViewById(R.id.tvUserType)).setText("AP管理员");
		}
	}
	
	/**
	 * The number always comes from stored user info, so a change shows up only once it is saved
	 * there.
	 */
	private void setPhoneNumer(){
		((TextView)findViewById(R.id.tvUserPhone)).setText(UtilsMe.getUserInfo(this, GlobalConst.USER_PHONE));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results leave the shown phone number unchanged.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_TYPE_PHONE:
				setPhoneNumer();
				break;
			}
		}
	}
	
	private void goBack(){
		finish();
	}
}
