/*
 * Lets a hotspot manager set a price, a daily service window and a list of free phone numbers,
 * then registers the hotspot on the server as manager. The hotspot comes from the WIFIINFO extra
 * or, when FROM is 1, from TaskGetWifiInfo, which loads the saved settings by BSSID and fills the
 * form; until that load ends wifiInfo is null and confirm does nothing. The free-user list goes to
 * AddFreeUserActivity and comes back through startActivityForResult. TaskRegisterWifi reads every
 * field from the views on the UI thread before posting them.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.dallerio.wifiservice.info.WifiInfo;

/**
 * AP管理设置: 价格、服务时间和免费用户, 以管理员身份注册热点。
 * FROM 0: 连接后带WIFIINFO而来; FROM 1: 从AP管理带BSSID而来, 先从服务器读取设置。
 */
public class WifiSettingActivity extends UIBaseActivity {
	/**
	 * Request code that onActivityResult matches to pick up the edited free-user list.
	 */
	public static final int REQUEST_FREE_USER = 0;

	private WifiInfo wifiInfo = null;
	private EditText etMoney;
	private TextView tvStartTime;
	private TextView tvEndTime;
	/**
	 * Phone numbers of free users. The whole list is replaced, never merged, when
	 * AddFreeUserActivity returns OK or when the server settings load.
	 */
	private ArrayList<String> arrFreeUser = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ap_setting);
		initView();

		if (getIntent().getIntExtra("FROM", 0) == 1) {
			new TaskGetWifiInfo(getIntent().getStringExtra("BSSID")).execute();
		} else {
			// Any FROM other than 1 expects a serialized WifiInfo; without one there is nothing to
			// configure, so the screen closes at once.
			wifiInfo = (WifiInfo) getIntent().getSerializableExtra("WIFIINFO");
			if (wifiInfo == null) {
				goBack();
				return;
			}
			((TextView) findViewById(R.id.tvWifiName)).setText(wifiInfo.getSSID());
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText("AP管理设置");
		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		etMoney = (EditText) findViewById(R.id.etMoney);
		tvStartTime = (TextView) findViewById(R.id.tvStartTime);
		tvEndTime = (TextView) findViewById(R.id.tvEndTime);
		tvStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(tvStartTime);
			}
		});
		tvEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(tvEndTime);
			}
		});
		findViewById(R.id.tvFreeUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(WifiSettingActivity.this, AddFreeUserActivity.class);
				it.putStringArrayListExtra("FREEUSER", arrFreeUser);
				startActivityForResult(it, REQUEST_FREE_USER);
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: hotspot known, price not empty, price parses as a double.
				// For example "3.5" passes, while "3,5" and "abc" get the invalid-price toast. The
				// value sent is the typed text, not the parsed number.
				if (wifiInfo == null) {
					return;
				}
				if (etMoney.getText().toString().equals("")) {
					Toast.makeText(WifiSettingActivity.this, "请输入价格。", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					Double.parseDouble(etMoney.getText().toString());
				} catch (Exception e) {
					Toast.makeText(WifiSettingActivity.this, "价格不正确。", Toast.LENGTH_SHORT).show();
					return;
				}
				new TaskRegisterWifi().execute();
			}
		});
		// Shows the starting count, "0人" for the empty list, until a load or a result replaces the
		// list.
		setFreeUser();
	}

	/**
	 * Opens a 24-hour picker seeded from the text view itself, so the view must hold hours and
	 * minutes separated by a colon. The chosen time is written back zero-padded: 9 and 5 become
	 * "09:05", which keeps the next parse valid.
	 */
	private void pickTime(final TextView tvTime) {
		String[] arrTime = tvTime.getText().toString().split(":");
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				tvTime.setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		}, Integer.parseInt(arrTime[0]), Integer.parseInt(arrTime[1]), true).show();
	}

	private void setFreeUser() {
		((TextView) findViewById(R.id.tvFreeUser)).setText(arrFreeUser.size() + "人");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled AddFreeUserActivity, or a result without data, leaves the current list
		// untouched.
		if (requestCode == REQUEST_FREE_USER && resultCode == RESULT_OK && data != null) {
			arrFreeUser = data.getStringArrayListExtra("FREEUSER");
			setFreeUser();
		}
	}

	private void goBack() {
		finish();
	}

	// 读取管理的热点设置
	private class TaskGetWifiInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;
		String m_strBSSID;

		public TaskGetWifiInfo(String strBSSID) {
			m_strBSSID = strBSSID;
		}

		/**
		 * Builds the request on the UI thread before doInBackground. The token comes from UtilsMe
		 * and the BSSID from the starting intent.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (waitDlg != null) waitDlg.show();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WifiSettingActivity.this)));
			m_paramList.add(new BasicNameValuePair("BSSID", m_strBSSID));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception from the POST only sets m_bIsFailed; the UI reaction waits for
				// onPostExecute on the main thread.
				m_strRep = Utils.postHttpSSL(WifiSettingActivity.this, GlobalConst.URL_GET_WIFI_INFO, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (waitDlg != null) waitDlg.dismiss();
			// A network failure closes the screen, since with FROM 1 there is no hotspot to edit
			// without the loaded settings.
			if (m_bIsFailed) {
				Toast.makeText(WifiSettingActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				goBack();
				return;
			}
			try {
				JSONObject repJson = new JSONObject(m_strRep);
				if (repJson.getString(GlobalConst._STATUS_).equals("1")) {
					wifiInfo = new WifiInfo(repJson);
					((TextView) findViewById(R.id.tvWifiName)).setText(wifiInfo.getSSID());
					etMoney.setText(Utils.getStringPointOne2Double(wifiInfo.getPrice()));
					// The server's start and end times are longs turned into hour-minute text.
					// That is the form pickTime parses and TaskRegisterWifi sends back.
					tvStartTime.setText(Utils.getHMStringFromLong(wifiInfo.getStartTime()));
					tvEndTime.setText(Utils.getHMStringFromLong(wifiInfo.getEndTime()));
					String strFree = repJson.optString("freePhoneList");
					arrFreeUser = new ArrayList<String>();
					// A missing or empty freePhoneList gives an empty list rather than one empty
					// entry; "a,b" gives two entries.
					if (!TextUtils.isEmpty(strFree)) {
						arrFreeUser.addAll(Arrays.asList(strFree.split(",")));
					}
					setFreeUser();
					return;
				}
				Toast.makeText(WifiSettingActivity.this, "获取AP信息失败。", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(WifiSettingActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
			}
			// Reached for a status other than "1" and for an unparsable reply; both close the
			// screen after their toast.
			goBack();
		}
	}

	// 注册WIFI(管理员)
	private class TaskRegisterWifi extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (waitDlg != null) waitDlg.show();
			// All parameters are read from the views here on the UI thread. Price and times go as
			// the shown text, e.g. "2.0", "08:00" and "22:30". The free list is joined with
			// commas, so two numbers become "13900000001,13900000002", the form TaskGetWifiInfo
			// splits.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WifiSettingActivity.this)));
			m_paramList.add(new BasicNameValuePair("SSID", wifiInfo.getSSID()));
			m_paramList.add(new BasicNameValuePair("BSSID", wifiInfo.getBSSID()));
			m_paramList.add(new BasicNameValuePair("wifiPWD", wifiInfo.getPwd()));
			m_paramList.add(new BasicNameValuePair("price", etMoney.getText().toString()));
			m_paramList.add(new BasicNameValuePair("startTime", tvStartTime.getText().toString()));
			m_paramList.add(new BasicNameValuePair("endTime", tvEndTime.getText().toString()));
			m_paramList.add(new BasicNameValuePair("MAC", Utils.getCurrentMacAddress(WifiSettingActivity.this,
					(WifiManager) getSystemService(Context.WIFI_SERVICE))));
			m_paramList.add(new BasicNameValuePair("isManager", "1"));
			m_paramList.add(new BasicNameValuePair("freePhoneList", TextUtils.join(",", arrFreeUser)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(WifiSettingActivity.this, GlobalConst.URL_WIFI_REGISTER, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (waitDlg != null) waitDlg.dismiss();
			// Unlike the load task, a failure here keeps the screen open with the form intact, so
			// confirm can be pressed again.
			if (m_bIsFailed) {
				Toast.makeText(WifiSettingActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject repJson = new JSONObject(m_strRep);
				// Only status "1" closes the screen; any other status or an unparsable reply
				// leaves it open after the toast.
				if (repJson.getString(GlobalConst._STATUS_).equals("1")) {
					Toast.makeText(WifiSettingActivity.this, "设置成功！", Toast.LENGTH_SHORT).show();
					goBack();
				} else {
					Toast.makeText(WifiSettingActivity.this, "设置失败。", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(WifiSettingActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
