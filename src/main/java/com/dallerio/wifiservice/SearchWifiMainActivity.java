/*
 * Lists nearby Wi-Fi networks in a grid, asks a server which of them are registered, and lets the
 * user connect to or disconnect from a tapped network. Searching starts in onResume or from the
 * refresh button and calls startScan; the scan broadcast reaches WifiBroadcastReceiver, which
 * builds arrWifi in getWifiResult and then runs TaskGetServerWifi to move registered networks to
 * the top. A tap stores the row in selWifiInfo and opens an AlertDlg. Its dismiss result picks an
 * open-network join, a server password fetch, or another activity. The delayed checks and the
 * AsyncTasks all read selWifiInfo later, and most successful paths end by scanning again.
 */
package com.dallerio.wifiservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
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

public class SearchWifiMainActivity extends UIBaseActivity {

	private GridView gvList;

	/**
	 * Scan receiver; registered in onCreate and unregistered in onDestroy.
	 */
	private WifiBroadcastReceiver wifiReceiver;
	/**
	 * Reassigned on every search; the receiver reads scan results through it, which works because
	 * isRefresh only becomes true after startWifiSearch has set it.
	 */
	private WifiManager wifi;

	/**
	 * Backing list for the grid, read directly by WifiAdapter. Each scan rebuilds it, and
	 * TaskGetServerWifi reorders it, so row positions are only valid until the next rebuild.
	 */
	private ArrayList<WifiInfo> arrWifi = new ArrayList<WifiInfo>();
	/**
	 * Network of the last tapped row. Dialog callbacks, the 7-second delayed checks and the tasks
	 * read it when they run, not when they are scheduled, so a newer tap changes what they act on.
	 */
	private WifiInfo selWifiInfo = new WifiInfo();
	/**
	 * Gate so that only the first scan broadcast after a requested search is turned into a list;
	 * the receiver clears it.
	 */
	private boolean isRefresh = false;
	/**
	 * True between onResume and onPause, so the news badge is only updated while the screen is
	 * showing.
	 */
	private boolean isAlive = false;
	/**
	 * Set when this screen has just switched Wi-Fi on. While it is set, the next search waits and
	 * checks the state again instead of switching Wi-Fi on a second time; startScanWifi clears it.
	 */
	private boolean isWifiDisable = false;

