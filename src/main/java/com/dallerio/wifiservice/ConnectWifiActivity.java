/*
 * Lets the user join the Wi-Fi network passed in the launching intent, then reports the join to
 * the server. onConnect writes a WPA-PSK configuration through WifiManager. Seven seconds later
 * checkConnectionResult compares the connected BSSID with the chosen one. On success it stores the
 * network id, credentials and time, then runs TaskLogin (which chains to TaskSetPushId and
 * TaskConnectByFree) or TaskConnectByFree directly, depending on the stored login state. The
 * shared flag m_bSuccess, set by that check, switches what both buttons do.
 */
package com.dallerio.wifiservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallerio.wifiservice.dlg.AlertDlg;
import com.dallerio.wifiservice.info.WifiInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 连接WIFI
 */
public class ConnectWifiActivity extends UIBaseActivity{
	/**
	 * Password input; read when building the configuration and again, after a successful join,
	 * when the password is copied into wifiInfo.
	 */
	private EditText etPw;
	
	/**
	 * Network chosen on the previous screen, taken from the "WIFIINFO" extra; every later method
	 * dereferences it, which is only reached when onCreate found it non-null.
	 */
	private WifiInfo wifiInfo;
	/**
	 * Written only by checkConnectionResult: false until a join is confirmed, then true, and it
	 * decides what Cancel and Connect do.
	 */
	private boolean m_bSuccess = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_wifi);
        
        wifiInfo = (WifiInfo)getIntent().getSerializableExtra("WIFIINFO");
        // Without a network there is nothing to show, so the activity finishes and initView, which
        // dereferences wifiInfo, is skipped.
        if(wifiInfo == null){
        	goBack();
        }
        else{
        	initView();
        }
    }

	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("连接WIFI");
        ((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
        
        // Lock or unlock icon is chosen by whether the network is open; setImageLevel then selects
        // the frame for its signal level.
        if(wifiInfo.isOpen()){
        	((ImageView)findViewById(R.id.ivWifi)).setImageResource(R.drawable.bg_wifi_unlock_level);
        }else{
        	((ImageView)findViewById(R.id.ivWifi)).setImageResource(R.drawable.bg_wifi_lock_level);
        }
        ((ImageView)findViewById(R.id.ivWifi)).setImageLevel(wifiInfo.getLevel());
        
        ((TextView)findViewById(R.id.tvWifiName)).setText(wifiInfo.getSSID());
        
        etPw = (EditText)findViewById(R.id.et_pw);

        // Before success Cancel just closes; after success it registers this network with the
        // server as a non-manager, and that task closes the screen when it finishes.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_bSuccess == false){
					goBack();
				}
				else{
					// 注册WIFI(非管理员)
					new TaskRegisterWifiWithoutManager().execute();
				}
			}
		});
        
		// The same button starts a join before success and, once the check has passed, opens the
		// Wi-Fi settings screen instead.
		findViewById(R.id.btnConnection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_bSuccess == false){
					onConnect();
				}
				else{
					gotoWifiSetting();
				}
			}
		});		
	}
	
	/**
	 * Passes the same network on with FROM set to 0 and closes this screen, so going back from the
	 * settings screen does not return here.
	 */
	private void gotoWifiSetting() {
		Intent it = new Intent(this, WifiSettingActivity.class);
		it.putExtra("WIFIINFO", wifiInfo);
		it.putExtra("FROM", 0);
		startActivity(it);
		goBack();
	}

	// 连接WIFI
	public void onConnect(){
		// An empty password is rejected before any Wi-Fi state is touched; the configuration is
		// always built as WPA-PSK, so open networks are not handled by this path.
		if (etPw.getText().toString().equals("")) {
			Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
		} else {
			// The inherited waitDlg stays up through the fixed wait and is dismissed at the start
			// of checkConnectionResult.
			if(waitDlg != null){
				waitDlg.show();
			}
			// 保存并连接
			WifiConfiguration wc = saveWPAConfig(wifiInfo.getSSID(), etPw.getText().toString());
			
		    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);//创建WifiManager对象  
		    
		    // Order matters: add and save the network, drop the current link, then enableNetwork
		    // with true disables the other saved networks so reconnect picks this one.
		    wifiManager.setWifiEnabled(true);//打开wifi  
		    
		    // The returned id is captured for the delayed check, which stores it as the current
		    // network id.
		    final int nId = wifiManager.addNetwork(wc);//生成一个网络的id，用于操作该网络，启动、停止、设定优先级等操  
		    wifiManager.saveConfiguration();//保存配置文件  
		    wifiManager.disconnect();//断开以前的网络连接  
		    wifiManager.enableNetwork(nId, true);//启用新的网络  
		    wifiManager.reconnect();//重新连接  
		    
			// 延时检查连接结果
			new Handler().postDelayed(new Runnable(){ 
	            // There is no callback from the join attempt; the outcome is judged only by the
	            // Wi-Fi state 7000 ms later, on the main thread.
	            public void run() { 
	            	checkConnectionResult(nId);
	            } 
	        }, 7000);
		}
	}
	
	// 根据WIFI判断是否成功
	private void checkConnectionResult(int nNetworkId){
		// Closes the wait dialog from onConnect before an alert or a task's own progress dialog
		// appears.
		if(waitDlg != null){
			waitDlg.dismiss();
		}
		
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		String strMac = Utils.getCurrentMacAddress(this, wm);
		
		// Success needs both the connected BSSID to equal the chosen one and a readable, non-empty
		// MAC address; otherwise a wrong password is assumed unless Wi-Fi is found switched off.
		if(!wifiInfo.getBSSID().equals(Utils.getConnectedWifiBSSID(this))
				|| strMac == null || strMac.equals("")
				){
			m_bSuccess = false;
			
			String strAlert = "密码错误,\n请重新输入密码.";
			WifiManager wifi = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			if(!wifi.isWifiEnabled()){
				strAlert = "Wi-Fi不可用!\n请打开Wi-Fi,以后重新连接";
			}
			
			AlertDlg alertDlg = new AlertDlg(this, strAlert, Utils.getScreenWidth(this));
			// The listener does nothing, so closing the alert leaves m_bSuccess false and the form
			// ready for another try.
			alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			alertDlg.show();
			return;
		}
		m_bSuccess = true;
		
		// The password is copied into wifiInfo only after success; TaskConnectByFree and
		// TaskRegisterWifiWithoutManager send it from there.
		wifiInfo.setPwd(etPw.getText().toString());
		
    	// 当前连接的管理保存
		UtilsMe.setCurrentWifiNetworkId(this, nNetworkId);
    	// Records the join moment as System.currentTimeMillis together with the network's BSSID,
    	// SSID and password.
    	UtilsMe.setCurrentWifi(this, wifiInfo.getBSSID(), wifiInfo.getSSID(), wifiInfo.getPwd(), System.currentTimeMillis());
    	
    	// A logged-out user is first logged in with stored credentials; TaskLogin starts
    	// TaskConnectByFree itself on success, so both branches end in the same request.
    	if(!UtilsMe.getUserLoginState(this)){
    		new TaskLogin().execute();
    	}
    	else{
    		new TaskConnectByFree().execute();
    	}
	}
	
	// 生成WPA配置
	private WifiConfiguration saveWPAConfig(String networkSSID, String password) {
		WifiConfiguration conf = new WifiConfiguration();    
	    conf.SSID = "\"" + networkSSID + "\"";//注意，这里的networkSSID一定要加双引号，否则不能连接成功  
	    // The key is quoted too, which marks it as an ASCII passphrase rather than a hex key.
	    conf.preSharedKey = "\""+ password +"\"";
	    
	    conf.status = WifiConfiguration.Status.ENABLED;
	 
	    // Both TKIP and CCMP are allowed as group and pairwise ciphers, while RSN is the only
	    // protocol set.
	    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);  
	    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);  
	    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);  
	    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);  
	    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);  

    	return conf;
	}
	
	/**
	 * Every exit, including the missing-network case in onCreate and the end of the registration
	 * task, closes the activity here.
	 */
	private void goBack(){
		finish();
	}
	
	
	
	// 登录
	private class TaskLogin extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled on the UI thread in onPreExecute from the stored phone and password, then posted
		 * from doInBackground.
		 */
		List<NameValuePair> m_paramList;
		
		ProgressDialog m_dlgWait;
		
		String m_strRep;
		
		/**
		 * Set when postHttpSSL throws; m_strRep stays null in that case and is never parsed.
		 */
		boolean m_bIsFailed = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// A task instance runs only once, so this field is still null here on a fresh task.
			if(m_dlgWait != null){
				m_dlgWait.dismiss();
			}
			m_dlgWait = new ProgressDialog(ConnectWifiActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			m_paramList = new ArrayList<NameValuePair>();
			
			m_paramList.add(new BasicNameValuePair("phone", UtilsMe.getUserInfo(ConnectWifiActivity.this, GlobalConst.USER_PHONE)));
			m_paramList.add(new BasicNameValuePair("userPWD", UtilsMe.getUserInfo(ConnectWifiActivity.this, GlobalConst.USER_PW)));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception, network or otherwise, only sets the failure flag.
				m_strRep = Utils.postHttpSSL(ConnectWifiActivity.this, GlobalConst.URL_LOGIN, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			} 
			
			return null;
		}
		
		@Override
        protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			if(m_dlgWait != null){
				m_dlgWait.dismiss();
			}
			m_dlgWait = null;
			
			if(m_bIsFailed){
				// Chooses between a server-error and a network-error toast by whether the device
				// is online.
				if(Utils.isOnline(ConnectWifiActivity.this))
					Toast.makeText(ConnectWifiActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ConnectWifiActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			}
			else{
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// Statuses -1, 0, any unknown value, and 1 when the user info cannot be stored
					// all show a toast and then reach the finish call below.
					if(repJson.getString("status").equals("-1")){
						Toast.makeText(ConnectWifiActivity.this, "获取用户信息失败.", Toast.LENGTH_SHORT).show();
					}
					else if(repJson.getString("status").equals("0")){
						Toast.makeText(ConnectWifiActivity.this, "手机号码已绑定。", Toast.LENGTH_SHORT).show();
					}
					else if(repJson.getString("status").equals("1")){
						// 用户登录信息设置
						if(UtilsMe.setUserInfoFromJson(ConnectWifiActivity.this, repJson)){
							// 将push id传到服务器
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								// From HONEYCOMB on, execute runs tasks one after another, so the
								// thread-pool executor lets the push-id and free-connection
								// requests run side by side.
								new TaskSetPushId().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								new TaskConnectByFree().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								// Returning skips the finish below, keeping the screen open for
								// TaskConnectByFree's result.
								return;
							}
							else{
								new TaskSetPushId().execute();
								new TaskConnectByFree().execute();
								return;
							}
						}
						else{
							Toast.makeText(ConnectWifiActivity.this, "获取用户信息失败.", Toast.LENGTH_SHORT).show();
						}
					}
					else
						Toast.makeText(ConnectWifiActivity.this, "获取用户信息失败.", Toast.LENGTH_SHORT).show();
					
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ConnectWifiActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
				}

			}
		}
	}
	
	// 设置Push Id
	private class TaskSetPushId extends AsyncTask<Void, Void, Void> {
		/**
		 * Sends the auth token and push client id; the response and any exception are ignored.
		 */
		List<NameValuePair> m_paramList;
		
		String m_strRep;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			m_paramList = new ArrayList<NameValuePair>();
			
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(ConnectWifiActivity.this)));
			m_paramList.add(new BasicNameValuePair("clientID", UtilsMe.getGetuiCid(ConnectWifiActivity.this)));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(ConnectWifiActivity.this, GlobalConst.URL_SET_PUSH_ID, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			return null;
		}
		
		@Override
        protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

		}
	}
	
	// 免费方式连接
	private class TaskConnectByFree extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		
		ProgressDialog m_dlgWait;
		
		String m_strRep;
		
		boolean m_bIsFailed = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(m_dlgWait != null){
				m_dlgWait.dismiss();
			}
			m_dlgWait = new ProgressDialog(ConnectWifiActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			// Sends the auth token with the network's BSSID and the password copied into wifiInfo
			// after the join.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(ConnectWifiActivity.this)));
			m_paramList.add(new BasicNameValuePair("BSSID", wifiInfo.getBSSID()));	// BSSID
			m_paramList.add(new BasicNameValuePair("wifiPWD", wifiInfo.getPwd()));	// WIFI密码
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(ConnectWifiActivity.this, GlobalConst.URL_CONNECT_BY_FREE, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			} 
			
			return null;
		}
		
		@Override
        protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			if(m_dlgWait != null){
				m_dlgWait.dismiss();
			}
			m_dlgWait = null;
			
			if(m_bIsFailed){
				if(Utils.isOnline(ConnectWifiActivity.this))
					Toast.makeText(ConnectWifiActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ConnectWifiActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			}
			else{
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// Status 1 or any unrecognised status closes the screen; only -2 and -3 keep
					// it open.
					if(repJson.getString("status").equals("1")){
						finish();
					}
					else if(repJson.getString("status").equals("-2")){
			    		// Swaps the password form for the success frame; with m_bSuccess already
			    		// true, the relabelled button then opens Wi-Fi settings and Cancel
			    		// registers the network.
			    		findViewById(R.id.liWifiImg).setVisibility(View.INVISIBLE);
			    		findViewById(R.id.liInputFrame).setVisibility(View.GONE);
			    		findViewById(R.id.liSuccessFrame).setVisibility(View.VISIBLE);
			    		
			    		((Button)findViewById(R.id.btnConnection)).setText("确定");
					}
					else if(repJson.getString("status").equals("-3")){
			    		// Handled exactly like -2.
			    		findViewById(R.id.liWifiImg).setVisibility(View.INVISIBLE);
			    		findViewById(R.id.liInputFrame).setVisibility(View.GONE);
			    		findViewById(R.id.liSuccessFrame).setVisibility(View.VISIBLE);
			    		
			    		((Button)findViewById(R.id.btnConnection)).setText("确定");
					}
					else{
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ConnectWifiActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	
	// 注册WIFI(非管理员)
	private class TaskRegisterWifiWithoutManager extends AsyncTask<Void, Void, Void> {
		/**
		 * Registers the network as free: price 0, start and end both 00:00, isManager 0 and an
		 * empty free phone list.
		 */
		List<NameValuePair> m_paramList;
		
		ProgressDialog m_dlgWait;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(m_dlgWait != null){
				m_dlgWait.dismiss();
			}
			m_dlgWait = new ProgressDialog(ConnectWifiActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(ConnectWifiActivity.this)));
			m_paramList.add(new BasicNameValuePair("SSID", wifiInfo.getSSID()));
			m_paramList.add(new BasicNameValuePair("BSSID", wifiInfo.getBSSID()));
			m_paramList.add(new BasicNameValuePair("wifiPWD", wifiInfo.getPwd()));
			m_paramList.add(new BasicNameValuePair("price", "0"));
			m_paramList.add(new BasicNameValuePair("startTime", "00:00"));
			m_paramList.add(new BasicNameValuePair("endTime", "00:00"));
			
			// The MAC is read again here; checkConnectionResult already required it to be
			// non-empty before m_bSuccess became true.
			m_paramList.add(new BasicNameValuePair("MAC",
					Utils.getCurrentMacAddress(ConnectWifiActivity.this, 
							(WifiManager)ConnectWifiActivity.this.getSystemService(Context.WIFI_SERVICE))));
			
			m_paramList.add(new BasicNameValuePair("isManager", "0"));
			m_paramList.add(new BasicNameValuePair("freePhoneList", ""));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The response is discarded and failures are only logged, so onPostExecute always
				// closes the screen.
				Utils.postHttpSSL(ConnectWifiActivity.this, GlobalConst.URL_WIFI_REGISTER, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			return null;
		}
		
		@Override
        protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			if(m_dlgWait != null){
				m_dlgWait.dismiss();
			}
			m_dlgWait = null;
			
			goBack();
		}
	}
}
