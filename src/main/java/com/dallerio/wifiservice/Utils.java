/*
 * Static helpers for an Android app: they fetch and post text over Apache HTTP clients, turn
 * streams into strings, query network and Wi-Fi state, convert screen units, and format times,
 * durations and prices. The four request methods each build a new client through
 * createHttpClientWithCache and send one request with a "Connection: close" header. Each hands the
 * response body to convertStreamToString as UTF-8. The class holds no fields, so no call depends
 * on an earlier one, though isUsingWiFi and isUsingMobileData are instance methods and need an
 * object. scheduleAlarm and cancelAlarm build equal PendingIntents, so the second removes what the
 * first set.
 */
package com.dallerio.wifiservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Utils {

    /**
     * Builds a client with "http" on port 80 and "https" on port 443, so the URL's scheme picks
     * plain or TLS sockets. cTimeout is the connect timeout and sTimeout the read timeout, both in
     * milliseconds; sTimeout also becomes the TLS handshake timeout. A null context gives no SSL
     * session cache, so each HTTPS connection negotiates a new session. The method is synchronized
     * on the class, so concurrent callers build their clients one at a time.
     */
    public synchronized static HttpClient createHttpClientWithCache(
			Context argContext,
			int cTimeout,
			int sTimeout) {
          	SSLSessionCache cache = (argContext == null) ?
          		null : new SSLSessionCache(argContext); 
          	
     		HttpParams params = new BasicHttpParams();
     		HttpProtocolParams.setVersion(params,
     		           				HttpVersion.HTTP_1_1);
     		HttpProtocolParams.setContentCharset(params,
     		"utf-8");
     		HttpConnectionParams.setConnectionTimeout(params,
     				cTimeout);
     		HttpConnectionParams.setSoTimeout(params,
     				sTimeout);
     		// With expect-continue off, a POST sends its body at once instead of first waiting for
     		// a "100 Continue" reply.
     		params.setBooleanParameter("http.protocol.expect-continue", false);
     		
     		SchemeRegistry registry = new SchemeRegistry();
     		registry.register(new Scheme("http",
     			PlainSocketFactory.getSocketFactory(),
     			80)); 
     		SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.
     			getHttpSocketFactory(sTimeout,
     			cache);
     		sslSocketFactory.setHostnameVerifier(
     			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
     		registry.register(new Scheme("https",
     			sslSocketFactory, 443));
     		
     		// The thread-safe manager lets one client serve several threads, but every request
     		// method here builds its own client, so no pool is shared between calls.
     		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
     				params,
     				registry);
     		
     		return new DefaultHttpClient(manager, params);
     	}
    
	/**
	 * Uses 60-second connect and read timeouts. A ClientProtocolException is logged and the method
	 * returns "", while any other IOException is rethrown to the caller. A response with no entity
	 * also returns "".
	 */
	public static String getHttp(Context argContext, String targetURL)  throws IOException { 

		int cTimeout = 60000;
		int sTimeout = 60000;
		HttpClient httpclient = createHttpClientWithCache(argContext, cTimeout, sTimeout);
		HttpGet request = new HttpGet(targetURL);
		HttpResponse response = null; 
		String result = "";
		
		// Asks the server to close the connection after the reply, so the client built for this
		// one call keeps no idle keep-alive connection.
		request.addHeader("Connection", "close");
		
		try {
			response=httpclient.execute(request);
		} catch (ClientProtocolException e) {
			Log.d("log","ClientProtocolException");
			e.printStackTrace();
			
		} catch (IOException e) {
			Log.d("log","Network IOException");
			throw e;
		}

		if (response != null && response.getEntity() != null)
		{
			InputStream input = null;
			try {
				input = response.getEntity().getContent();
				
			} catch (IllegalStateException e) {
				Log.d("log","IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {  
				e.printStackTrace();
				Log.d("log","IOException");
			} 
			// If getContent threw, input is still null here, and convertStreamToString returns ""
			// for it.
			result = convertStreamToString(input, "utf-8");
		}
		
		return result;
	}

	/**
	 * Follows the same steps and error handling as getHttp, with the same 60-second timeouts, and
	 * also logs the whole response body at debug level.
	 */
	public static String getHttpSSL(Context argContext, String targetURL)  throws IOException {
		
		  
	    int cTimeout = 60000;
		int sTimeout = 60000;
		HttpClient httpclient = createHttpClientWithCache(argContext, cTimeout, sTimeout);
		HttpGet request = new HttpGet(targetURL);
		HttpResponse response = null; 
		String result = "";
		
		request.addHeader("Connection", "close");
		
		try {
			response=httpclient.execute(request);
		} catch (ClientProtocolException e) {
			Log.d("log","ClientProtocolException");
			e.printStackTrace();
			
		} catch (IOException e) {
			Log.d("log","Network IOException");
			throw e;
		}

		if (response != null && response.getEntity() != null)
		{
			InputStream input = null;
			Log.d("log","InputStream");
			try {
				input = response.getEntity().getContent();
				
			} catch (IllegalStateException e) {
				Log.d("log","IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {  
				e.printStackTrace();
				Log.d("log","IOException");
			} 
			result = convertStreamToString(input, "utf-8");
			Log.d("log","result = " + result);
		}
		
		return result;
	}
	
	/**
	 * Same as getHttpSSL, except that it sets a JSON Content-type header on the GET; no body is
	 * attached to the request.
	 */
	public static String getHttpSSL_WithHeaderJSon(Context argContext, String targetURL)  throws IOException {
		
		  
	    int cTimeout = 60000;
		int sTimeout = 60000;
		HttpClient httpclient = createHttpClientWithCache(argContext, cTimeout, sTimeout);
		HttpGet request = new HttpGet(targetURL);
		HttpResponse response = null; 
		String result = "";
		
		request.addHeader("Connection", "close");
		
		try {
			request.setHeader("Content-type", "application/json");
			response=httpclient.execute(request);
		} catch (ClientProtocolException e) {
			Log.d("log","ClientProtocolException");
			e.printStackTrace();
			
		} catch (IOException e) {
			Log.d("log","Network IOException");
			throw e;
		}

		if (response != null && response.getEntity() != null)
		{
			InputStream input = null;
			Log.d("log","InputStream");
			try {
				input = response.getEntity().getContent();
				
			} catch (IllegalStateException e) {
				Log.d("log","IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {  
				e.printStackTrace();
				Log.d("log","IOException");
			} 
			result = convertStreamToString(input, "utf-8");
			Log.d("log","result = " + result);
		}
		
		return result;
	}

 
	/**
	 * Uses 15-second timeouts and sends paramList as a UTF-8 form-encoded body. If that encoding
	 * fails, the failure is only logged and the POST goes out with no body. Network errors and
	 * empty responses are handled as in getHttp.
	 */
	public static String postHttpSSL(Context argContext, String targetURL, List<NameValuePair> paramList)  throws IOException {
		
		  
		    int cTimeout = 15000;
			int sTimeout = 15000;
			HttpClient httpclient = createHttpClientWithCache(argContext, cTimeout, sTimeout);
			HttpPost request = new HttpPost(targetURL);
			HttpResponse response = null; 
			String result = "";
			
        	try {
        		request.setEntity(new UrlEncodedFormEntity(paramList,"utf-8"));
			} catch (UnsupportedEncodingException e1) {
				Log.d("log","UnsupportedEncodingException");
				e1.printStackTrace();
			}
			request.addHeader("Connection", "close");
			
			try {
				response=httpclient.execute(request);
			} catch (ClientProtocolException e) {
				Log.d("log","ClientProtocolException");
				e.printStackTrace(); 
			} catch (IOException e) {
				Log.d("log","Network IOException");
				throw e;
			}

			if (response != null && response.getEntity() != null)
			{
				InputStream input = null;
				Log.d("log","InputStream");
				try {
					input = response.getEntity().getContent();
					
				} catch (IllegalStateException e) {
					Log.d("log","IllegalStateException");
					e.printStackTrace();
				} catch (IOException e) {  
					e.printStackTrace();
					Log.d("log","IOException");
				} 
				result = convertStreamToString(input, "utf-8");
				Log.d("log","result = " + result);
			}
			
			return result;
		}
	
	/**
	 * Appends "\n" to every line, so CRLF becomes LF and any non-empty result ends in a newline. A
	 * read error returns the text read so far, and no stream returns "". The stream is always closed.
	 */
	public static String convertStreamToString(InputStream is, String strCharSet) {
			if (is == null) return "";
			StringBuilder sb = new StringBuilder();
			try {
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException, so it is caught here; the result is "" and the stream is still closed.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, strCharSet));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			} catch (IOException e) {
			e.printStackTrace();
			} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			return sb.toString();
	}
	
	/** Compares version names part by part, numeric parts as numbers ("1.10" is newer than "1.9"). */
	public static int compareVersion(String strVersion1, String strVersion2) {
		String[] arrParts1 = strVersion1.split("\\.");
		String[] arrParts2 = strVersion2.split("\\.");
		// The shorter version is padded with "0" parts, so "1.0" equals "1" and "1.0.1" is newer
		// than "1". A null argument throws NullPointerException at the split.
		for (int i = 0; i < Math.max(arrParts1.length, arrParts2.length); i++) {
			String strPart1 = i < arrParts1.length ? arrParts1[i] : "0";
			String strPart2 = i < arrParts2.length ? arrParts2[i] : "0";
			// If either part is not all digits, the parts are compared as strings, and the result
			// can then be any negative or positive int rather than only -1 or 1. A digit part too
			// long for a long throws NumberFormatException.
			int nResult = (strPart1.matches("\\d+") && strPart2.matches("\\d+"))
					? Long.compare(Long.parseLong(strPart1), Long.parseLong(strPart2)) : strPart1.compareTo(strPart2);
			if (nResult != 0) return nResult;
		}
		return 0;
	}
	
	public static boolean isMobileNO(String mobiles) {   
		String telRegex = "[1][3578]\\d{9}"; // "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。   
        // matches needs the whole string to fit the pattern, so exactly 11 digits pass, as in
        // "13812345678"; spaces, dashes or a country prefix fail.
        if (TextUtils.isEmpty(mobiles)) return false;   
        else return mobiles.matches(telRegex);   
	}
	
	/**
	 * Returns true only when there is an active network and it is connected; a network that is
	 * still connecting gives false here.
	 */
	public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
}
	
	/**
	 * Unlike isOnline, this also counts CONNECTING, so it can return true before the Wi-Fi link
	 * carries traffic. It returns false when the platform reports no Wi-Fi network type.
	 */
	public boolean isUsingWiFi(Context context) {
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (networkInfo != null && (networkInfo.getState() == NetworkInfo.State.CONNECTED || networkInfo.getState() == NetworkInfo.State.CONNECTING)) {
	        return true;
	    }else {
	        return false;
	    }
	}
	
	/**
	 * Same test as isUsingWiFi, applied to the mobile network type.
	 */
	public boolean isUsingMobileData(Context context) {
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if (networkInfo != null && (networkInfo.getState() == NetworkInfo.State.CONNECTED
	        || networkInfo.getState() == NetworkInfo.State.CONNECTING)) {
	        return true;
	    }else {
	        return false;
	    }
	}
	
	public static String getConnectedWifiBSSID(Context context) { 
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
		WifiInfo wifi = wifiManager.getConnectionInfo(); 
		// Returns "" only when no WifiInfo comes back; otherwise it returns whatever BSSID the
		// platform reports, without checking that one is connected.
		if(wifi != null) { 
			return wifi.getBSSID(); 
		} else { 
			return ""; 
		}
	}
	
	public static int DPFromPixel(Context context, int pixel) {
           float scale = context.getResources().getDisplayMetrics().density;
           // Computes pixel / 1.5 * density and truncates: 30 at density 2.0 gives 40, and at
           // density 1.5 the input comes back unchanged.
           return (int)(pixel/1.5f*scale);
	}
	
	@SuppressLint("NewApi")
	public static int getScreenWidth(Activity activity) {
		Point size = new Point();
		Display d = activity.getWindowManager().getDefaultDisplay();
		// From API 11 getSize fills the Point; older platforms read width and height one at a
		// time. Either way the result is in pixels.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) d.getSize(size); 
		else {
			size.x = d.getWidth(); 
			size.y = d.getHeight(); 
		}
		
		return size.x;
	}
	
	@SuppressLint("NewApi")
	public static int getScreenHeight(Activity activity) {
		Point size = new Point();
		Display d = activity.getWindowManager().getDefaultDisplay();
		// Same lookup as getScreenWidth, returning the height instead.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) d.getSize(size); 
		else {
			size.x = d.getWidth(); 
			size.y = d.getHeight(); 
		}
		
		return size.y;
	}
	
	public static String getHMStringFromLong(long lTime) {
		  Date date = new Date(lTime);
		 
		  // Formats in the device's default time zone with a 24-hour clock, so midnight is
		  // "00:00".
		  DateFormat formatter = new SimpleDateFormat("HH:mm");
		  return formatter.format(date);
	 }
	
	public static String getHMSStringFromLong(long lTime) {
		  Date date = new Date(lTime);
		 
		  // Same as getHMStringFromLong, with seconds added.
		  DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		  return formatter.format(date);
	 }
	
	public static int getHourFromLong(long lTime) {
		int nHour = -1;
		try {
			  Date date = new Date(lTime);
			  
			  DateFormat formatter = new SimpleDateFormat("HH");
			  // Yields 0 to 23 in the default time zone; the -1 start value is returned only if
			  // formatting or parsing throws.
			  nHour = Integer.parseInt(formatter.format(date));
		} catch (Exception e) {
		}
		
		return nHour;
		  
	 }
	
	public static int getMinuteFromLong(long lTime) {
		  int nMinutes = -1;
		  try {
			    Date date = new Date(lTime);
			 
				DateFormat formatter = new SimpleDateFormat("mm");
				// Yields 0 to 59; -1 only if formatting or parsing throws.
				nMinutes = Integer.parseInt(formatter.format(date));
		} catch (Exception e) {
		}
		
		return nMinutes;
		  
	 }
	
	/**
	 * Uses only the local hour and minute of each instant and ignores the date. If the server time
	 * lies within the start-to-end range, it returns the fractional hours left until the end, less
	 * 3 minutes; otherwise it returns -1. For example, server 10:20 and end 12:50 give 2 + 27/60 =
	 * 2.45.
	 */
	public static double getRequestTime(long lServerTime, long lStartTime, long lEndTime) {
		  double nRequestTime = -1;
		  try {
			    int nServerH = getHourFromLong(lServerTime);
				int nServerM = getMinuteFromLong(lServerTime);
				int nStartH = getHourFromLong(lStartTime);
				int nStartM = getMinuteFromLong(lStartTime);
		        int nEndH = getHourFromLong(lEndTime);
			    int nEndM = getMinuteFromLong(lEndTime);
			    
			    // The range is checked by hour first. A range that crosses midnight, with the
			    // start hour above the end hour, can never pass this test and so always gives -1.
			    if ((nServerH >= nStartH) && (nServerH <= nEndH)) {
					  // In the boundary hours, the minutes decide: 09:10 with a 09:15 start is
					  // outside the range.
					  if (((nServerH == nStartH) && (nServerM < nStartM)) || ((nServerH == nEndH) && (nServerM > nEndM))) {
						  nRequestTime = -1;
					  } else {
						  // The cast makes the minute part divide fractionally. Close to the end
						  // the result can turn negative without being -1: server 12:49 and end
						  // 12:50 give -2/60.
						  nRequestTime = (nEndH - nServerH) + (float)(nEndM - nServerM -3)/60;
					  }
			    } else {
			         nRequestTime = -1;
			    }
		} catch (Exception e) {
		}
		
		return nRequestTime;
		  
	 }
	
	public static String getDateStringFromLong(long lTime) {
		  Date date = new Date(lTime);
		 
		  DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		  // Formats the date in the default time zone as year-month-day.
		  return formatter.format(date);
	 }
	
	public static String doubleToString(double dValue) {
		  
		  // Large or small magnitudes come out in scientific notation: ten million gives "1.0E7".
		  return Double.toString(dValue);
	 }
	
	public static String getTodayYesterDayYear(long smsTimeInMilis) {
		   Calendar smsTime = Calendar.getInstance();
		   smsTime.setTimeInMillis(smsTimeInMilis);

		   Calendar now = Calendar.getInstance();

		   // The "yesterday" test only compares day numbers within the same year and month, so the
		   // first of a month against the last day of the previous month falls through to the
		   // yyyy/MM/dd format.
		   if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
		       && now.get(Calendar.MONTH) == smsTime.get(Calendar.MONTH)) {

		            if (now.get(Calendar.DATE) == smsTime.get(Calendar.DATE) ){
		                return "今天";
		            }else if(now.get(Calendar.DATE) - smsTime.get(Calendar.DATE) == 1){
		                return "昨天";
		            }
		   }
		   
		   Date date = new Date(smsTimeInMilis);
		   DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		   return formatter.format(date);
}
	
	public static int convertDipToPixels(Context context, float dips)
   {
       if (context == null) return 0;
       // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 0.75 gives 7.5
       // + 0.5, so 8. A null context gives 0.
       return (int) (context.getResources().getDisplayMetrics().density * dips + 0.5f);
   }
	
	public static boolean isEmpty(String s) {
		// trim removes every character up to the space character, so tabs and newlines alone also
		// count as empty.
		return (s == null || s.length() == 0 || s.trim().length() == 0);
	}
	
	/**
	 * 断开当前Wifi连接
	 */
	public static void disConnectWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The boolean that disconnect returns is ignored, so the caller cannot tell whether the
		// request was accepted.
		wifiManager.disconnect();
	}
	
		public static boolean checkWifiState(String strCapabilites) {   
		    boolean isPublic = false;   
		      
		    if (strCapabilites == null) {   
		        isPublic = false;   
		    } else {   
		        // A capabilities string such as "[ESS]" gives true, meaning open;
		        // "[WPA2-PSK-CCMP][ESS]" gives false.
		        isPublic = strCapabilites.contains("WPA2") || strCapabilites.contains("WPA") || strCapabilites.contains("WEP") ? false : true;   
		    }   
		      
		    return isPublic;   
	}
		   
	public static int checkSecurity(WifiManager wifiManager, String ssid) {
		    // The first scan result whose SSID equals ssid decides the type. Because WPA is tested
		    // before WEP, any string containing WPA, WPA2 included, maps to the WPA type. With no
		    // match or no scan results the value stays 0.
		    List<ScanResult> networkList = wifiManager.getScanResults();   
		    int security = 0;   
		       
		    for (ScanResult network : networkList) {   
		        if (network.SSID.equals(ssid)) {   
		            String Capabilities = network.capabilities;   
		     
		            if (Capabilities.contains("WPA")) {   
		            	security = GlobalConst.WIFI_TYPE_WPA;      
		            } else if (Capabilities.contains("WEP")) {   
		            	security = GlobalConst.WIFI_TYPE_WEP;   
		            } else {   
		            	security = GlobalConst.WIFI_TYPE_OPEN;   
		            }   
		            break;   
		        }   
		    }   
		    return security;   
	}  
		   
	public static String getCurrentSSID(Context context, WifiManager wifiManager) {
		  String strCurrentSSID = "";
		  ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		  
		  // Returns "" unless the Wi-Fi network reports connected and WifiInfo gives a non-empty
		  // SSID; the SSID is returned exactly as the platform gives it.
		  if (netInfo.isConnected()) {
			  WifiInfo wi = wifiManager.getConnectionInfo();
			  if ((wi != null) && !TextUtils.isEmpty(wi.getSSID())) { 
				   strCurrentSSID = wi.getSSID();
			   }
		  }
		  
		  return strCurrentSSID;
	}
		   
		   public static String getCurrentMacAddress(Context context, WifiManager wifiManager) {
			  String MacAddress = "";
			  ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			  NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			  
			  // Passes the same gate as getCurrentSSID. The address returned is the device's own
			  // Wi-Fi adapter address from WifiInfo, not that of the access point.
			  if (netInfo.isConnected()) {
				  WifiInfo wi = wifiManager.getConnectionInfo();
				  if ((wi != null) && !TextUtils.isEmpty(wi.getSSID())) { 
					   MacAddress = wi.getMacAddress();
				   }
			  }
			  
			  return MacAddress;
		}
		   
		   
		   public static long getDelayedTimeToCurrent(long connectTime) {
			   // Returns the elapsed wall-clock milliseconds, which are negative if connectTime
			   // lies in the future.
			   return System.currentTimeMillis() - connectTime;
		   }
		   
		    /**
		     * 
		     * 获取delayed time
		     * 
		     * @param differentTime
		     * @return
		     */
		    public static String getDelayedTimeString(long differentTime) {

		        // Builds [days:]HH:MM:SS, where days appear only when non-zero and are not padded:
		        // 90061000 ms is 1 day, 1 h, 1 min and 1 s, so "1:01:01:01". Leftover milliseconds
		        // are dropped.
		        long secondsInMilli = 1000;
		        long minutesInMilli = secondsInMilli * 60;
		        long hoursInMilli = minutesInMilli * 60;
		        long daysInMilli = hoursInMilli * 24;

		        String strDelayedTime = "";
		        try {
		            long elapsedDays = differentTime / daysInMilli;
		            differentTime = differentTime % daysInMilli;

		            long elapsedHours = differentTime / hoursInMilli;
		            differentTime = differentTime % hoursInMilli;

		            long elapsedMinutes = differentTime / minutesInMilli;
		            differentTime = differentTime % minutesInMilli;

		            long elapsedSeconds = differentTime / secondsInMilli;

		            if (elapsedDays != 0) {
		                strDelayedTime += String.valueOf(elapsedDays) + ":";
		            }
		            if (elapsedHours < 10) {
		                strDelayedTime += ("0" + String.valueOf(elapsedHours) + ":");
		            } else {
		                strDelayedTime += String.valueOf(elapsedHours) + ":";
		            }
		            if (elapsedMinutes < 10) {
		                strDelayedTime += ("0" + String.valueOf(elapsedMinutes) + ":");
		            } else {
		                strDelayedTime += String.valueOf(elapsedMinutes) + ":";
		            }
		            if (elapsedSeconds < 10) {
		                strDelayedTime += ("0" + String.valueOf(elapsedSeconds));
		            } else {
		                strDelayedTime += String.valueOf(elapsedSeconds);
		            }
		        } catch (Exception e) {
		        }
		        return strDelayedTime;

		    }
		    
		    /**
		     * Turns the duration into hours at whole-second precision, multiplies by price, which
		     * is taken as a price per hour, and formats the result. For example, 5400000 ms is 1.5
		     * h; at a price of 3.5 that gives 5.25, shown as "5.25".
		     */
		    public static String getConsumePrice(long differentTime, double price) {
		        long secondsInMilli = 1000;
		        long minutesInMilli = secondsInMilli * 60;
		        long hoursInMilli = minutesInMilli * 60;
		        long daysInMilli = hoursInMilli * 24;

		            long elapsedDays = differentTime / daysInMilli;
		            differentTime = differentTime % daysInMilli;

		            long elapsedHours = differentTime / hoursInMilli;
		            differentTime = differentTime % hoursInMilli;

		            long elapsedMinutes = differentTime / minutesInMilli;
		            differentTime = differentTime % minutesInMilli;

		            long elapsedSeconds = differentTime / secondsInMilli;
		            
		            double dConsumePrice = 0;
		            
		            dConsumePrice += elapsedDays * 24;
		            dConsumePrice += elapsedHours;
		            dConsumePrice += (double)elapsedMinutes/60;
		            dConsumePrice += (double)elapsedSeconds/3600;
		            
		            dConsumePrice *= price;
		            
		        return getStringPointOne2Double(dConsumePrice);

		    }
		    
		    public static String getStringPointOne2Double(double dValue) {

			   // Groups thousands and keeps at most two decimals using DecimalFormat's default
			   // half-even rounding, so 12345.678 gives "12,345.68". The separators follow the
			   // default locale.
			   DecimalFormat commaFormatter = new DecimalFormat("##,###.##");
			   return commaFormatter.format(dValue);

		    }
		   
		  //Bring an Activity to front from background of an android application
		  @TargetApi(11)
		  public static boolean moveToFrontFromBackGround(Context context, boolean isMove) {
			  boolean isAppRunning = false;
		    // Below API 11 this always returns false. Above it, a task matches when the app's
		    // package name appears in its base activity's short name. The loop does not stop at a
		    // match, so with isMove each matching task is moved forward in list order and the last
		    // one ends on top.
		    if (Build.VERSION.SDK_INT >= 11) {
			    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			    List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

			    for (int i = 0; i < recentTasks.size(); i++) {    

			        //check application name and find it in background
			        if (recentTasks.get(i).baseActivity.toShortString().indexOf(context.getPackageName()) > -1) {
			            if (isMove) activityManager.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
			            isAppRunning = true;
			        }
			    }
		    }
		    
		    return isAppRunning;
		}
		  
		public static int getTitleHeight(Context context) {
			    int actionBarHeight = 0;
			    TypedValue tv = new TypedValue();
			    // Returns 0 when the theme does not define actionBarSize; otherwise the dimension
			    // is converted to whole pixels for this display.
			    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
			    }
			    return actionBarHeight;
		}
		
		public static void scheduleAlarm(Context context, long lEndTime) {
			 AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			 Intent alarmIntent = new Intent(ConnectEndActivity.INTENT_ACTION);
			 // Request code 0 and flags 0 mean a later call gets an equal PendingIntent back, so
			 // alarmManager.set replaces any earlier alarm instead of adding another. RTC takes
			 // lEndTime as wall-clock milliseconds and does not wake a sleeping device.
			 PendingIntent pIntent =  PendingIntent.getActivity(context, 0, alarmIntent, 0);
			   
			 alarmManager.set(AlarmManager.RTC, lEndTime, pIntent);
		}
		
		public static void cancelAlarm(Context context) {
			 AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			 // Rebuilds the same action with the same request code and no extras, so the
			 // PendingIntent matches the one scheduleAlarm set and cancel removes that alarm.
			 Intent alarmIntent = new Intent(ConnectEndActivity.INTENT_ACTION);
			 PendingIntent pIntent =  PendingIntent.getActivity(context, 0, alarmIntent, 0);
			 alarmManager.cancel(pIntent);
		}
}
