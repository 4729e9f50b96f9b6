/*
 * Keeps the app's session, account, money, current Wi-Fi and news-count state in one private
 * SharedPreferences file named by GlobalConst.PREFERENCE_NAME, using static getter and setter
 * pairs over keys from GlobalConst. Every setter opens the file, writes through its own editor and
 * commits on its own, so a run of setters is not one combined update. setUserInfoFromJson fills
 * the session from a server JSON reply by calling the single setters in order. deleteUserInfo and
 * deleteCurrentWifi write the same defaults the getters return for missing keys, so cleared and
 * never-set values read alike. An int code from GlobalConst picks the key for the typed user and
 * money setters and getters.
 */
package com.dallerio.wifiservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONObject;

public class UtilsMe {
	/**
	 * File.mkdir creates only the last directory of GlobalConst.CACHE_DIR, so its parent must
	 * already exist; its boolean result is ignored, so a failed create is silent.
	 */
	public static void initStorage() {
		File file = new File(GlobalConst.CACHE_DIR);
		if (!file.exists()) {
			file.mkdir();
		}
	}
	
	
	/**
	 * A null token returns before anything is written, so the stored token is kept; an empty
	 * string is written normally, which is how deleteUserInfo clears it.
	 */
	public static void setOuthToken(Context context, String strOauthToken) {
		if (strOauthToken == null) return;
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString(GlobalConst.PREF_KEY_AUTHTOKEN, strOauthToken);
		// commit writes on the calling thread and returns a success flag, which is ignored here
		// and in every other setter of this class.
		editor.commit();
	}
	
	public static String getOuthToken(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns "" when no token has been stored; WAPManagementActivity sends whatever this
		// returns as its oauthToken parameter.
		return _pref.getString(GlobalConst.PREF_KEY_AUTHTOKEN, "");
	}

	/**
	 * nInfoType selects the key: USER_PHONE, USER_PW or USER_TYPE. Any other code commits an empty
	 * edit and stores nothing; a null value returns first without opening the file.
	 */
	public static void setUserInfo(Context context, int nInfoType, String strInfoVal) {
		if (strInfoVal == null) return;
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		if (nInfoType == GlobalConst.USER_PHONE) editor.putString(GlobalConst.PREF_KEY_USER_PHONE, strInfoVal);
		else if (nInfoType == GlobalConst.USER_PW) editor.putString(GlobalConst.PREF_KEY_USER_PW, strInfoVal);
		else if (nInfoType == GlobalConst.USER_TYPE) editor.putString(GlobalConst.PREF_KEY_USER_TYPE, strInfoVal);
		editor.commit();
	}
	
