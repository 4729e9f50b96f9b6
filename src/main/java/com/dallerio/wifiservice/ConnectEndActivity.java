/*
 * Finishes a timed Wi-Fi session when it is opened. It proceeds only if UtilsMe.isWifiService is
 * true and the device's current SSID equals the stored one; otherwise it finishes at once without
 * showing a layout. When it proceeds, it shows the result screen and then, under a partial wake
 * lock, removes the stored network configuration, disconnects, deletes the stored Wi-Fi record and
 * cancels the alarm. Cancel then closes the screen, while confirm or a tap on the frame calls
 * goNext.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ConnectEndActivity extends Activity {
	
	public static final String INTENT_ACTION = "com.dallerio.wifiservice.alarmmanager";
	public static final String TAG = "wifi8";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (UtilsMe.isWifiService(this)){
			// The stored SSID is wrapped in double quotes before an exact comparison, so a stored
			// Home only matches a reported "Home".
			String strCurrentSSID = "\"" + UtilsMe.getCurrentWifiSSID(ConnectEndActivity.this) + "\"";
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			
			if (Utils.getCurrentSSID(ConnectEndActivity.this, wifiManager).equals(strCurrentSSID)){
				setContentView(R.layout.activity_connect_end);
				initView();
				
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			    // A partial wake lock keeps the CPU running while the network teardown below
			    // completes, and it is released after the alarm is cancelled.
			    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			    wl.acquire();
			    
			    // -1 means no network id is stored, so the configuration removal is skipped, but
			    // the disconnect and cleanup still run.
			    if (UtilsMe.getCurrentWifiNetworkId(ConnectEndActivity.this) != -1){
			    	try{
				    	WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						wm.removeNetwork(UtilsMe.getCurrentWifiNetworkId(ConnectEndActivity.this));
						wm.saveConfiguration();
			    	}
			    	catch (Exception err){}
			    }
			    
			    Utils.disConnectWifi(ConnectEndActivity.this);
			    UtilsMe.deleteCurrentWifi(ConnectEndActivity.this);			    
				Utils.cancelAlarm(ConnectEndActivity.this);
				
				wl.release();
			}
			else{
				finish();
			}
		}
		else{
			finish();
		}
	}
	
	private void initView()
	{
		((TextView)findViewById(R.id.tvTitle)).setText("时长结果");
		
		((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener( ) {
		    @Override
			public void onClick(View v) {
		    	goBack();
		    }
		});
		// The back icon gets a listener but is hidden, so on this screen only the buttons and the
		// frame respond.
		findViewById(R.id.ivBack).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				goNext();
			}		
		});
		
		findViewById(R.id.liFrame).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				goNext();
			}		
		});
	}
	
	private void goNext(){
		// A false result means the app was not brought to the front, so SplashActivity is started
		// in a new task. Otherwise this screen just finishes.
		boolean isStart = Utils.moveToFrontFromBackGround(ConnectEndActivity.this, true);	
		if (isStart == false){
			Intent it = new Intent(ConnectEndActivity.this, SplashActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}
		else {
			goBack();
		}
	}	
	
	private void goBack(){
		finish();
	}
}
