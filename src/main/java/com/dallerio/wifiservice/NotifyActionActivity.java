/*
 * Started from a notification: opens WMyNewsActivity when Utils.moveToFrontFromBackGround returns
 * true, otherwise SplashActivity, and finishes itself either way.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotifyActionActivity extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (Utils.moveToFrontFromBackGround(this, true)) {
			Intent it = new Intent(this, WMyNewsActivity.class);
			startActivity(it);
			finish();
        }
		else {
			Intent it = new Intent(this, SplashActivity.class);
			startActivity(it);
			finish();
		}
    }
}
