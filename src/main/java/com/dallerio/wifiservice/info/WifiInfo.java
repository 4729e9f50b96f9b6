/*
 * Describes one hotspot, filled either field by field through setters or from a server JSON
 * object. It is Serializable so it can travel as an intent extra; WifiSettingActivity reads it
 * with getSerializableExtra. The JSON constructor reads only BSSID, SSID, wifiPWD, price,
 * startTime and endTime. Level, frequency, mac and the three flags keep their defaults there and
 * change only through the setters.
 */
package com.dallerio.wifiservice.info;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 一个热点: 扫描结果, 以及服务器给的价格、服务时间和密码。
 */
public class WifiInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String BSSID = "";
	private String SSID = "";
	private String pwd = "";
	private String mac = "";
	private int level = 0;
	private int frequency = 0;
	private double price = 0;
	private long startTime = 0;
	private long endTime = 0;
	private boolean isOpen = false;
	private boolean isServerWifi = false;
	private boolean isConnected = false;

	public WifiInfo() {
	}

	public WifiInfo(JSONObject jObj) {
		BSSID = jObj.optString("BSSID");
		SSID = jObj.optString("SSID");
		pwd = jObj.optString("wifiPWD");
		// Missing keys give "" for the strings and 0 for price and the times, so a reply without
		// times yields 0 for both.
		price = jObj.optDouble("price", 0);
		startTime = jObj.optLong("startTime");
		endTime = jObj.optLong("endTime");
	}

	public String getBSSID() { return BSSID; }
	public void setBSSID(String strBSSID) { BSSID = strBSSID; }
	public String getSSID() { return SSID; }
	public void setSSID(String strSSID) { SSID = strSSID; }
	public String getPwd() { return pwd; }
	public void setPwd(String strPwd) { pwd = strPwd; }
	public void setMac(String strMac) { mac = strMac; }
	public int getLevel() { return level; }
	public void setLevel(int nLevel) { level = nLevel; }
	public int getFrequency() { return frequency; }
	public void setFrequency(int nFrequency) { frequency = nFrequency; }
	public double getPrice() { return price; }
	public void setPrice(double dPrice) { price = dPrice; }
	public long getStartTime() { return startTime; }
	public long getEndTime() { return endTime; }
	public boolean isOpen() { return isOpen; }
	public void setOpen(boolean bOpen) { isOpen = bOpen; }
	public boolean isServerWifi() { return isServerWifi; }
	public void setServerWifi(boolean bServerWifi) { isServerWifi = bServerWifi; }
	public boolean isConnected() { return isConnected; }
	public void setConnected(boolean bConnected) { isConnected = bConnected; }
}
