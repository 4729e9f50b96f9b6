/*
 * Hosts two bottom tabs, each an activity launched by intent, and intercepts the back key. When
 * this activity is the task root, the first back press shows a toast and opens a 2000 ms window
 * through a delayed Handler message. A second press inside that window forgets the current wifi
 * network, disconnects, deletes the stored wifi, cancels the alarm and finishes. When it is not
 * the root, back simply finishes.
 */
package com.dallerio.wifiservice;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity {
	/**
	 * Milliseconds; serves both as the Handler delay and as the limit in the elapsed-time check.
	 */
	private final static int BACKEY_TIMEOUT = 2000;
	/**
	 * Set by the first back press and cleared either by the second press or by the timer message.
	 */
	private boolean mIsBackKeyPressed = false;
	private long mCurrentTimeInMillis = 0;
	private final static int MSG_TIMER_EXPIRED = 1;

	private TabHost tabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);

		tabHost = getTabHost();
	
		addTab(0, "热点", R.drawable.selector_tab1, SearchWifiMainActivity.class);
		addTab(1, "我的", R.drawable.selector_tab2, WodeMainActivity.class);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				
			}
		});
		
	}

	// 添加底部Tab
	private void addTab(int iIndex, String strTag, int nResImg, Class<?> classActivity) {
		// iIndex is not read, so tab order follows call order. strTag serves as both the tab id
		// and the visible label.
		TabSpec tabSpec;
		Intent intent = new Intent(this, classActivity);
		tabSpec = tabHost.newTabSpec(strTag);
		View tabIndicator = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.tab_indicator, null);

		ImageView ivTabIcon = (ImageView) tabIndicator.findViewById(R.id.ivTabIcon);
		ivTabIcon.setImageResource(nResImg);

		TextView tvTabTitle = (TextView) tabIndicator.findViewById(R.id.tvTabTitle);
		tvTabTitle.setText(strTag);

		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);
	}	

	private void goBack(){
		finish();
	}
	
	private void disconnectWifi(){
		//wifi已连接，删除已经连接的wifi
		if (UtilsMe.getCurrentWifiNetworkId(this) != -1) {
			try {
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wm.removeNetwork(UtilsMe.getCurrentWifiNetworkId(MainTabActivity.this));
				wm.saveConfiguration();
			} catch (Exception e) {
			}

		}
		
		Utils.disConnectWifi(this);
		UtilsMe.deleteCurrentWifi(this);
		
		Utils.cancelAlarm(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {	
			/* 最終画面の場合は Activity を終了させない */
			if (isTaskRoot()) {
				procFinalFinish();	// 画面遷移は行わない
			} else {
				finish();
			}
			// Returning false without calling super keeps the default back handling from also
			// running.
			result = false;			// 繰り返しの発生を防ぐ為、super のメソッドは呼ばない
		} 
		else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	/**
	 * 最終画面での終了処理
	 */
	private void procFinalFinish() {
		/* 「もう一度」は終了時だけとする */
		if (mIsBackKeyPressed == false) {
			mIsBackKeyPressed = true;
			mCurrentTimeInMillis = Calendar.getInstance().getTimeInMillis();
			Toast.makeText(this, "再按一次退出wifi8", Toast.LENGTH_SHORT).show();
			startTimer();
		} else {
			mIsBackKeyPressed = false;
			/* 経過時間内の場合のみ終了処理 */
			if (Calendar.getInstance().getTimeInMillis() <= (mCurrentTimeInMillis + BACKEY_TIMEOUT)) {
				disconnectWifi();
				finish();
			}
		}
	}
	
	/**
	 * タイマーを開始する
	 */
	private void startTimer() {
		mExitTimerHander.sendEmptyMessageDelayed(MSG_TIMER_EXPIRED, BACKEY_TIMEOUT);
	}
	
	/**
	 * Its only handled message is MSG_TIMER_EXPIRED, which closes the exit window by clearing the
	 * flag.
	 */
	private Handler mExitTimerHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMER_EXPIRED:
				mIsBackKeyPressed = false;
				break;
			default:
				break;
			}
		}
	};

}
