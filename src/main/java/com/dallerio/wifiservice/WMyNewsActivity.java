/*
 * A message-list screen: it fetches the user's messages once on creation and builds a NewsInfo
 * from each JSON entry, keeping only valid ones. The list is sorted newest first, the first
 * message of each date is flagged to show a date header, and the result is shown in a GridView.
 * arrNews is shared by the task, the adapter and the tap handler, and a grid position is used
 * directly as an index into it. Tapping a row opens the detail screen with that message's index.
 * The stored news count is reset to 0 once a non-empty list is shown.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallerio.wifiservice.info.NewsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WMyNewsActivity extends Activity {
	private GridView		gvList;
	/**
	 * Entries are only appended here, never removed, so positions stay valid after setAdapter.
	 */
	private ArrayList<NewsInfo> arrNews = new ArrayList<NewsInfo>();
	private ListAdapter		listAdapter;
	
	// Newest messages first
	final Comparator<NewsInfo> newestFirstComparator = new Comparator<NewsInfo>() {
	    @Override
	    public int compare(NewsInfo object1, NewsInfo object2) {
	      return (object1.getMakeTime() < object2.getMakeTime()) ? 1
	          : (object1.getMakeTime() > object2.getMakeTime()) ? -1 : 0;
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_news_list);
		
		initView();
		// Started after initView so gvList exists when setAdapter runs in onPostExecute.
		new TaskGetData().execute();
	}
	
	private void initView() {
		((TextView)findViewById(R.id.tvTitle)).setText("我的消息");
		((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		gvList = (GridView)findViewById(R.id.gv_List);
	}
	
	private void goToDetailPage(int nPos){
		Intent it = new Intent(this,WMyNewsDetailActivity.class);
		// The detail screen reads this "IDX" extra with getStringExtra.
		it.putExtra("IDX", arrNews.get(nPos).getMsgIdx());
		startActivity(it);
	}
	
	private void goBack(){
		this.finish();
	}

	/**
	 * The first call creates the adapter and attaches it; later calls only notify it of changes.
	 */
	private void setAdapter() {
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			gvList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}

	}
	
	// Shows the date header only on the first message of each date
	private void setTimeInArrayList(){
		String strDate = "";
		
		// This relies on the list already being sorted, so that equal dates sit next to each
		// other. For example, dates A, A, B give flags true, false, true.
		for(int i = 0; i < arrNews.size(); i++){
			NewsInfo newsInfo = arrNews.get(i);
			if(!strDate.equals(newsInfo.getDate())){
				newsInfo.setShowDate(true);
				strDate = newsInfo.getDate();
			}else
				newsInfo.setShowDate(false);
		}
	}

	private class TaskGetData extends AsyncTask<Void, Void, Void> {
		ProgressDialog m_dlgWait;
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if ( m_dlgWait!= null)
				 m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(WMyNewsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();

			m_paramList = new ArrayList<NameValuePair>();

			// The only parameter is the OAuth token.
			m_paramList.add(new BasicNameValuePair("oauthToken",UtilsMe.getOuthToken(WMyNewsActivity.this)));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(WMyNewsActivity.this, GlobalConst.URL_GET_MESSAGE_LIST, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if ( m_dlgWait!= null)
				 m_dlgWait.dismiss();
			m_dlgWait = null;

			if (m_bIsFailed) { // Connection error
				// A connection failure shows the server-error message here, not the network one.
				Toast.makeText(WMyNewsActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					if (repJson.getString("status")
							.equals("1")) {
						JSONArray arrJson = repJson.getJSONArray("msgList");
						for(int i = 0; i < arrJson.length(); i++){
							NewsInfo newsInfo = new NewsInfo(arrJson.getJSONObject(i));
							// Entries whose NewsInfo reports isOk false are dropped.
							if(newsInfo.isOk)
								arrNews.add(newsInfo); 
						}
						// Sorting must come before setTimeInArrayList, because the header flags
						// depend on the final order.
						Collections.sort(arrNews,newestFirstComparator);
						setTimeInArrayList();
						// An empty result shows tvNoResult and never attaches the adapter; the
						// news count is reset only when at least one message arrived.
						if(arrNews == null || arrNews.size() < 1)
							findViewById(R.id.tvNoResult).setVisibility(View.VISIBLE);
						else{
							findViewById(R.id.tvNoResult).setVisibility(View.GONE);
							setAdapter();
							UtilsMe.setNewsCount(WMyNewsActivity.this, 0);
						}
					} else if (repJson.getString("status")
							.equals("-1")) {
						Toast.makeText(WMyNewsActivity.this, GlobalConst.MSG_SERVER_ERROR,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(WMyNewsActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Caches one row's child views in its tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout	liFrame;
		LinearLayout	liDate;
		LinearLayout	liTop;
		TextView		tvDate;
		TextView		tvTitle;
		TextView		tvTime;
	}
	
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ListAdapter() {

			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}

		@Override
		public int getCount() {
			return arrNews.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns null; row data is read from arrNews by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means a fresh row is inflated and tagged; otherwise the recycled
			// row's holder is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_news_list, null);

				holder = new ViewHolder();

				holder.liFrame = (LinearLayout)convertView.findViewById(R.id.liFrame);
				holder.liDate = (LinearLayout)convertView.findViewById(R.id.liDate);
				holder.liTop = (LinearLayout)convertView.findViewById(R.id.liTop);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			NewsInfo info = arrNews.get(position);

			if (info != null) {
				// The top strip is hidden only on the first row.
				if(position == 0)
					holder.liTop.setVisibility(View.INVISIBLE);
				else
					holder.liTop.setVisibility(View.VISIBLE);
				// The date header shows only on rows flagged by setTimeInArrayList; tvDate is
				// filled either way.
				if(info.isShowDate())
					holder.liDate.setVisibility(View.VISIBLE);
				else
					holder.liDate.setVisibility(View.GONE);
				holder.tvDate.setText(info.getDate());
				holder.tvTitle.setText(info.getMsgTitle());
				holder.tvTime.setText(info.getTime());
				
				// The position is stored as a string tag so the click handler can read it back
				// from the clicked view; a failed parse is silently ignored.
				holder.liFrame.setTag(String.valueOf(position));
				holder.liFrame.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							int pos = Integer.parseInt(((String)v.getTag()));
							goToDetailPage(pos);
						} catch (Exception e) {
							}
					}
				});
			}
			return convertView;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
