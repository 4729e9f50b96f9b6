package com.dallerio.wifiservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONObject;

public class UtilsMe {
	public static void initStorage() {
		File file = new File(GlobalConst.CACHE_DIR);
		if (!file.exists()) {
			file.mkdir();
		}
	}
	
	
	public static void setOuthToken(Context context, String strOauthToken) {
		if (strOauthToken == null) return;
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("key_authtoken", strOauthToken);
		editor.commit();
	}
	
	public static String getOuthToken(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getString("key_authtoken", "");
	}

	// Info types: 4 = phone, 5 = password, 7 = user type
	public static void setUserInfo(Context context, int nInfoType, String strInfoVal) {
		if (strInfoVal == null) return;
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		if (nInfoType == 4) editor.putString("key_user_phone", strInfoVal);
		else if (nInfoType == 5) editor.putString("key_user_pw", strInfoVal);
		else if (nInfoType == 7) editor.putString("key_user_type", strInfoVal);
		editor.commit();
	}
	
	public static String getUserInfo(Context context, int nInfoType) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		String strResult = "";
		if (nInfoType == 4) strResult = _pref.getString("key_user_phone", "");
		else if (nInfoType == 5) strResult = _pref.getString("key_user_pw", "");
		else if (nInfoType == 7) strResult = _pref.getString("key_user_type", "");
		return strResult;
	}
	
	public static void setUserLoginState(Context context, boolean isLogin) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putBoolean("key_user_login_status", isLogin);
		editor.commit();
	}
	
	public static boolean getUserLoginState(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getBoolean("key_user_login_status", false);
	}
	
	public static boolean setUserInfoFromJson(Context context, JSONObject jObj, String strPassword) {
		boolean bIsSuccess = false;
		if (jObj == null) return false;
		try {
			setOuthToken(context, jObj.getString("oauthToken"));
			setUserMoneyInfo(context, 1, jObj.getDouble("inMoney"));
			setUserMoneyInfo(context, 2, jObj.getDouble("money"));
			setUserMoneyInfo(context, 3, jObj.getDouble("outMoney"));
			setUserInfo(context, 4, jObj.getString("phone"));
			setUserInfo(context, 5, strPassword);
			setUserInfo(context, 7, jObj.getString("userType"));
			setUserLoginState(context, true);
			bIsSuccess = true;
		} catch (Exception e) {}
		return bIsSuccess;
	}
	
	public static boolean setUserInfoFromJson(Context context, JSONObject jObj) {
		boolean bIsSuccess = false;
		if (jObj == null) return false;
		try {
			
			setOuthToken(context, jObj.getString("oauthToken"));
			setUserMoneyInfo(context, 1, jObj.getDouble("inMoney"));
			setUserMoneyInfo(context, 2, jObj.getDouble("money"));
			setUserMoneyInfo(context, 3, jObj.getDouble("outMoney"));
			setUserInfo(context, 4, jObj.getString("phone"));
			setUserInfo(context, 7, jObj.getString("userType"));
			setUserLoginState(context, true);
			bIsSuccess = true;
		} catch (Exception e) {}
		return bIsSuccess;
	}
	
	public static void deleteUserInfo(Context context) {
		try {
			setOuthToken(context, "");
			double dEmpty = 0.0;
			setUserMoneyInfo(context, 1, dEmpty);
			setUserMoneyInfo(context, 2, dEmpty);
			setUserMoneyInfo(context, 3, dEmpty);
			setUserInfo(context, 4, "");
			setUserInfo(context, 5, "");
			setUserInfo(context, 7, "");
		} catch (Exception e) {}
	}
	
	// Money types: 1 = in money, 2 = money, 3 = out money
	public static void setUserMoneyInfo(Context context, int nInfoType, double dInfoValue) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		float fVal = (float)dInfoValue;
		if (nInfoType == 1) editor.putFloat("key_user_inmoney", fVal);
		else if (nInfoType == 2) editor.putFloat("key_user_money", fVal);
		else if (nInfoType == 3) editor.putFloat("key_user_outmoney", fVal);
		editor.commit();
	}
	
	public static double getUserMoneyInfo(Context context, int nInfoType) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		float fResult = 0.0f;
		if (nInfoType == 1) fResult = _pref.getFloat("key_user_inmoney", 0.0f);
		else if (nInfoType == 3) fResult = _pref.getFloat("key_user_outmoney", 0.0f);
		else if (nInfoType == 2) fResult = _pref.getFloat("key_user_money", 0.0f);
		return fResult;
	}
	
	public static void setGetuiCid(Context context, String strCid) {
		if (strCid == null) return;
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("key_getui_cid", strCid);
		editor.commit();
	}
	
	public static String getGetuiCid(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getString("key_getui_cid", "");
	}
	
	public static void setCurrentWifi(Context context, String strBSSID, String strSSID, String strPwd, long ntime) {
		if ((strSSID == null) || (strPwd == null)) return;
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("key_cur_wifi_bssid", strBSSID);
		editor.putString("key_cur_wifi_ssid", strSSID);
		editor.putString("key_cur_wifi_pwd", strPwd);
		editor.putLong("key_cur_wifi_connect_time", ntime);
		editor.putBoolean("key_cur_wifi_service", true);
		editor.commit();
	}
	
	public static void deleteCurrentWifi(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("key_cur_wifi_bssid", "");
		editor.putString("key_cur_wifi_ssid", "");
		editor.putString("key_cur_wifi_pwd", "");
		editor.putLong("key_cur_wifi_connect_time", -1);
		editor.putBoolean("key_cur_wifi_service", false);
		editor.commit();
		
		setCurrentWifiNetworkId(context, -1);
	}
	
	public static void setCurrentWifiNetworkId(Context context, int nNetworkId) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt("key_cur_wifi_service_network_id", nNetworkId);
		editor.commit();
	}
	
	public static int getCurrentWifiNetworkId(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getInt("key_cur_wifi_service_network_id", -1);
	}
	
	public static String getCurrentWifiBSSID(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getString("key_cur_wifi_bssid", "");
	}
	
	public static String getCurrentWifiSSID(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getString("key_cur_wifi_ssid", "");
	}

	public static String getCurrentWifiPwd(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getString("key_cur_wifi_pwd", "");
	}
	
	public static long getCurrentWifiConnectTime(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getLong("key_cur_wifi_connect_time", -1);
	}
	
	public static boolean isWifiService(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getBoolean("key_cur_wifi_service", false);
	}
	
	public static int getNewsCount(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		return _pref.getInt("key_news_count", 0);
	}
	
	public static void addNewsCount(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		int nCount = getNewsCount(context);
		editor.putInt("key_news_count", ++nCount);
		editor.commit();
	}
	
	public static void setNewsCount(Context context, int nCount) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt("key_news_count", nCount);
		editor.commit();
	}
}
