/*
 * Shows a splash screen for three seconds, then routes by stored credentials. Without a stored
 * phone or password it opens SearchWifiActivity; otherwise TaskLogin posts them to the server. A
 * status "1" reply that UtilsMe accepts starts TaskSetPushId and opens MainTabActivity logged in.
 * Every other outcome, including network and parse failures, marks the user logged out before
 * opening MainTabActivity. Each path finishes the splash, so Back does not return to it.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		UtilsMe.initStorage();

		// If either value is missing, the user goes to the scan screen and no login is attempted;
		// both branches wait 3000 ms.
		if (UtilsMe.getUserInfo(SplashActivity.this, GlobalConst.USER_PHONE).equals("") || UtilsMe.getUserInfo(SplashActivity.this, GlobalConst.USER_PW).equals("")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startWifiActivityWithOutLogin();
				}
			}, 3000);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new TaskLogin().execute();
				}
			}, 3000);
		}
	}
	
	private void startWifiActivityWithOutLogin() {
		Intent it = new Intent(SplashActivity.this, SearchWifiActivity.class);
		startActivity(it);
		goBack();
	}
	
	/**
	 * Clears the login flag so that MainTabActivity starts in logged-out mode.
	 */
	private void onStartTabActivityWithOutLogin() {
		UtilsMe.setUserLoginState(SplashActivity.this, false);
		Intent it = new Intent(SplashActivity.this, MainTabActivity.class);
		startActivity(it);
		goBack();
	}
	
	private void onStartTabActivity() {
		Intent it = new Intent(SplashActivity.this, MainTabActivity.class);
		startActivity(it);
		finish();
	}
	
	private void goBack() {
		finish();
	}
	
	private class TaskLogin extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			m_paramList = new ArrayList<NameValuePair>();
			// Credentials are read on the main thread in onPreExecute and sent as the form pairs
			// phone and userPWD.
			m_paramList.add(new BasicNameValuePair("phone", UtilsMe.getUserInfo(SplashActivity.this, GlobalConst.USER_PHONE)));
			m_paramList.add(new BasicNameValuePair("userPWD", UtilsMe.getUserInfo(SplashActivity.this, GlobalConst.USER_PW)));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(SplashActivity.this, 
						GlobalConst.URL_LOGIN, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				// Makes onPostExecute skip parsing and fall through to the logged-out start.
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!m_bIsFailed) {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// Status -1, status 0 and unknown statuses each show a toast, and all of them
					// then reach the logged-out start below.
					if (repJson.getString("status").equals("-1")) {
						Toast.makeText(SplashActivity.this, "登录失败.", Toast.LENGTH_SHORT).show();
					} else if (repJson.getString("status").equals("0")) {
						Toast.makeText(SplashActivity.this, "手机号码已绑定。", Toast.LENGTH_SHORT).show();
					} else if (repJson.getString("status").equals("1")) {
						// The client ID is registered and the logged-in tabs open only when the
						// reply's user data is stored. The return stops the logged-out path from
						// also running.
						if (UtilsMe.setUserInfoFromJson(SplashActivity.this, repJson)) {
							new TaskSetPushId().execute();
							onStartTabActivity();
							return;
						} else {
							Toast.makeText(SplashActivity.this, "登录失败.", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(SplashActivity.this, "登录失败.", Toast.LENGTH_SHORT).show();
					}
					onStartTabActivityWithOutLogin();
					return;
				} catch ( Exception e) {
					e.printStackTrace();
					// After a parse error the toast is shown and control falls through to the
					// logged-out start.
					Toast.makeText(SplashActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
			onStartTabActivityWithOutLogin();
		}
	}

	/**
	 * Sends the oauth token and client ID to the server after login. onPostExecute takes no action
	 * on the reply, and failures are only printed.
	 */
	private class TaskSetPushId extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		String m_strRep;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(SplashActivity.this)));
			m_paramList.add(new BasicNameValuePair("clientID", UtilsMe.getGetuiCid(SplashActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(SplashActivity.this, 
						GlobalConst.URL_SET_PUSH_ID, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