	private WifiAdapter wifiAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchwifi_main);

		initView();

		// Scan results are system broadcasts, so they are registered on the Context; news is an
		// in-app broadcast, so it goes through LocalBroadcastManager. onDestroy unregisters both.
		wifiReceiver = new WifiBroadcastReceiver();
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiReceiver, itFilter);

		itFilter = new IntentFilter();
		itFilter.addAction(GlobalConst.BROADCAST_NEWS);
		LocalBroadcastManager.getInstance(this).registerReceiver(newsReceiver, itFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isAlive = true;

		// The badge is refreshed here because newsReceiver skips updates while the screen is
		// paused.
		setNews();
		startWifiSearch();
		// startScan returns at once and its broadcast is delivered later on the main thread, so
		// setting the flag after the call still catches that broadcast.
		isRefresh = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isAlive = false;
	}

	private void initView() {

		((TextView) findViewById(R.id.tvTitle)).setText("WLAN");
		((ImageView) findViewById(R.id.ivBack)).setVisibility(View.GONE);
		findViewById(R.id.ivRefresh).setVisibility(View.VISIBLE);
		// A manual refresh needs isRefresh set as well; without it the resulting scan would only
		// dismiss the wait dialog.
		findViewById(R.id.ivRefresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startWifiSearch();
				isRefresh = true;
			}
		});

		gvList = (GridView) findViewById(R.id.gv_List);

		findViewById(R.id.reNews).setVisibility(View.VISIBLE);
		findViewById(R.id.reNews).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(SearchWifiMainActivity.this, WMyNewsActivity.class);
				startActivity(it);
			}
		});
	}

	/**
	 * Hides the badge when the stored count is below 1; for example, a count of 3 shows the text
	 * 3.
	 */
	private void setNews() {
		int nNewsCount = UtilsMe.getNewsCount(this);

		if (nNewsCount < 1) {
			findViewById(R.id.tvNews).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tvNews).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvNews)).setText(String.valueOf(nNewsCount));
		}
	}

	private void goBack() {
		finish();
	}

	/**
	 * The adapter reads arrWifi directly, so after the first bind a change notification is enough
	 * to redraw the grid.
	 */
	private void setAdapter() {
		if (wifiAdapter == null) {
			wifiAdapter = new WifiAdapter();
			gvList.setAdapter(wifiAdapter);
		} else {
			wifiAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Takes WifiManager from getParent(), so this activity relies on being hosted inside a parent
	 * activity. If Wi-Fi is off on the first call, it switches Wi-Fi on and asks for a scan. On a
	 * later call while the flag is still set, it only schedules checkWifiState after 2 seconds.
	 * Both off branches dismiss the wait dialog, because no result can be expected yet.
	 */
	private void startWifiSearch() {
		wifi = (WifiManager) getParent().getSystemService(Context.WIFI_SERVICE);

		if (!wifi.isWifiEnabled()) {
			if (!isWifiDisable) {
				wifi.setWifiEnabled(true);
				isWifiDisable = true;
				wifi.startScan();
			} else {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						checkWifiState();
					}

				}, 2000);
			}

			if (waitDlg != null)
				waitDlg.dismiss();
		} else {
			startScanWifi();
		}
	}

	/**
	 * Scans only if Wi-Fi is now on, after a further 3.5 seconds for the radio to settle. If Wi-Fi
	 * is still off, nothing happens until the next search.
	 */
	private void checkWifiState() {
		wifi = (WifiManager) getParent().getSystemService(Context.WIFI_SERVICE);

		if (wifi.isWifiEnabled())
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					startScanWifi();
				}

			}, 3500);
	}

	/**
	 * The wait dialog shown here is dismissed by the receiver, by getWifiResult when nothing is
	 * found, or by TaskGetServerWifi.
	 */
	private void startScanWifi() {
		isWifiDisable = false;
		if (waitDlg != null)
			waitDlg.show();
		wifi.startScan();
	}

	/**
	 * On an empty result, the previous arrWifi is kept and only re-sorted and redrawn. Otherwise
	 * the list is rebuilt, shown at once in signal order, and then reordered when the server reply
	 * arrives. The wait dialog stays open until that reply.
	 */
	private void getWifiResult(List<ScanResult> arrResults) {
		if (arrResults.size() == 0) {
			Toast.makeText(this, "搜索的wifi没有。", Toast.LENGTH_SHORT).show();
			if (waitDlg != null)
				waitDlg.dismiss();
		} else {
			arrWifi.clear();
			for (ScanResult results : arrResults) {
				// Maps RSSI to a bucket from 0 to 4. For example, -50 dBm or stronger gives 4, and
				// -100 dBm or weaker gives 0. The row icon uses this bucket as its image level.
				int level = WifiManager.calculateSignalLevel(results.level, 5);
				WifiInfo info = new WifiInfo();
				info.setBSSID(results.BSSID);
				info.setSSID(results.SSID);
				info.setLevel(level);
				info.setFrequency(results.frequency);
				info.setOpen(Utils.checkWifiState(results.capabilities));

				// When no network is connected, the connection BSSID can be null, and equals then
				// returns false, so no row is marked as connected.
				if (results.BSSID.equals(wifi.getConnectionInfo().getBSSID())) {
					info.setConnected(true);
					info.setMac(wifi.getConnectionInfo().getMacAddress());
				}

				arrWifi.add(info);
			}
			new TaskGetServerWifi().execute();	
		}

		Collections.sort(arrWifi, levelComparator);
		setAdapter();
	}

	// Orders networks by signal level, strongest first
	final Comparator<WifiInfo> levelComparator = new Comparator<WifiInfo>() {
		@Override
		public int compare(WifiInfo object1, WifiInfo object2) {
			// Returns 1 when the first item is weaker, so it sorts later. For example, levels 2
			// and 4 give 1, which puts the level-4 network first. Equal levels give 0, and because
			// Collections.sort is stable, scan order is kept for them.
			return object1.getLevel() < object2.getLevel() ? 1 : (object1.getLevel() > object2.getLevel() ? -1 : 0);
		}
	};

	/**
	 * Joins all BSSIDs with commas in list order, for example a,b,c; an empty list gives an empty
	 * string.
	 */
	private String getBSSIDList() {
		String strBSSId = "";
		for (int i = 0; i < arrWifi.size(); i++) {
			if (strBSSId.equals(""))
				strBSSId = arrWifi.get(i).getBSSID();
			else strBSSId += "," + arrWifi.get(i).getBSSID();
		}

		return strBSSId;
	}

	/**
	 * Row views cached in the row's tag so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout liWifi;
		ImageView ivWifi;
		ImageView ivState;
		TextView tvName;
		TextView tvConnection;
		LinearLayout liLine;
	}

	/**
	 * getItem returns null, so callers must index arrWifi by position.
	 */
	private class WifiAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public WifiAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
				holder.liWifi = (LinearLayout) convertView.findViewById(R.id.liWifi);
				holder.ivWifi = (ImageView) convertView.findViewById(R.id.ivWifi);
				holder.ivState = (ImageView) convertView.findViewById(R.id.ivState);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvConnection = (TextView) convertView.findViewById(R.id.tvConnection);
				holder.liLine = (LinearLayout) convertView.findViewById(R.id.liLine);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			WifiInfo wifiInfo = arrWifi.get(position);

			// The divider is hidden only on the last row.
			if (position != arrWifi.size() - 1)
				holder.liLine.setVisibility(View.VISIBLE);
			else holder.liLine.setVisibility(View.GONE);

			if (wifiInfo != null) {
				if (wifiInfo.isOpen()) {
					holder.ivWifi.setImageResource(R.drawable.bg_wifi_unlock_level);
				} else {
					holder.ivWifi.setImageResource(R.drawable.bg_wifi_lock_level);
				}
				holder.ivWifi.setImageLevel(wifiInfo.getLevel());

				holder.tvName.setText(wifiInfo.getSSID());
				// The badge appears only for server-registered networks; a price of 0 selects the
				// free icon.
				if (wifiInfo.isServerWifi()) {
					holder.ivState.setVisibility(View.VISIBLE);
					if (wifiInfo.getPrice() == 0)
						holder.ivState.setImageResource(R.drawable.icon_circle_green_free);
					else holder.ivState.setImageResource(R.drawable.icon_circle_green);
				} else {
					holder.ivState.setVisibility(View.INVISIBLE);
				}

				if (wifiInfo.isConnected())
					holder.tvConnection.setVisibility(View.VISIBLE);
				else holder.tvConnection.setVisibility(View.INVISIBLE);

				// The position is stored as a string tag and parsed back on click. Because
				// recycled views get a fresh tag and listener on every bind, a click always refers
				// to the position the row is showing now.
				holder.liWifi.setTag(String.valueOf(position));
				holder.liWifi.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// A failed parse or a stale position is swallowed, so the click simply
							// does nothing.
							int pos = Integer.parseInt((String) v.getTag());
							onWifiClick(pos);
						} catch (Exception e) { }
					}
				});
			}

			return convertView;
		}
	}

	public void onRefresh(View v) {
		startWifiSearch();
	}

	/**
	 * Linear search by BSSID. As a side effect it flags the match as a server network, and
	 * TaskGetServerWifi relies on that flag to split arrWifi. It returns null when the server's
	 * network was not seen in this scan.
	 */
	private WifiInfo getServerWifiFromScanList(String strBSSID) {
		for (int i = 0; i < arrWifi.size(); i++) {
			if (arrWifi.get(i).getBSSID().equals(strBSSID)) {
				arrWifi.get(i).setServerWifi(true);
				return arrWifi.get(i);
			}
		}

		return null;
	}

	/**
	 * The branches cover these cases. A connected server network with a stored connect time (not
	 * -1) gets the connected dialog, which offers disconnecting or showing time and fee. Every
	 * other case gets the connect dialog. From that dialog, an open network joins directly. A
	 * secured server network fetches its password when the price is 0, or opens
	 * WifiConnectionRequestActivity when it is paid. A secured non-server network opens
	 * ConnectWifiActivity.
	 */
	private void onWifiClick(int pos) {
		selWifiInfo = arrWifi.get(pos);

		if (selWifiInfo.isConnected()) {
			if (selWifiInfo.isServerWifi()) {
				if (UtilsMe.getCurrentWifiConnectTime(this) != -1) {
					AlertDlg alertDlg = new AlertDlg(this, AlertDlg.TYPE_CONNECTED_WIFI, selWifiInfo.getSSID(), Utils.getScreenWidth(this));
					alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							AlertDlg dlg = (AlertDlg) dialog;
							// The dialog reports the user's choice through m_nReturnType, which is
							// read only once the dialog is dismissed.
							if (dlg.m_nReturnType == AlertDlg.RETURN_TYPE_DISCONNECTION) 
								new TaskDisConnectWifi(selWifiInfo.getBSSID()).execute();
							else if (dlg.m_nReturnType == AlertDlg.RETURN_TYPE_CONNECTION_TIME)
								showConnectedTimeAndFee();
						}
					});
					alertDlg.show();
				} else {
					AlertDlg alertDlg = new AlertDlg(this, AlertDlg.TYPE_DISCONNECTED_WIFI, selWifiInfo.getSSID(), Utils.getScreenWidth(this));
					alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							AlertDlg dlg = (AlertDlg) dialog;
							if (dlg.m_nReturnType == AlertDlg.RETURN_TYPE_CONNECTION) {
								if (selWifiInfo.isOpen()) {
									connectToOPEN_WIFI(selWifiInfo.getSSID());
								} else {
									if (selWifiInfo.getPrice() == 0) {
										new TaskConnectServerFreeWifi().execute();
									} else {
										Intent it = new Intent(SearchWifiMainActivity.this, WifiConnectionRequestActivity.class);
										it.putExtra("WIFIINFO", selWifiInfo);
										startActivity(it);
									}
								}
							}
						}
					});
					alertDlg.show();
				}
			} else {
				AlertDlg alertDlg = new AlertDlg(this, AlertDlg.TYPE_DISCONNECTED_WIFI, selWifiInfo.getSSID(), Utils.getScreenWidth(this));
				alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						AlertDlg dlg = (AlertDlg) dialog;
						if (dlg.m_nReturnType == AlertDlg.RETURN_TYPE_CONNECTION) {
							if (selWifiInfo.isOpen()) {
								connectToOPEN_WIFI(selWifiInfo.getSSID());
							} else {
								Intent it = new Intent(SearchWifiMainActivity.this, ConnectWifiActivity.class);
								it.putExtra("WIFIINFO", selWifiInfo);
								startActivity(it);
							}
						}
					}
				});
				alertDlg.show();
			}
		} else {
			AlertDlg alertDlg = new AlertDlg(this, AlertDlg.TYPE_DISCONNECTED_WIFI, selWifiInfo.getSSID(), Utils.getScreenWidth(this));
			alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					AlertDlg dlg = (AlertDlg) dialog;
					if (dlg.m_nReturnType == AlertDlg.RETURN_TYPE_CONNECTION) {
						if (selWifiInfo.isServerWifi()) {
							if (selWifiInfo.isOpen()) {
								connectToOPEN_WIFI(selWifiInfo.getSSID());
							} else {
								if (selWifiInfo.getPrice() == 0) {
									new TaskConnectServerFreeWifi().execute();
								} else {
									Intent it = new Intent(SearchWifiMainActivity.this, WifiConnectionRequestActivity.class);
									it.putExtra("WIFIINFO", selWifiInfo);
									startActivity(it);
								}
							}
						} else {
							if (selWifiInfo.isOpen()) {
								connectToOPEN_WIFI(selWifiInfo.getSSID());
							} else {
								Intent it = new Intent(SearchWifiMainActivity.this, ConnectWifiActivity.class);
								it.putExtra("WIFIINFO", selWifiInfo);
								startActivity(it);
							}
						}
					}
				}
			});
			alertDlg.show();
		}
	}

	/**
	 * The SSID must be wrapped in quotes for WifiConfiguration, and KeyMgmt.NONE marks the network
	 * as open. enableNetwork with true disables the other saved networks, and the disconnect and
	 * reconnect calls make the switch happen now.
	 */
	private void connectToOPEN_WIFI(String networkSSID) {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + networkSSID + "\"";
		wc.hiddenSSID = true;
		wc.priority = 12245933;
		wc.status = WifiConfiguration.Status.ENABLED;
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		final int id = wifiManager.addNetwork(wc);
		wifiManager.disconnect();
		wifiManager.enableNetwork(id, true);
		wifiManager.reconnect();

		if (waitDlg != null)
			waitDlg.show();

		// Give the connection time to come up before checking the result
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// The server flag is read when the check runs, from whatever selWifiInfo is at
				// that moment.
				checkOpenConnectionResult(selWifiInfo.isServerWifi());
			}

		}, 7000);
	}

	/**
	 * Unlike the open path, the configuration is saved so that it persists. The network id is
	 * passed on to the check, which stores it so that disconnectWifi can later remove this
	 * network.
	 */
	private void connectToWifi(String strSSID, String strPwd) {
		WifiConfiguration wc = saveWPAConfig(strSSID, strPwd);
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		final int added = wifiManager.addNetwork(wc);
		wifiManager.saveConfiguration();
		
		wifiManager.enableNetwork(added, true);
	
		if (waitDlg != null)
			waitDlg.show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				checkConnectionResult(added);
			}

		}, 7000);
	}
	
	/**
	 * Only builds the configuration and does not add it. It uses quoted SSID and key, WPA-PSK key
	 * management with the RSN protocol, and allows both TKIP and CCMP for the group and pairwise
	 * ciphers.
	 */
	private WifiConfiguration saveWPAConfig(String networkSSID, String password) {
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
	
	/**
	 * The stored connect time is -1 when no connection is recorded. The elapsed time and fee are
	 * computed before that check, but they are shown only when a time exists.
	 */
	private void showConnectedTimeAndFee() {
		long lConnectTime = UtilsMe.getCurrentWifiConnectTime(this);
		long lDelayedTime = Utils.getDelayedTimeToCurrent(lConnectTime);

		String strConnectedTime = Utils.getDelayedTimeString(lDelayedTime);

		double price = selWifiInfo.getPrice();
		String strTotalPrice = Utils.getConsumePrice(lDelayedTime, price);
		
		if (lConnectTime != -1) {
			AlertDlg alertDlg = new AlertDlg(this, strConnectedTime, strTotalPrice, Utils.getScreenWidth(this));
			alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			alertDlg.show();
		} else {
			Toast.makeText(this, " 不能收取连接信息。", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only networks added by connectToWifi have a stored id; open joins store -1, so nothing is
	 * removed for them. A failure while removing is swallowed, so the stored current network and
	 * the alarm are still cleared.
	 */
	private void disconnectWifi() {
		int netId = UtilsMe.getCurrentWifiNetworkId(this);
		if (netId != -1) {
			try {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiManager.removeNetwork(UtilsMe.getCurrentWifiNetworkId(this));
				wifiManager.saveConfiguration();
			} catch (Exception e) { }
		}

		Utils.disConnectWifi(this);
		UtilsMe.deleteCurrentWifi(this);

		Utils.cancelAlarm(this);
	}
	
	/**
	 * Success needs both a matching BSSID and a non-empty MAC address. A match with no MAC is
	 * reported as a weak signal. A BSSID mismatch is treated as a wrong password and sends the
	 * user to ConnectWifiActivity to enter it again.
	 */
	private void checkConnectionResult(int nNetworkId) {
		if (waitDlg != null)
			waitDlg.dismiss();

		if (selWifiInfo.getBSSID().equals(Utils.getConnectedWifiBSSID(this))) {
			String strMac = Utils.getCurrentMacAddress(this, (WifiManager) getSystemService(Context.WIFI_SERVICE));

			if (strMac != null && !strMac.equals("")) {
				Toast.makeText(this, selWifiInfo.getSSID() + " 连接成功！", Toast.LENGTH_SHORT).show();

				try {
					// The id, password and connect time stored here are what disconnectWifi and
					// showConnectedTimeAndFee read later.
					UtilsMe.setCurrentWifiNetworkId(this, nNetworkId);
					UtilsMe.setCurrentWifi(this, selWifiInfo.getBSSID(), selWifiInfo.getSSID(), selWifiInfo.getPwd(),
							System.currentTimeMillis());

					Utils.cancelAlarm(this);
					startWifiSearch();
					isRefresh = true;
					
				} catch (Exception e) { }
			} else 
				Toast.makeText(this, selWifiInfo.getSSID() + " Wi-Fi信号不好。请再连接。", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Wi-Fi 密码被修改了。请重新输入密码", Toast.LENGTH_SHORT).show();

			Intent it = new Intent(SearchWifiMainActivity.this, ConnectWifiActivity.class);
			it.putExtra("WIFIINFO", selWifiInfo);
			startActivity(it);
		}
	}

	/**
	 * Records the network with id -1 and an empty password, since open networks have no saved
	 * configuration. A server network rescans and reports the connection. Any other network is
	 * registered with the server, and that task rescans when it finishes.
	 */
	private void checkOpenConnectionResult(boolean isServerWifi) {
		if (waitDlg != null)
			waitDlg.dismiss();

		if (selWifiInfo.getBSSID().equals(Utils.getConnectedWifiBSSID(this))) {
			String strMac = Utils.getCurrentMacAddress(this, (WifiManager) getSystemService(Context.WIFI_SERVICE));

			if (strMac != null && !strMac.equals("")) {
				Toast.makeText(this, selWifiInfo.getSSID() + " 连接成功！", Toast.LENGTH_SHORT).show();

				try {
					UtilsMe.setCurrentWifiNetworkId(this, -1);
					UtilsMe.setCurrentWifi(this, selWifiInfo.getBSSID(), selWifiInfo.getSSID(), "",
							System.currentTimeMillis());
					
					if (isServerWifi) {
						startWifiSearch();
						isRefresh = true;
						
						new TaskConnectServerOpenWifi().execute();
					} else {
						new TaskRegisterWifiWithoutManager().execute();	
					}
				} catch (Exception e) { }
			} else 
				Toast.makeText(this, selWifiInfo.getSSID() + " Wi-Fi 信号不好。请再连接。", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Wi-Fi 连接失败。", Toast.LENGTH_SHORT).show();
		}
	}

	public class WifiBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				// Scans the app did not ask for are ignored apart from closing the wait dialog, so
				// a system scan cannot replace the list shown.
				if (isRefresh) {
					isRefresh = false;
					getWifiResult(wifi.getScanResults());
				} else {
					if (waitDlg != null)
						waitDlg.dismiss();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns false without reaching super, so the activity's default back
		// handling, which would finish it, never runs; other keys go to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Both receivers must be unregistered before super so that neither can fire into a
		// destroyed activity.
		unregisterReceiver(wifiReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newsReceiver);
		super.onDestroy();
	}

	/**
	 * onPreExecute runs on the main thread, so the BSSID list is built from arrWifi there. The
	 * wait dialog is closed whatever the outcome. If the request fails, parsing fails, or the
	 * status is not 1, the scan-sorted list stays as it is.
	 */
	private class TaskGetServerWifi extends AsyncTask<Void, Void, Void> {
		String m_strRep;
		boolean m_bIsFailed = false;

		List<NameValuePair> m_paramList;

		@Override
		protected void onPreExecute() {	
			super.onPreExecute();

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(SearchWifiMainActivity.this)));
			m_paramList.add(new BasicNameValuePair("BSSIDList", getBSSIDList()));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(SearchWifiMainActivity.this,
						GlobalConst.URL_GET_NEAR_WITH_LOGIN, m_paramList);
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

			if (!m_bIsFailed) {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					if (repJson.getString("status").equals("1")) {
						JSONArray arrJson = repJson.getJSONArray("wifiList");
						ArrayList<WifiInfo> arrServer = new ArrayList<WifiInfo>();
						for (int i = 0; i < arrJson.length(); i++) {
							// Server data supplies price and service times, but connection state,
							// level, frequency and openness are copied from the live scan. Server
							// networks that are absent from this scan are dropped.
							WifiInfo serverInfo = new WifiInfo(arrJson.getJSONObject(i));
							WifiInfo scanInfo = getServerWifiFromScanList(serverInfo.getBSSID());
							if (scanInfo != null) {
								serverInfo.setConnected(scanInfo.isConnected());
								serverInfo.setLevel(scanInfo.getLevel());
								serverInfo.setFrequency(scanInfo.getFrequency());
								serverInfo.setOpen(scanInfo.isOpen());
								serverInfo.setServerWifi(true);
								arrServer.add(serverInfo);
							}
						}

						// Only entries that getServerWifiFromScanList did not flag go into this
						// group, so each scanned network appears exactly once.
						ArrayList<WifiInfo> arrNear = new ArrayList<WifiInfo>();
						for (int i = 0; i < arrWifi.size(); i++) {
							if (!arrWifi.get(i).isServerWifi())
								arrNear.add(arrWifi.get(i));
						}

						Collections.sort(arrServer, levelComparator);					
						Collections.sort(arrNear, levelComparator);

						// Registered networks are listed before the other nearby ones
						arrWifi.clear();
						arrWifi.addAll(arrServer);
						arrWifi.addAll(arrNear);

						setAdapter();
					}
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * Reports an open server network as connected, sending a use time of 0 and a price of 0.
	 */
	private class TaskConnectServerOpenWifi extends AsyncTask<Void, Void, Void> {
		String m_strRep;
		boolean m_bIsFailed = false;

		List<NameValuePair> m_paramList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(SearchWifiMainActivity.this)));
			m_paramList.add(new BasicNameValuePair("BSSID", selWifiInfo.getBSSID()));
			m_paramList.add(new BasicNameValuePair("useTime", "0"));
			m_paramList.add(new BasicNameValuePair("price", "0"));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(SearchWifiMainActivity.this,
						GlobalConst.URL_WIFI_CONNECT, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				JSONObject repJson = new JSONObject(m_strRep);
				if (repJson.getString("status").equals("-1")) {

				} else if (repJson.getString("status").equals("1")) {
	
				} else if (repJson.getString("status").equals("0")) {

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the password of a free, secured server network and then connects with connectToWifi.
	 * On status 1, the returned password is stored in selWifiInfo first, so that
	 * checkConnectionResult can save it.
	 */
	private class TaskConnectServerFreeWifi extends AsyncTask<Void, Void, Void> {
		String m_strRep;
		boolean m_bIsFailed = false;
		boolean m_bTimeOver = false;

		List<NameValuePair> m_paramList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (waitDlg != null)
				waitDlg.show();
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			double dHour = 0;
			try {
				// A service window is set, so check the server time against it first
				if (!Utils.getHMStringFromLong(selWifiInfo.getStartTime()).equals("00:00")
						|| !Utils.getHMStringFromLong(selWifiInfo.getEndTime()).equals("00:00")) {
					m_paramList = new ArrayList<NameValuePair>();
					m_strRep = Utils.postHttpSSL(SearchWifiMainActivity.this,
							GlobalConst.URL_GET_SERVER_TIME, m_paramList);
					JSONObject repJson = new JSONObject(m_strRep);
					if (repJson.getString("status").equals("1")) {
						long lServerTime = repJson.getLong("time");
						// A result of -1 means the server time is outside the service window, and
						// the task stops without requesting a connection. If the time request
						// returns a status other than 1, the use time stays 0 and the connect
						// request still goes out.
						dHour = Utils.getRequestTime(lServerTime, selWifiInfo.getStartTime(),
								selWifiInfo.getEndTime());
						if (dHour == -1) {
							m_bTimeOver = true;
							return null;
						}
					}
				}

				m_paramList = new ArrayList<NameValuePair>();
				m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(SearchWifiMainActivity.this)));
				m_paramList.add(new BasicNameValuePair("BSSID", selWifiInfo.getBSSID()));
				m_paramList.add(new BasicNameValuePair("useTime", String.valueOf(dHour)));
				m_paramList.add(new BasicNameValuePair("price", "0"));
				m_strRep = Utils.postHttpSSL(SearchWifiMainActivity.this,
						GlobalConst.URL_WIFI_CONNECT, m_paramList);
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

			if (m_bIsFailed) {
				Toast.makeText(SearchWifiMainActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			} else if (m_bTimeOver) {
				Toast.makeText(SearchWifiMainActivity.this, "当前服务器的时间不在WiFi的服务时间。", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					if (repJson.getString("status").equals("-1")) {
						Toast.makeText(SearchWifiMainActivity.this, "连接申请失败.", Toast.LENGTH_SHORT).show();
					} else if (repJson.getString("status").equals("1")) {
						selWifiInfo.setPwd(repJson.getString("wifiPWD"));
						connectToWifi(selWifiInfo.getSSID(), selWifiInfo.getPwd());
					} else if (repJson.getString("status").equals("0")) {
						Toast.makeText(SearchWifiMainActivity.this, "申请的时间超过.\n请重新设置时间.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SearchWifiMainActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Registers a network joined without a password, sending price 0, a 00:00 to 00:00 window, the
	 * device MAC address and isManager set to 0.
	 */
	private class TaskRegisterWifiWithoutManager extends AsyncTask<Void, Void, Void> {
		String m_strRep;
		boolean m_bIsFailed = false;

		List<NameValuePair> m_paramList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(SearchWifiMainActivity.this)));
			m_paramList.add(new BasicNameValuePair("SSID", selWifiInfo.getSSID()));
			m_paramList.add(new BasicNameValuePair("BSSID", selWifiInfo.getBSSID()));
			m_paramList.add(new BasicNameValuePair("wifiPWD", selWifiInfo.getPwd()));
			m_paramList.add(new BasicNameValuePair("price", "0"));
			m_paramList.add(new BasicNameValuePair("startTime", "00:00"));
			m_paramList.add(new BasicNameValuePair("endTime", "00:00"));

			String strMac = Utils.getCurrentMacAddress(SearchWifiMainActivity.this, (WifiManager) getSystemService(Context.WIFI_SERVICE));
			m_paramList.add(new BasicNameValuePair("MAC", strMac));

			m_paramList.add(new BasicNameValuePair("isManager", "0"));
			m_paramList.add(new BasicNameValuePair("freePhoneList", ""));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(SearchWifiMainActivity.this,
						GlobalConst.URL_WIFI_REGISTER, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Rescans whether or not registration succeeded.
			startWifiSearch();
			isRefresh = true;
		}
	}

	/**
	 * The BSSID is captured when the task is built, so a later tap does not change which network
	 * is reported.
	 */
	private class TaskDisConnectWifi extends AsyncTask<Void, Void, Void> {
		String m_strRep;
		boolean m_bIsFailed = false;

		List<NameValuePair> m_paramList;

		String m_strBSSID = "";

		public TaskDisConnectWifi(String strBSSId) {
			m_strBSSID = strBSSId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (waitDlg != null)
				waitDlg.show();

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(SearchWifiMainActivity.this)));
			m_paramList.add(new BasicNameValuePair("BSSID", m_strBSSID));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(SearchWifiMainActivity.this,
						GlobalConst.URL_DISCONNECT_WIFI, m_paramList);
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

			// A network failure keeps the local connection and its stored state. A reply that
			// cannot be parsed shows a server error and also stops there. Any parsed status, not
			// only 1, goes on to disconnect locally and rescan.
			if (m_bIsFailed) {
				Toast.makeText(SearchWifiMainActivity.this, "断开失败。", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					if (repJson.getString("status").equals("1")) {

					} else if (repJson.getString("status").equals("-1")) {

					}
				} catch (Exception e) {
					Toast.makeText(SearchWifiMainActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
					return;
				}
				
				disconnectWifi();
				startWifiSearch();
				isRefresh = true;
			}
		}
	}

	/**
	 * Updates the badge only while the screen is visible; onResume catches up on anything missed
	 * while it was paused.
	 */
	public BroadcastReceiver newsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (GlobalConst.BROADCAST_NEWS.equals(action)) {
					if (isAlive)
						setNews();
				}
			}
		}
	};
}
