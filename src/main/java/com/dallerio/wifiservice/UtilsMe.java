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

	public static void setUserInfo(Context context, int nInfoType, String strInfoVal) {
		if (strInfoVal == null) return;
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		if (nInfoType == GlobalConst.USER_PHONE) editor.putString("key_user_phone", strInfoVal);
		else if (nInfoType == GlobalConst.USER_PW) editor.putString("key_user_pw", strInfoVal);
		else if (nInfoType == GlobalConst.USER_TYPE) editor.putString("key_user_type", strInfoVal);
		editor.commit();
	}
	
	public static String getUserInfo(Context context, int nInfoType) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		String strResult = "";
		if (nInfoType == GlobalConst.USER_PHONE) strResult = _pref.getString("key_user_phone", "");
		else if (nInfoType == GlobalConst.USER_PW) strResult = _pref.getString("key_user_pw", "");
		else if (nInfoType == GlobalConst.USER_TYPE) strResult = _pref.getString("key_user_type", "");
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
			setUserMoneyInfo(context, GlobalConst.USER_INMONEY, jObj.getDouble("inMoney"));
			setUserMoneyInfo(context, GlobalConst.USER_MONEY, jObj.getDouble("money"));
			setUserMoneyInfo(context, GlobalConst.USER_OUTMONEY, jObj.getDouble("outMoney"));
			setUserInfo(context, GlobalConst.USER_PHONE, jObj.getString("phone"));
			setUserInfo(context, GlobalConst.USER_PW, strPassword);
			setUserInfo(context, GlobalConst.USER_TYPE, jObj.getString("userType"));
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
			setUserMoneyInfo(context, GlobalConst.USER_INMONEY, jObj.getDouble("inMoney"));
			setUserMoneyInfo(context, GlobalConst.USER_MONEY, jObj.getDouble("money"));
			setUserMoneyInfo(context, GlobalConst.USER_OUTMONEY, jObj.getDouble("outMoney"));
			setUserInfo(context, GlobalConst.USER_PHONE, jObj.getString("phone"));
			setUserInfo(context, GlobalConst.USER_TYPE, jObj.getString("userType"));
			setUserLoginState(context, true);
			bIsSuccess = true;
		} catch (Exception e) {}
		return bIsSuccess;
	}
	
	public static void deleteUserInfo(Context context) {
		try {
			setOuthToken(context, "");
			double dEmpty = 0.0;
			setUserMoneyInfo(context, GlobalConst.USER_INMONEY, dEmpty);
			setUserMoneyInfo(context, GlobalConst.USER_MONEY, dEmpty);
			setUserMoneyInfo(context, GlobalConst.USER_OUTMONEY, dEmpty);
			setUserInfo(context, GlobalConst.USER_PHONE, "");
			setUserInfo(context, GlobalConst.USER_PW, "");
			setUserInfo(context, GlobalConst.USER_TYPE, "");
		} catch (Exception e) {}
	}
	
	public static void setUserMoneyInfo(Context context, int nInfoType, double dInfoValue) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		float fVal = (float)dInfoValue;
		if (nInfoType == GlobalConst.USER_INMONEY) editor.putFloat("key_user_inmoney", fVal);
		else if (nInfoType == GlobalConst.USER_MONEY) editor.putFloat("key_user_money", fVal);
		else if (nInfoType == GlobalConst.USER_OUTMONEY) editor.putFloat("key_user_outmoney", fVal);
		editor.commit();
	}
	
	public static double getUserMoneyInfo(Context context, int nInfoType) {
		SharedPreferences _pref = context.getSharedPreferences(
				"preference_wifi_service", Context.MODE_PRIVATE);
		float fResult = 0.0f;
		if (nInfoType == GlobalConst.USER_INMONEY) fResult = _pref.getFloat("key_user_inmoney", 0.0f);
		else if (nInfoType == GlobalConst.USER_OUTMONEY) fResult = _pref.getFloat("key_user_outmoney", 0.0f);
		else if (nInfoType == GlobalConst.USER_MONEY) fResult = _pref.getFloat("key_user_money", 0.0f);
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
