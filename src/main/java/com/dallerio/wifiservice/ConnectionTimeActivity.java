/*
 * Shows the current network's lock icon, signal level, name and how long it has been connected,
 * computed by Utils from the connection time stored through UtilsMe; it finishes at once when the
 * intent has no "WIFIINFO" extra.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallerio.wifiservice.info.WifiInfo;

/**
 * 连接时长
 */
public class ConnectionTimeActivity extends Activity {
	private WifiInfo wifiInfo = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_time);
        
        wifiInfo = (WifiInfo)getIntent().getSerializableExtra("WIFIINFO");
        // initView is skipped when the extra is missing, since it dereferences wifiInfo.
        if(wifiInfo == null){
        	goBack();
        }
        else{
        	initView();
        }
    }

	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("连接时长");
        ((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
        
        // Open networks get the unlock icon, secured ones the lock icon, and the image level then
        // selects the signal frame.
        if(wifiInfo.isOpen()){
        	((ImageView)findViewById(R.id.ivWifi)).setImageResource(R.drawable.bg_wifi_unlock_level);
        }else{
        	((ImageView)findViewById(R.id.ivWifi)).setImageResource(R.drawable.bg_wifi_lock_level);
        }
        ((ImageView)findViewById(R.id.ivWifi)).setImageLevel(wifiInfo.getLevel());
        
        ((TextView)findViewById(R.id.tvWifiName)).setText(wifiInfo.getSSID());
		
		((TextView)findViewById(R.id.tvConnectionTime)).setText(
				Utils.getDelayedTimeString(Utils.getDelayedTimeToCurrent(UtilsMe.getCurrentWifiConnectTime(this))));
	}
	
	private void goBack(){
		finish();
	}
}
