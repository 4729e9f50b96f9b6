/*
 * Watches Wi-Fi state broadcasts and, when the live SSID no longer matches the one the app stored,
 * clears that stored connection. It removes the saved network by its stored id, then starts
 * TaskDisConnectWifi to post the OAuth token and BSSID to the disconnect URL off the main thread.
 * Local records are cleared and the alarm is cancelled afterwards.
 */
package com.dallerio.wifiservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.dallerio.wifiservice.GlobalConst;
import com.dallerio.wifiservice.Utils;
import com.dallerio.wifiservice.UtilsMe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WifiReceiver extends BroadcastReceiver{


    @Override
	public void onReceive(final Context mContext, Intent intent)
	{

        // With only a default branch, every Wi-Fi state takes the same path, including
        // WIFI_STATE_UNKNOWN when the extra is missing.
        switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN)) {
            default:
                if (UtilsMe.isWifiService(mContext))
                {
					// The stored SSID is wrapped in double quotes before the comparison, so the
					// teardown runs unless Utils.getCurrentSSID returns that same quoted form.
					String strCurrentSSID = "\"" + UtilsMe.getCurrentWifiSSID(mContext)+ "\"";
                    String strSSID = Utils.getCurrentSSID(mContext,(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE));
					//wifi连接中断
                    if (!strSSID.equals(strCurrentSSID))
                    {
                        //wifi已经不是当前的wifi，删除之前连接的wifi
                        if (UtilsMe.getCurrentWifiNetworkId(mContext) != -1)
                        {
                            // A stored id of -1 skips removal, and any exception from removing or
                            // saving is swallowed, so the report and cleanup below still run.
                            try {
                                WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                wifiMgr.removeNetwork(UtilsMe.getCurrentWifiNetworkId(mContext));
                                wifiMgr.saveConfiguration();//从 WifiConfiguration的链表中中删除指定id的network    保存配置信息
                            }catch (Exception e)
                            {

                            }

                        }

                        // The BSSID is read before deleteCurrentWifi on the next line clears the
                        // stored record.
                        new TaskDisConnectWifi(mContext,UtilsMe.getCurrentWifiBSSID(mContext)).execute();
                        UtilsMe.deleteCurrentWifi(mContext);
                        Utils.cancelAlarm(mContext);
                    }
				}
                break;
        }
	}

    private class TaskDisConnectWifi extends AsyncTask<Void, Void, Void> {
        Context mContext;
        List<NameValuePair> m_paramList;
        String m_strRep;
        boolean m_bIsFailed = false;
        String m_strBSSID = "";
        public TaskDisConnectWifi(Context context,String strBSSId) {
            mContext = context;
            m_strBSSID = strBSSId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            m_paramList = new ArrayList<NameValuePair>();
            // onPreExecute runs before doInBackground, so the parameter list is complete before
            // the background post reads it.
            m_paramList.add(new BasicNameValuePair("oauthToken",UtilsMe.getOuthToken(mContext)));
            m_paramList.add(new BasicNameValuePair("BSSID",m_strBSSID));

            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                m_strRep = Utils.postHttpSSL(mContext, GlobalConst.URL_DISCONNECT_WIFI,m_paramList);
            } catch (Exception e) {
                e.printStackTrace();
                // doInBackground returns null either way, so this flag is how onPostExecute learns
                // that the post threw; m_strRep then stays null.
                m_bIsFailed = true;
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The reply is parsed only after a successful post, and a malformed body throws inside
            // the try and is discarded.
            if (m_bIsFailed == false) {
                try {
                    JSONObject repJson = new JSONObject(m_strRep);
                    if (repJson.getString("status").equals("1")) {
                    } else if (repJson.getString("status").equals("-1")) {
                    }

                } catch (Exception e1) {
                }
            }
        }

    }
}
