/*
 * Shows the access points returned for the stored session as a grid, each row expandable to list
 * the phones attached to it. onCreate wires the views and then starts TaskGetAP. That task posts
 * the oauth token from UtilsMe off the main thread, parses the wifiList reply into APManageInfo
 * objects in arrAp, and calls setAdapter to create or refresh APAdapter. The adapter reads arrAp
 * for every row. Its click handlers either flip an item's open state and redraw, or open
 * WifiSettingActivity for that item's BSSID. arrAp is the shared state: the task refills it and
 * the adapter only reads it, apart from the open toggle.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallerio.wifiservice.info.APManageInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WAPManagementActivity extends Activity {

	/**
	 * Filled only by TaskGetAP on a status "1" reply and read by APAdapter by position; getCount
	 * follows its size.
	 */
	private ArrayList<APManageInfo> arrAp = new ArrayList<APManageInfo>();
	private APAdapter apAdapter;
	private GridView gvList;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_management);
        
        initView();
        
        // Started after initView because setAdapter, called when the task finishes, needs gvList
        // to be set.
        new TaskGetAP().execute();
    }
	
	private void initView() {
        ((TextView)findViewById(R.id.tvTitle)).setText("AP管理");
        ((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
        });
        
        gvList = (GridView)findViewById(R.id.gv_List);
        
    }
	
	/**
	 * Creates and attaches the adapter on the first successful load; later loads only notify it,
	 * since it already reads arrAp directly.
	 */
	private void setAdapter() {
		if (apAdapter == null) {
			apAdapter = new APAdapter();
			gvList.setAdapter(apAdapter);
		} else {
			apAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A null or empty BSSID opens nothing; otherwise FROM is set to 1 and the BSSID is passed as
	 * an extra for WifiSettingActivity.
	 */
	private void goToWifiSetting(String strBSSID) {
		if ((strBSSID == null) || strBSSID.equals("")) return;
		Intent it = new Intent(this, WifiSettingActivity.class);
		it.putExtra("FROM", 1);
		it.putExtra("BSSID", strBSSID);
		startActivity(it);
	}
	
	private void goBack() {
		finish();
	}
	
	class ViewHolder {
		LinearLayout liPhoneFrame;
		LinearLayout liPhone;
		LinearLayout liName;
		ImageView ivArrow;
		ImageView ivSetting;
		TextView tvName;
	}
	
	private class APAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		/**
		 * Text size in sp, the unit TextView.setTextSize uses for a bare number.
		 */
		int TEXT_SIZE = 14;
		int PADDING_SIZE = 3;
		public APAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The 3 above is replaced here with the pixel value Utils.convertDipToPixels returns
			// for 3, used as the top and bottom padding of each phone line.
			PADDING_SIZE = Utils.convertDipToPixels(WAPManagementActivity.this, 3);
		}

	    public int getCount() {
	    	return arrAp.size();
	    }

	    public Object getItem(int position) {
	    	return null;
	    }

	    public long getItemId(int position) {
	    	return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	    	// Inflates the row and looks up its child views only for a new row; a recycled row
	    	// brings its ViewHolder back through the tag.
	    	if (convertView == null) {
	    		convertView = mInflater.inflate(R.layout.item_ap_management, null);
	    		holder = new ViewHolder();
	    		holder.ivArrow = (ImageView)convertView.findViewById(R.id.ivArrow);
	    		holder.ivSetting = (ImageView)convertView.findViewById(R.id.ivSetting);
	    		holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
	    		holder.liPhoneFrame = (LinearLayout)convertView.findViewById(R.id.liPhoneFrame);
	    		holder.liPhone = (LinearLayout)convertView.findViewById(R.id.liPhone);
	    		holder.liName = (LinearLayout)convertView.findViewById(R.id.liName);
	    		convertView.setTag(holder);
	    	} else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	    	APManageInfo apInfo = arrAp.get(position);
	    	if (apInfo != null) {
	    		holder.tvName.setText(apInfo.getSSID());
	    		
	    		// Tapping the name toggles the list of connected phones
	    		holder.liName.setTag(String.valueOf(position));
	    		// The position is read from the view's tag at click time rather than captured, so
	    		// a recycled row acts on the position it was last bound to; a bad tag or index is
	    		// swallowed.
	    		holder.liName.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							int nPosition = Integer.parseInt((String) v.getTag());
							// changeOpen flips the item's state in arrAp, and notifyDataSetChanged
							// redraws so getView takes the open or closed branch below.
							arrAp.get(nPosition).changeOpen();
							notifyDataSetChanged();
						} catch (Exception e) {}
					}
	    		});
	    		
	    		// Same tag scheme as the name row, used to look up the BSSID for the settings
	    		// screen.
	    		holder.ivSetting.setTag(String.valueOf(position));
	    		holder.ivSetting.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							int nPosition = Integer.parseInt((String) v.getTag());
							goToWifiSetting(arrAp.get(nPosition).getBSSID());
						} catch (Exception e) {}
					}
	    		});
	    		// Closed rows hide the phone frame and show the right arrow; open rows show the
	    		// down arrow and rebuild the phone list.
	    		if (!apInfo.isOpen()) {
	    			holder.ivArrow.setImageResource(R.drawable.icon_arrow_right_triangle_blue);
	    			holder.liPhoneFrame.setVisibility(View.GONE);
	    		} else {
	    			holder.ivArrow.setImageResource(R.drawable.icon_arrow_down_triangle_blue);
	    			holder.liPhoneFrame.setVisibility(View.VISIBLE);
	    			// Recycled rows still hold phone views from an earlier item, so they are
	    			// removed first; without this the lists would pile up on every redraw.
	    			holder.liPhone.removeAllViews();
	    			// An empty phone list shows one gray placeholder line instead of phones.
	    			if (apInfo.getPhoneList().size() <= 0) {
		    			TextView tvPhone = new TextView(WAPManagementActivity.this);
		    			tvPhone.setTextColor(getResources().getColor(R.color.app_text_gray));
		    			tvPhone.setTextSize(TEXT_SIZE);
		    			tvPhone.setText("用户不在");
		    			holder.liPhone.addView(tvPhone);
	    			} else {
		    			for (int i = 0; i < apInfo.getPhoneList().size(); ++i) {
		    				TextView tvPhone = new TextView(WAPManagementActivity.this);
		    				tvPhone.setTextColor(getResources().getColor(R.color.app_text_gray));
			    			tvPhone.setTextSize(TEXT_SIZE);
			    			tvPhone.setText(apInfo.getPhoneList().get(i));
			    			holder.liPhone.addView(tvPhone);
			    			// Padding is set on each line after adding it, giving every phone
			    			// PADDING_SIZE pixels above and below.
			    			tvPhone.setPadding(0, PADDING_SIZE, 0, PADDING_SIZE);
		    			}
	    			}
	    		}
	    	}
	        return convertView;
	    }
	}
	
	private class TaskGetAP extends AsyncTask<Void, Void, Void> {
		/**
		 * Dialog, raw reply and request parameters live on the task between onPreExecute,
		 * doInBackground and onPostExecute; m_bIsFailed marks a network exception.
		 */
		ProgressDialog 			m_dlgWait;
		String					m_strRep;
		List<NameValuePair>		m_paramList;
		boolean					m_bIsFailed = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (m_dlgWait != null) m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(WAPManagementActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			m_paramList = new ArrayList<NameValuePair>();
			// Sends the stored token, which is "" when none has been saved.
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WAPManagementActivity.this)));
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs on the background thread; any exception only sets m_bIsFailed, and the
				// reply is handled later on the main thread.
				m_strRep = Utils.postHttpSSL(WAPManagementActivity.this,
						GlobalConst.URL_AP_MANAGE_LIST, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The dialog is dismissed before any parsing, so it closes even when the reply cannot
			// be read.
			if (m_dlgWait != null) m_dlgWait.dismiss();
			m_dlgWait = null;
			
			// On a network failure nothing else changes: the list and the no-result label keep
			// their current state.
			if (!m_bIsFailed) {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// Only status "1" clears and refills arrAp; any other status leaves the old
					// list. If parsing throws after clear, arrAp keeps the items added so far and
					// setAdapter is not reached.
					if (repJson.getString("status").equals("1")) {
						JSONArray arrJson = repJson.getJSONArray("wifiList");
						arrAp.clear();
						for (int i = 0; i < arrJson.length(); ++i) {
							APManageInfo info = new APManageInfo(arrJson.getJSONObject(i));
							arrAp.add(info);
						}
						setAdapter();
					} 
				} catch (Exception e){}
				
				// Runs whatever the parse outcome, so the no-result label follows the size of
				// arrAp; a status "1" reply with an empty wifiList leaves zero items and shows it.
				if ((arrAp != null) && (arrAp.size() > 0)) findViewById(R.id.tvNoResult).setVisibility(View.GONE);
				else findViewById(R.id.tvNoResult).setVisibility(View.VISIBLE);
			}
		}
	}

}
