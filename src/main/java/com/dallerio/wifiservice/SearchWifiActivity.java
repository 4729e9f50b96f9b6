/*
 * Scans nearby Wi-Fi access points, shows them in a grid sorted by signal strength, and marks the
 * ones the server knows about. onCreate registers a receiver for scan-result broadcasts and starts
 * a scan. Each broadcast rebuilds arrWifi from the scan results, sorts it, refreshes the grid and
 * sends all BSSIDs to the server in TaskGetServerWifi. The server reply flags matching entries
 * with a price and regroups the list so server networks come first. arrWifi is the one list shared
 * by the receiver, the adapter and the background task, and waitDlg is dismissed when the server
 * reply arrives or when a scan finds nothing.
 */
package com.dallerio.wifiservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallerio.wifiservice.dlg.AlertDlg;
import com.dallerio.wifiservice.info.WifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchWifiActivity extends UIBaseActivity {
	
	private GridView gvList;
	private WifiAdapter wifiAdapter;
	/**
	 * Backs the grid directly: it is cleared and refilled on every non-empty scan and reordered in
	 * place after the server reply.
	 */
	private ArrayList<WifiInfo> arrWifi = new ArrayList<WifiInfo>();
	/**
	 * The receiver reads scan results through this manager. startWifiSearch assigns it during
	 * onCreate, before the receiver can run on the main thread.
	 */
	WifiManager wifi;
	WifiBroadcastReceiver wifiReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchwifi);
		initView();
		
		// Registered here and unregistered in onDestroy, so scan results are handled only while
		// this activity exists.
		wifiReceiver = new WifiBroadcastReceiver();
		IntentFilter itFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiReceiver, itFilter);
		
		startWifiSearch();
	}
	
	private void initView() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("WLAN");
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		gvList = (GridView)findViewById(R.id.gv_List);
		findViewById(R.id.liLeftTab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToLogin();
			}
		});
		findViewById(R.id.liRightTab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWifiSearch();
			}
		});
	}
	
	private void goToLogin() {
		Intent it = new Intent(SearchWifiActivity.this, LoginActivity.class);
		startActivity(it);
		goBack();
	}
	
	private void goBack() {
		finish();
	}
	
	private void setAdapter() {
		// The adapter is created on the first result and after that only notified, because it
		// reads arrWifi live.
		if (wifiAdapter == null) {
			wifiAdapter = new WifiAdapter();
			gvList.setAdapter(wifiAdapter);
		} else {
			wifiAdapter.notifyDataSetChanged();
		}
	}
	
	private void startWifiSearch() {
		// waitDlg comes from UIBaseActivity and may be null; once shown it stays up until the
		// server reply or an empty scan dismisses it.
		if (waitDlg != null) {
			waitDlg.show();
		}
		wifi = (WifiManager) getSystemService(WIFI_SERVICE);  
		// Scanning needs Wi-Fi on, so it is switched on first; results arrive later through
		// WifiBroadcastReceiver, not from startScan.
		if (!wifi.isWifiEnabled()) {
			wifi.setWifiEnabled(true);
		}
		wifi.startScan();
	} 
	
	protected void onDestroy() {
		unregisterReceiver(wifiReceiver);
		super.onDestroy();
	}

	/**
	 * Orders by descending level: compare(level 4, level 1) returns -1, so the level-4 network is
	 * listed first. Equal levels keep their order because Collections.sort is stable.
	 */
	final public Comparator<WifiInfo> levelComparator = new Comparator<WifiInfo>() {
		public int compare(WifiInfo object1, WifiInfo object2) {
			if (object1.getLevel() < object2.getLevel())
				return 1;
			else if (object1.getLevel() > object2.getLevel())
				return -1;
			else
				return 0;
	    }
	};
	
	private void getWifiResult(List<ScanResult> arrResults) {
		// An empty scan keeps the previous list and only shows a toast; a non-empty scan replaces
		// the list and queries the server.
		if (arrResults.size() != 0) {			
			arrWifi.clear();
			for( ScanResult results : arrResults){
				// Maps the dBm reading onto five buckets, 0 to 4, which getView passes straight to
				// setImageLevel.
				int level=WifiManager.calculateSignalLevel(results.level,5);
				WifiInfo info = new WifiInfo();
				info.setBSSID(results.BSSID);
				info.setSSID(results.SSID);
				info.setLevel(level);
				info.setFrequency(results.frequency);
				info.setOpen(Utils.checkWifiState(results.capabilities));
				arrWifi.add(info);
			}
			
			// The task's result arrives after this method returns. The sort and setAdapter below
			// first show the scan ordered by signal alone, and the server reply regroups it later.
			new TaskGetServerWifi().execute();
		} else {
			Toast.makeText(SearchWifiActivity.this,  "搜索的Wi-Fi没有。", Toast.LENGTH_SHORT).show();
			if (waitDlg != null) {
				waitDlg.dismiss();
			}
		}
		
		Collections.sort(arrWifi, levelComparator);
		setAdapter();
		
	}
	
	/**
	 * Joins all BSSIDs with commas, so three entries give "a,b,c"; an empty list yields an empty
	 * string.
	 */
	private String getBSSIDList() {
		String strBSSId = "";
		for (int i = 0; i < arrWifi.size(); i++) {
			if (strBSSId.equals("")) {
				strBSSId = arrWifi.get(i).getBSSID();
			} else {
				strBSSId += "," + arrWifi.get(i).getBSSID();
			}
		}
		return strBSSId;
	}
	
	/**
	 * Caches a row's child views on its tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout liWifi;
		ImageView ivWifi;
		ImageView ivState;
		TextView tvName;
		LinearLayout liLine;
	}
	
	public void onRefresh(View v) {
		startWifiSearch();
	}

	public class WifiBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				getWifiResult(wifi.getScanResults());
			} else if(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				getWifiResult(wifi.getScanResults());
			}
		}
	}
	
	private class WifiAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		
		public WifiAdapter() {
			mInflater =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return arrWifi.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_wifi_list, null);
				holder = new ViewHolder();
				holder.liWifi = (LinearLayout)convertView.findViewById(R.id.liWifi);
				holder.ivWifi = (ImageView)convertView.findViewById(R.id.ivWifi);
				holder.ivState = (ImageView)convertView.findViewById(R.id.ivState);
				holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
				holder.liLine = (LinearLayout)convertView.findViewById(R.id.liLine);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			WifiInfo wifiInfo = arrWifi.get(position);
			// Hides the divider only under the last row; with three rows, positions 0 and 1 show
			// it.
			if (position != arrWifi.size() - 1) {
				holder.liLine.setVisibility(View.VISIBLE);
			} else {
				holder.liLine.setVisibility(View.GONE);
			}
			if (wifiInfo != null) {
				if (wifiInfo.isOpen()) {
					holder.ivWifi.setImageResource(R.drawable.bg_wifi_unlock_level);
				} else {
					holder.ivWifi.setImageResource(R.drawable.bg_wifi_lock_level);
				}
				
				// The 0 to 4 level from getWifiResult selects the step of the lock or unlock
				// drawable.
				holder.ivWifi.setImageLevel(wifiInfo.getLevel());
				holder.tvName.setText(wifiInfo.getSSID());
				if (wifiInfo.isServerWifi()) {
					holder.ivState.setVisibility(View.VISIBLE);
					// A server price of exactly 0 shows the free icon; any other price shows the
					// plain green icon.
					if (wifiInfo.getPrice() == 0) {
						holder.ivState.setImageResource(R.drawable.icon_circle_green_free);
					} else {
						holder.ivState.setImageResource(R.drawable.icon_circle_green);
					}
				} else {
					holder.ivState.setVisibility(View.INVISIBLE);
				}
				
				// The row's position is stored in its tag and reset on every bind, so a recycled
				// row reports its current position when clicked.
				holder.liWifi.setTag(String.valueOf(position));
				holder.liWifi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							int pos = Integer.parseInt((String)v.getTag());
							onWifiClick(pos);
						} catch (Exception e) {
						}
					}
				});
			}
			return convertView;
		}
	}
	
	/**
	 * Marks the first entry whose BSSID matches a server record and stores its price; server
	 * BSSIDs that are not in the current scan change nothing.
	 */
	private void checkServerWifiInNearby(String strBSSID, double dPrice) {
		for (int i = 0; i < arrWifi.size(); i++) {
			if (arrWifi.get(i).getBSSID().equals(strBSSID)) {
				arrWifi.get(i).setServerWifi(true);
				arrWifi.get(i).setPrice(dPrice);
				break;
			}
		}
	}
	
	/**
	 * Only entries not marked connected open the dialog. Dismissing it with the connection choice
	 * opens login and closes this screen.
	 */
	private void onWifiClick(int pos) {
		final WifiInfo selWifiInfo = arrWifi.get(pos);
		if (!selWifiInfo.isConnected()) {
			AlertDlg alertDlg = new AlertDlg(SearchWifiActivity.this, AlertDlg.TYPE_DISCONNECTED_WIFI, selWifiInfo.getSSID(), Utils.getScreenWidth(SearchWifiActivity.this));
			alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					AlertDlg dlg = (AlertDlg)dialog;
					if (dlg.m_nReturnType == AlertDlg.RETURN_TYPE_CONNECTION) {
						goToLogin();
					}
				}
			});
			alertDlg.show();
		}
	}
	
	/**
	 * Posts the scanned BSSID list to the server and merges the reply into arrWifi on the main
	 * thread.
	 */
	private class TaskGetServerWifi extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			m_paramList = new ArrayList<NameValuePair>();
			// Built in onPreExecute on the main thread, so arrWifi is read there and not from the
			// background thread.
			m_paramList.add(new BasicNameValuePair("BSSIDList", getBSSIDList()));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(SearchWifiActivity.this, 
						GlobalConst.URL_GET_NEAR_WITHOUT_LOGIN, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed request only skips the merge; onPostExecute still dismisses the wait
				// dialog.
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (waitDlg != null) {
				waitDlg.dismiss();
			}
			if (!m_bIsFailed) {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// Only status "1" is merged; any other reply leaves the list sorted by signal
					// alone.
					if (repJson.getString("status").equals("1")) {
						JSONArray arrJson = repJson.getJSONArray("wifiList");
						String strBSSID;
						String strSSID;
						double dPrice;
						for (int i = 0; i < arrJson.length(); i++) {
							strBSSID = arrJson.getJSONObject(i).getString("BSSID");
							strSSID = arrJson.getJSONObject(i).getString("SSID");
							dPrice = arrJson.getJSONObject(i).getDouble("price");
							checkServerWifiInNearby(strBSSID, dPrice);
						}
						
						// Server networks first, each group sorted by signal level
						ArrayList<WifiInfo> arrServer = new ArrayList<WifiInfo>();
						ArrayList<WifiInfo> arrNear = new ArrayList<WifiInfo>();
						for (int i = 0; i < arrWifi.size(); i++) {
							if (arrWifi.get(i).isServerWifi()) {
								arrServer.add(arrWifi.get(i));
							} else {
								arrNear.add(arrWifi.get(i));
							}
						}
						
						Collections.sort(arrServer, levelComparator);
						Collections.sort(arrNear, levelComparator);
						// arrWifi is refilled in place rather than replaced, because the adapter
						// holds and reads this same list.
						arrWifi.clear();
						arrWifi.addAll(arrServer);
						arrWifi.addAll(arrNear);
						setAdapter();
					}
				} catch ( Exception e) {}
			}
		}
	}
}
