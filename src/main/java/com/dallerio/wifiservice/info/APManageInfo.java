/*
 * Holds one managed hotspot parsed from a server JSON object. SSID and BSSID are empty strings
 * when absent, and a missing phoneList array leaves the phone list empty. isOpen is not read from
 * JSON: it starts false and only changeOpen flips it. getPhoneList returns the internal list
 * itself.
 */
package com.dallerio.wifiservice.info;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理的热点和现在连接的手机。
 */
public class APManageInfo {
	private String SSID = "";
	private String BSSID = "";
	private ArrayList<String> arrPhone = new ArrayList<String>();
	private boolean isOpen = false;

	public APManageInfo(JSONObject jObj) {
		SSID = jObj.optString("SSID");
		BSSID = jObj.optString("BSSID");
		JSONArray arrJson = jObj.optJSONArray("phoneList");
		for (int i = 0; arrJson != null && i < arrJson.length(); i++) {
			arrPhone.add(arrJson.optString(i));
		}
	}

	public String getSSID() { return SSID; }
	public String getBSSID() { return BSSID; }
	public ArrayList<String> getPhoneList() { return arrPhone; }
	public boolean isOpen() { return isOpen; }
	public void changeOpen() { isOpen = !isOpen; }
}
