/*
 * Lets the user buy timed access to a paid Wi-Fi access point and then joins it. The Wi-Fi details
 * arrive as an Intent extra and fill the rate screen; confirming chains two background tasks on
 * the same screen. TaskGetUserMoney fetches the balance and compares it with rate × hours, then
 * TaskConnectionRequest checks the service window and asks the server for access. When access is
 * granted, the returned password goes into a WPA configuration and the device joins the network.
 * Success is checked 7 seconds later with one retry, and on success an alarm is scheduled for when
 * the paid time runs out.
 */
package com.dallerio.wifiservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallerio.wifiservice.info.WifiInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WifiConnectionRequestActivity extends UIBaseActivity{
	private WifiInfo wifiInfo = null;
	private double m_dRequestPrice;
	private EditText etRequestTime;
	/**
	 * Counts checks that found the wrong access point. It is reset to 0 on each granted request so
	 * that exactly one automatic retry is allowed.
	 */
	private int m_nReconnect = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ap_request);
		// Every later step reads this object, so the screen closes at once when it is absent
		// rather than failing later in initView.
		wifiInfo = (WifiInfo)getIntent().getSerializableExtra("WIFIINFO");
		if (wifiInfo == null) {
			goBack();
			return;
		}
		initView();
	}
	
	private void initView() {
		((TextView)findViewById(R.id.tvTitle)).setText("AP收费标准");
		
		((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

		
		((TextView)findViewById(R.id.tvWifiName)).setText(wifiInfo.getSSID());
		((TextView)findViewById(R.id.tvPrice)).setText(Utils.doubleToString(wifiInfo.getPrice()));
		((TextView)findViewById(R.id.tvStartTime)).setText(Utils.getHMStringFromLong(wifiInfo.getStartTime()));
		// An end time that formats as "00:00" means midnight at the end of the day, so it is shown
		// as "24:00".
		String strEndTime = Utils.getHMStringFromLong(wifiInfo.getEndTime());
		if (strEndTime.equals("00:00"))
			((TextView)findViewById(R.id.tvEndTime)).setText("24:00");
		else ((TextView)findViewById(R.id.tvEndTime)).setText(strEndTime);
		
		etRequestTime = (EditText)findViewById(R.id.etTime);
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	goBack();
            }
		});
		
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The checks run in order: empty text, literal "0", then the parsed value.
            	// Unparsable text parses to -1, so it is caught by the below-0.1 check before any
            	// network call.
            	if (etRequestTime.getText().toString().equals(""))
            		Toast.makeText(WifiConnectionRequestActivity.this, "请输入申请的时间.", Toast.LENGTH_SHORT).show();
            	else if (etRequestTime.getText().toString().equals("0"))
            		Toast.makeText(WifiConnectionRequestActivity.this, "申请时间不可能为0小时.", Toast.LENGTH_SHORT).show();
            	else if (getRequestTime() < 0.1)
            		Toast.makeText(WifiConnectionRequestActivity.this, "申请时间不可能为0.1小时一下.", Toast.LENGTH_SHORT).show();
            	else new TaskGetUserMoney().execute();
            }
		});
	}
	
	/**
	 * Gives the cost as hourly rate times the hours typed, for example 2.0 × 1.5 = 3.0. It gives
	 * -1 if the text does not parse.
	 */
	private double getRequestPrice() {
		double price = -1;
		try {
			double wifiPrice = wifiInfo.getPrice();
			double requestTime = Double.parseDouble(etRequestTime.getText().toString());
			price = wifiPrice * requestTime;
		} catch(Exception e) {}
		return price;
	}
	
	/**
	 * Gives -1 for text that does not parse as a double, so callers treat it as below any valid
	 * threshold.
	 */
	private double getRequestTime() {
		double dTime = -1;
		try {
			dTime  = Double.parseDouble(etRequestTime.getText().toString());
		} catch(Exception e) {}
		return dTime;
	}
	
	/**
	 * Registers the network with the password currently held in wifiInfo, switches to it, and
	 * defers the verdict to checkConnectionResult. It must run only after TaskConnectionRequest
	 * has stored the server-issued password.
	 */
	private void connectToWifi() {
		if (waitDlg != null)
			waitDlg.show();
		
		WifiConfiguration wc = saveWPAConfig(wifiInfo.getSSID(), wifiInfo.getPwd());
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);     
        int added=wifiManager.addNetwork(wc);  
        wifiManager.saveConfiguration();
        // Passing true to enableNetwork disables the other configured networks, which steers the
        // reconnect to the newly added one.
        wifiManager.disconnect();
        wifiManager.enableNetwork(added, true);            
        wifiManager.reconnect();
        
        // give the connection time to come up before checking it
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	checkConnectionResult(added);
            }
        }, 7000);
	}
	
	/**
	 * Success needs both a match between the connected BSSID and the purchased one and a non-empty
	 * MAC address. A matching BSSID with no MAC only shows a weak-signal toast and does not retry.
	 */
	private void checkConnectionResult(int nNetworkId) {
		if (waitDlg != null)
			waitDlg.dismiss();
		if (wifiInfo.getBSSID().equals(Utils.getConnectedWifiBSSID(this))) {
			String strMac = Utils.getCurrentMacAddress(this, (WifiManager) getSystemService(Context.WIFI_SERVICE));
			if (strMac != null && !strMac.equals("")) {
				Toast.makeText(WifiConnectionRequestActivity.this, wifiInfo.getSSID() + " 连接成功！", Toast.LENGTH_SHORT).show();
				try {
					UtilsMe.setCurrentWifiNetworkId(this, nNetworkId);
					UtilsMe.setCurrentWifi(this, wifiInfo.getBSSID(), wifiInfo.getSSID(), wifiInfo.getPwd(), System.currentTimeMillis());
					Utils.cancelAlarm(this);
					// The alarm fires after the purchased hours. For example, 1.5 hours gives 1.5
					// × 3600 × 1000 = 5,400,000 ms from now. Any earlier alarm is cancelled first,
					// so only the latest purchase counts.
					double requestTime = Double.parseDouble(etRequestTime.getText().toString());
					long alarmTime = System.currentTimeMillis() + (long)(requestTime * 3600 * 1000);
					Utils.scheduleAlarm(this, alarmTime);
				} catch(Exception e) {}
				goBack();
			} else {
				Toast.makeText(WifiConnectionRequestActivity.this, wifiInfo.getSSID() + " Wi-Fi 信号不好。请再连接。", Toast.LENGTH_SHORT).show();	
			}
		} else {
			// connectToWifi only posts a delayed check, so the increment below runs first. On the
			// first miss the counter goes from 0 to 1 and a retry starts; the second miss finds 1
			// and reports failure.
			if (m_nReconnect == 0) connectToWifi();
			else Toast.makeText(WifiConnectionRequestActivity.this, "Wi-Fi 连接失败。", Toast.LENGTH_SHORT).show();
			m_nReconnect ++;
		}
	}
	
	/**
	 * SSID and passphrase are wrapped in double quotes, as WifiConfiguration expects for text
	 * values. The key management is WPA-PSK over RSN, with TKIP or CCMP ciphers.
	 */
	private WifiConfiguration saveWPAConfig(String networkSSID,String password)  {  
		WifiConfiguration conf = new WifiConfiguration();       
		conf.SSID = "\"" + networkSSID + "\"";  
		conf.preSharedKey = "\"" + password + "\"";  
		conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		return conf; 
	}

	private void goBack() {
		this.finish();
	}
	
	/**
	 * Sends token, BSSID, hours and computed price. A successful reply carries the Wi-Fi password
	 * used for the actual connection.
	 */
	private class TaskConnectionRequest extends AsyncTask<Void, Void, Void> {
		
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;
		/**
		 * Set when the requested hours do not fit the access point's service window as judged
		 * against server time. It is reported separately from network errors.
		 */
		boolean m_bTimeOver = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (waitDlg != null)
				waitDlg.show();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WifiConnectionRequestActivity.this)));
			m_paramList.add(new BasicNameValuePair("BSSID", wifiInfo.getBSSID()));
			m_paramList.add(new BasicNameValuePair("useTime", etRequestTime.getText().toString()));
			m_paramList.add(new BasicNameValuePair("price", Utils.doubleToString(getRequestPrice())));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A start and end that both format as "00:00" are treated as an all-day service,
				// and the server-time check is skipped.
				if (!Utils.getHMStringFromLong(wifiInfo.getStartTime()).equals("00:00") || !Utils.getHMStringFromLong(wifiInfo.getEndTime()).equals("00:00")) {
					m_strRep = Utils.postHttpSSL(WifiConnectionRequestActivity.this, GlobalConst.URL_GET_SERVER_TIME, m_paramList);
					JSONObject repJson = new JSONObject(m_strRep);
					if (repJson.getString("status").equals("1")) {
						long lServerTime = repJson.getLong("time");
						double dHour = Utils.getRequestTime(lServerTime, wifiInfo.getStartTime(), wifiInfo.getEndTime());
						// If the server-time reply is not status "1", the window check is skipped
						// and the connect request still goes out. The same parameter list is
						// posted to both endpoints.
						if (dHour == -1 || getRequestTime() > dHour) {
							m_bTimeOver = true;
							return null;
						} 
					}
				}
				
				m_strRep = Utils.postHttpSSL(WifiConnectionRequestActivity.this, GlobalConst.URL_WIFI_CONNECT, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (waitDlg != null)
				waitDlg.dismiss();
			
			if (m_bIsFailed)
				Toast.makeText(WifiConnectionRequestActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			else if (m_bTimeOver)
				Toast.makeText(WifiConnectionRequestActivity.this, "时间设置错误。请检查AP服务时间。", Toast.LENGTH_SHORT).show();
			else {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// Status "0" means the requested time was too long; other unknown statuses
					// show nothing.
					if (repJson.getString("status").equals("-1")) {
						Toast.makeText(WifiConnectionRequestActivity.this, "连接申请失败.", Toast.LENGTH_SHORT).show();
					} else if (repJson.getString("status").equals("1")) {
						Toast.makeText(WifiConnectionRequestActivity.this, "连接申请成功.", Toast.LENGTH_SHORT).show();
						// The password from the reply replaces the stored one before connecting,
						// because saveWPAConfig reads it from wifiInfo. The retry counter is reset
						// so the new attempt gets its one retry.
						wifiInfo.setPwd(repJson.getString("wifiPWD"));
						m_nReconnect = 0;
						connectToWifi();
					} else if (repJson.getString("status").equals("0")) {	
						Toast.makeText(WifiConnectionRequestActivity.this, 
								"申请的时间超过.\n请重新设置时间.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) { 
					e.printStackTrace();
					Toast.makeText(WifiConnectionRequestActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Runs first on confirm. It refreshes the stored balance from the server and decides whether
	 * to continue to TaskConnectionRequest or send the user to NoMoneyActivity.
	 */
	private class TaskGetUserMoney extends AsyncTask<Void, Void, Void> {
		
		ProgressDialog m_dlgWait;
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (m_dlgWait != null) {
				m_dlgWait.dismiss();
			}
			// This task keeps its own non-cancelable progress dialog rather than the shared
			// waitDlg, so the user cannot trigger a second request while it runs.
			m_dlgWait = new ProgressDialog(WifiConnectionRequestActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WifiConnectionRequestActivity.this)));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(WifiConnectionRequestActivity.this, GlobalConst.URL_GET_USER_MONEY, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (m_dlgWait != null) {
				m_dlgWait.dismiss();
			}
			m_dlgWait = null;
			
			if (m_bIsFailed)
				Toast.makeText(WifiConnectionRequestActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			else {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					if (repJson.getString("status").equals("-1")) {
						Toast.makeText(WifiConnectionRequestActivity.this, "连接申请失败.", Toast.LENGTH_SHORT).show();
					} else if (repJson.getString("status").equals("1")) {
						UtilsMe.setUserMoneyInfo(WifiConnectionRequestActivity.this, GlobalConst.USER_MONEY, repJson.getDouble("money"));
						// The balance is written to UtilsMe and then read back for the comparison.
						// A balance of 2.5 against a cost of 3.0 opens NoMoneyActivity and closes
						// this screen.
						m_dRequestPrice = getRequestPrice();
						if (UtilsMe.getUserMoneyInfo(WifiConnectionRequestActivity.this, GlobalConst.USER_MONEY) < m_dRequestPrice) {
							Intent it = new Intent(WifiConnectionRequestActivity.this, NoMoneyActivity.class);
							startActivity(it);
							goBack();
						} else  new TaskConnectionRequest().execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WifiConnectionRequestActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show(); 
				} 
			}
		}
	}
}