	public static String getUserInfo(Context context, int nInfoType) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Starts as "" so an unknown nInfoType and a missing key both return an empty string.
		String strResult = "";
		if (nInfoType == GlobalConst.USER_PHONE) strResult = _pref.getString(GlobalConst.PREF_KEY_USER_PHONE, "");
		else if (nInfoType == GlobalConst.USER_PW) strResult = _pref.getString(GlobalConst.PREF_KEY_USER_PW, "");
		else if (nInfoType == GlobalConst.USER_TYPE) strResult = _pref.getString(GlobalConst.PREF_KEY_USER_TYPE, "");
		return strResult;
	}
	
	public static void setUserLoginState(Context context, boolean isLogin) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putBoolean(GlobalConst.PREF_KEY_USER_LOGIN_STATUS, isLogin);
		editor.commit();
	}
	
	public static boolean getUserLoginState(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getBoolean(GlobalConst.PREF_KEY_USER_LOGIN_STATUS, false);
	}
	
	/**
	 * Reads oauthToken, inMoney, money, outMoney, phone and userType, writing each one as soon as
	 * it is read; a missing key or wrong type throws inside the try, so values written before it
	 * stay committed, the login flag is not set and false is returned. Example: a reply without
	 * "phone" stores the token and the three amounts, then returns false.
	 */
	public static boolean setUserInfoFromJson(Context context, JSONObject jObj, String strPassword) {
		boolean bIsSuccess = false;
		if (jObj == null) return false;
		try {
			setOuthToken(context, jObj.getString("oauthToken"));
			setUserMoneyInfo(context, GlobalConst.USER_INMONEY, jObj.getDouble("inMoney"));
			setUserMoneyInfo(context, GlobalConst.USER_MONEY, jObj.getDouble("money"));
			setUserMoneyInfo(context, GlobalConst.USER_OUTMONEY, jObj.getDouble("outMoney"));
			setUserInfo(context, GlobalConst.USER_PHONE, jObj.getString("phone"));
			// strPassword comes from the caller, not the JSON; a null value is skipped by
			// setUserInfo, keeping the old password.
			setUserInfo(context, GlobalConst.USER_PW, strPassword);
			setUserInfo(context, GlobalConst.USER_TYPE, jObj.getString("userType"));
			// The login flag is set only after every field has been written, so true is returned
			// only when all of them were read.
			setUserLoginState(context, true);
			bIsSuccess = true;
		} catch (Exception e) {}
		return bIsSuccess;
	}
	
	/**
	 * Same reads in the same order as the overload above, but with no password argument, so the
	 * stored password is left as it was.
	 */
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
	
	/**
	 * Resets token, amounts, phone, password and type to "" or 0.0, but leaves the login flag and
	 * the current Wi-Fi keys as they are.
	 */
	public static void deleteUserInfo(Context context) {
		try {
			setOuthToken(context, "");
			setUserMoneyInfo(context, GlobalConst.USER_INMONEY, 0.0);
			setUserMoneyInfo(context, GlobalConst.USER_MONEY, 0.0);
			setUserMoneyInfo(context, GlobalConst.USER_OUTMONEY, 0.0);
			setUserInfo(context, GlobalConst.USER_PHONE, "");
			setUserInfo(context, GlobalConst.USER_PW, "");
			setUserInfo(context, GlobalConst.USER_TYPE, "");
		} catch (Exception e) {}
	}
	
	/**
	 * The double is narrowed to float before storing, keeping about seven significant digits:
	 * 12345678.9 is stored as 12345679.0. Unknown codes commit an empty edit.
	 */
	public static void setUserMoneyInfo(Context context, int nInfoType, double dInfoValue) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		float fVal = (float)dInfoValue;
		if (nInfoType == GlobalConst.USER_INMONEY) editor.putFloat(GlobalConst.PREF_KEY_USER_INMONEY, fVal);
		else if (nInfoType == GlobalConst.USER_MONEY) editor.putFloat(GlobalConst.PREF_KEY_USER_MONEY, fVal);
		else if (nInfoType == GlobalConst.USER_OUTMONEY) editor.putFloat(GlobalConst.PREF_KEY_USER_OUTMONEY, fVal);
		editor.commit();
	}
	
	public static double getUserMoneyInfo(Context context, int nInfoType) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The checks run in a different order from the setter but map each code to the same key;
		// the float is widened back to double, so any rounding from setUserMoneyInfo remains.
		// Unknown codes return 0.0.
		float fResult = 0.0f;
		if (nInfoType == GlobalConst.USER_INMONEY) fResult = _pref.getFloat(GlobalConst.PREF_KEY_USER_INMONEY, 0.0f);
		else if (nInfoType == GlobalConst.USER_OUTMONEY) fResult = _pref.getFloat(GlobalConst.PREF_KEY_USER_OUTMONEY, 0.0f);
		else if (nInfoType == GlobalConst.USER_MONEY) fResult = _pref.getFloat(GlobalConst.PREF_KEY_USER_MONEY, 0.0f);
		return fResult;
	}
	
	/**
	 * Null is ignored; any other string, an empty one included, replaces the stored value.
	 */
	public static void setGetuiCid(Context context, String strCid) {
		if (strCid == null) return;
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString(GlobalConst.PREF_KEY_GETUI_CID, strCid);
		editor.commit();
	}
	
	public static String getGetuiCid(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getString(GlobalConst.PREF_KEY_GETUI_CID, "");
	}
	
	public static void setCurrentWifi(Context context, String strBSSID, String strSSID, String strPwd, long ntime) {
		// Only strSSID and strPwd are null-checked; strBSSID is written as given. The service flag
		// is set true in the same commit, so isWifiService turns true together with the new
		// network details.
		if ((strSSID == null) || (strPwd == null)) return;
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString(GlobalConst.PREF_KEY_CUR_WIFI_BSSID, strBSSID);
		editor.putString(GlobalConst.PREF_KEY_CUR_WIFI_SSID, strSSID);
		editor.putString(GlobalConst.PREF_KEY_CUR_WIFI_PWD, strPwd);
		editor.putLong(GlobalConst.PREF_KEY_CUR_WIFI_CONNECT_TIME, ntime);
		editor.putBoolean(GlobalConst.PREF_KEY_CUR_WIFI_SERVICE, true);
		editor.commit();
	}
	
	public static void deleteCurrentWifi(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString(GlobalConst.PREF_KEY_CUR_WIFI_BSSID, "");
		editor.putString(GlobalConst.PREF_KEY_CUR_WIFI_SSID, "");
		editor.putString(GlobalConst.PREF_KEY_CUR_WIFI_PWD, "");
		// -1 matches the default of getCurrentWifiConnectTime, so a cleared time and a never-saved
		// time both read -1.
		editor.putLong(GlobalConst.PREF_KEY_CUR_WIFI_CONNECT_TIME, -1);
		editor.putBoolean(GlobalConst.PREF_KEY_CUR_WIFI_SERVICE, false);
		editor.commit();
		
		// The network id has its own key and is reset in a second commit after the others, to -1,
		// the same default getCurrentWifiNetworkId returns.
		setCurrentWifiNetworkId(context, -1);
	}
	
	public static void setCurrentWifiNetworkId(Context context, int nNetworkId) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt(GlobalConst.PREF_KEY_CUR_WIFI_NETWORK_ID, nNetworkId);
		editor.commit();
	}
	
	public static int getCurrentWifiNetworkId(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getInt(GlobalConst.PREF_KEY_CUR_WIFI_NETWORK_ID, -1);
	}
	
	public static String getCurrentWifiBSSID(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getString(GlobalConst.PREF_KEY_CUR_WIFI_BSSID, "");
	}
	
	public static String getCurrentWifiSSID(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getString(GlobalConst.PREF_KEY_CUR_WIFI_SSID, "");
	}

	public static String getCurrentWifiPwd(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getString(GlobalConst.PREF_KEY_CUR_WIFI_PWD, "");
	}
	
	public static long getCurrentWifiConnectTime(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getLong(GlobalConst.PREF_KEY_CUR_WIFI_CONNECT_TIME, -1);
	}
	
	/**
	 * True only between a setCurrentWifi and the next deleteCurrentWifi; false when the key was
	 * never written.
	 */
	public static boolean isWifiService(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getBoolean(GlobalConst.PREF_KEY_CUR_WIFI_SERVICE, false);
	}
	
	public static int getNewsCount(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return _pref.getInt(GlobalConst.PREF_KEY_NEWS_COUNT, 0);
	}
	
	public static void addNewsCount(Context context) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		// Reads the current count (0 if absent) through getNewsCount, which opens the same file
		// again, and writes it plus one, so 4 becomes 5.
		int nCount = getNewsCount(context);
		editor.putInt(GlobalConst.PREF_KEY_NEWS_COUNT, ++nCount);
		editor.commit();
	}
	
	/**
	 * Overwrites the count with any int, zero or negative included, without checks.
	 */
	public static void setNewsCount(Context context, int nCount) {
		SharedPreferences _pref = context.getSharedPreferences(
				GlobalConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt(GlobalConst.PREF_KEY_NEWS_COUNT, nCount);
		editor.commit();
	}
}
