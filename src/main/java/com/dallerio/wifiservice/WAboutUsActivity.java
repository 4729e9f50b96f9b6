/*
 * Shows an about screen whose three rows open the product page, open the contact page, or run a
 * version check. The product and contact rows start WProductIntroduceActivity with a TYPE extra
 * that picks its content, and the version row starts a new TaskVersion. That task posts an empty
 * parameter list to GlobalConst.URL_GET_VERSION off the main thread. It then compares the returned
 * version with the installed versionName and either opens WVersionActivity or shows a toast.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class WAboutUsActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        
        initView();
    }
	
	private void initView() {
        ((TextView)findViewById(R.id.tvTitle)).setText("关于我们");
        ((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
        });
        
        findViewById(R.id.liProductFrame).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(WAboutUsActivity.this, WProductIntroduceActivity.class);
				it.putExtra("TYPE", WProductIntroduceActivity.TYPE_PRODUCT);
				startActivity(it);
			}
		});
        findViewById(R.id.liVersionFrame).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh task is created on each tap because an AsyncTask instance can be
				// executed only once.
				new TaskVersion().execute();
			}
		});
        findViewById(R.id.liConnectFrame).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(WAboutUsActivity.this, WProductIntroduceActivity.class);
				it.putExtra("TYPE", WProductIntroduceActivity.TYPE_RELATIVE);
				startActivity(it);
			}
		});
    }
	
	private void goBack() {
		finish();
	}
	
	private class TaskVersion extends AsyncTask<Void, Void, Void>{
		ProgressDialog 			m_dlgWait;
		String					m_strRep;
		List<NameValuePair>		m_paramList;
		boolean					m_bIsFailed = false;
		
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (m_dlgWait != null) m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(WAboutUsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage("检查版本中...");
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			// The version request carries no parameters and no token.
			m_paramList = new ArrayList<NameValuePair>();
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(WAboutUsActivity.this,
						GlobalConst.URL_GET_VERSION, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (m_dlgWait != null) m_dlgWait.dismiss();
			m_dlgWait = null;
			
			// A transport failure and, further down, an unreadable reply both end in the same
			// network-error toast.
			if (m_bIsFailed) {
				Toast.makeText(WAboutUsActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// Status "-1" shows a failure toast; a status other than "-1" or "1" shows
					// nothing.
					if (repJson.getString("status").equals("-1")) {
						Toast.makeText(WAboutUsActivity.this, "检查失败.", Toast.LENGTH_SHORT).show();
					} else if (repJson.getString("status").equals("1")) {
						String strVersion = repJson.getString("version");
						// The installed versionName comes from the package manager; a lookup
						// failure lands in the catch below.
						PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						String strMyVersion = pinfo.versionName;
						
						// A newer server version opens the update screen
						if ((strVersion.length() > 0) && (Utils.compareVersion(strVersion, strMyVersion) > 0)) {
							// An empty server version counts as up to date; otherwise
							// Utils.compareVersion decides, and only a result above 0 opens
							// WVersionActivity, so equal versions show the up-to-date toast.
							Intent it = new Intent(WAboutUsActivity.this, WVersionActivity.class);
							startActivity(it);
						} else {
							Toast.makeText(WAboutUsActivity.this, "这个版本是最新版本！", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WAboutUsActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		}
	
	}

}
