/*
 * Builds the personal-center menu screen: initView wires every row and the logout button to
 * onClick, and each row opens its matching activity. Logout first shows a non-cancelable yes/no
 * dialog, and a yes starts TaskLogout. TaskLogout shows a wait dialog and gathers request
 * parameters on the UI thread, then posts two requests on a background thread. Back on the UI
 * thread it clears the stored user data, tears down Wi-Fi through disconnectWifi, opens
 * LoginActivity and finishes this screen.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Menu screen with its back arrow hidden. Each row starts one activity, and the logout button asks
 * for confirmation before running TaskLogout.
 */
public class WodeMainActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wode_main);
		
		initView();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("个人中心");
		((ImageView) findViewById(R.id.ivBack)).setVisibility(View.GONE);
		
		// All six views share this activity as their listener, so onClick tells them apart by view
		// id.
		findViewById(R.id.liPersonInfo).setOnClickListener(this);
		findViewById(R.id.liWodeNews).setOnClickListener(this);
		findViewById(R.id.liAccountInfo).setOnClickListener(this);
		findViewById(R.id.liApManage).setOnClickListener(this);
		findViewById(R.id.liAboutUs).setOnClickListener(this);
		findViewById(R.id.btnLogOut).setOnClickListener(this);
	}

	// The back key is swallowed on this screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key press is intercepted; every other key, and the back key's up event,
		// falls through to the default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		else
			return super.onKeyDown(keyCode, event);
	}
	

	private class TaskLogout extends AsyncTask<Void, Void, Void> {
		/**
		 * Created in onPreExecute and cleared in onPostExecute; because it is non-cancelable, the
		 * user stays on it until both requests have returned or failed.
		 */
		ProgressDialog m_dlgWait;
		String m_strRep;

		List<NameValuePair> m_paramList;
		List<NameValuePair> m_paramListDisconnect;
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (m_dlgWait != null)
				m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(WodeMainActivity.this, ProgressDialog.THEME_HOLO_LIGHT) ;
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			// Both parameter lists are built here on the UI thread, before doInBackground runs;
			// the token is read now because onPostExecute deletes the user info only after both
			// requests.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WodeMainActivity.this)) );
			m_paramList.add(new BasicNameValuePair("clientID", ""));

			
			m_paramListDisconnect = new ArrayList<NameValuePair>();
			m_paramListDisconnect.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WodeMainActivity.this)) );
			// The BSSID is captured before disconnectWifi runs in onPostExecute.
			m_paramListDisconnect.add(new BasicNameValuePair("BSSID", UtilsMe.getCurrentWifiBSSID(WodeMainActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each call has its own try, so DisconnectWifi is sent even if the first throws;
			// onPostExecute still performs the local logout.
			try {
				m_strRep = Utils.postHttpSSL(WodeMainActivity.this, GlobalConst.URL_SET_PUSH_ID, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				m_strRep = Utils.postHttpSSL(WodeMainActivity.this, GlobalConst.URL_DISCONNECT_WIFI, m_paramListDisconnect);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

			if (m_dlgWait != null)
				m_dlgWait.dismiss();
			m_dlgWait = null;

			UtilsMe.deleteUserInfo(WodeMainActivity.this);
			
			disconnectWifi();
			
			Intent it = new Intent(WodeMainActivity.this, LoginActivity.class);
			startActivity(it);
			finish();
		}
	}
	
	private void disconnectWifi() {
		// The network is removed only when the id is not -1, and any exception from the removal is
		// ignored so the cleanup below still runs.
		if(UtilsMe.getCurrentWifiNetworkId(this) != -1) {
			try{
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
					wifiManager.removeNetwork(UtilsMe.getCurrentWifiNetworkId(this));
					wifiManager.saveConfiguration();
			} catch (Exception ex){
	       	 }
		}
        // These three calls run in every case: when removal was skipped, when it succeeded and
        // when it threw.
        Utils.disConnectWifi(this);
        UtilsMe.deleteCurrentWifi(this);
        Utils.cancelAlarm(this);
    }
	
	private void goBack(){
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.liPersonInfo:
			Intent it = new Intent(this, WPersonInfoActivity.class);
			startActivity(it);
			break;
			
		case R.id.liWodeNews:
			Intent it2 = new Intent(this, WMyNewsActivity.class);
			startActivity(it2);
			break;
		
		case R.id.liAccountInfo:
			Intent it3 = new Intent(this, WAccountInfoActivity.class);
			startActivity(it3);
			break;
			
		case R.id.liApManage:
			Intent it4 = new Intent(this, WAPManagementActivity.class);
			startActivity(it4);
			break;
			
		case R.id.liAboutUs:
			Intent it5 = new Intent(this, WAboutUsActivity.class);
			startActivity(it5);
			break;
			
		case R.id.btnLogOut:
			// The dialog can't be closed by the back key or an outside touch; "no" only closes it,
			// and only "yes" starts a new TaskLogout.
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this, ProgressDialog.THEME_HOLO_LIGHT);
	        alert_confirm.setMessage("你退出登录吗？").setCancelable(false).setPositiveButton("是", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int i) {
	                new TaskLogout().execute();
	            }
	        }).setNegativeButton("不", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int i) {
	            }
	        });
	        AlertDialog alert = alert_confirm.create();
	        alert.show();
			break;

		default:
			break;
		}
		
	}

}
