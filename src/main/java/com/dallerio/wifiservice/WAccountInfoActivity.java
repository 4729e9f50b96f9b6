/*
 * Shows the account balance and two swipeable lists of incoming and outgoing payment records, plus
 * buttons that open the top-up and withdrawal screens. onCreate builds the views and the two-page
 * pager. Instantiating page 0 starts TaskGetInfo, which posts the stored token and, on status "1",
 * refills arrPayIn and arrPayOut, updates the balance text and the no-result labels, and attaches
 * new PayAdapters. m_nSelTab is shared by the tab buttons and the pager listener, and drawTab
 * keeps the button colours, click listeners and pager page in line with it. onResume shows the
 * locally stored balance, which a successful server reply then overwrites.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallerio.wifiservice.info.PayRecordInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WAccountInfoActivity extends Activity {
	
	/**
	 * Tab indices double as ViewPager page positions: drawTab passes m_nSelTab to setCurrentItem,
	 * and onPageSelected stores the page position into it directly.
	 */
	private final int TAB_IN = 0;
	private final int TAB_OUT = 1;
	
	private ViewPager mPager;
	/**
	 * Selected tab, written by tab-button clicks and page swipes and read by drawTab and
	 * notifyAdapter.
	 */
	private int m_nSelTab = TAB_IN;
	
	private GridView gvListIn;
	private GridView gvListOut;
	private TextView tvNoResultIn;
	private TextView tvNoResultOut;
	
	/**
	 * Both lists are cleared and refilled only in TaskGetInfo.onPostExecute, which runs on the
	 * main thread, the same thread on which PayAdapter reads them by index.
	 */
	private ArrayList<PayRecordInfo> arrPayIn = new ArrayList<PayRecordInfo>();
	private ArrayList<PayRecordInfo> arrPayOut = new ArrayList<PayRecordInfo>();
	
	private PayAdapter inAdapter;
	private PayAdapter outAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info);
		
		initView();
		drawTab();
	}

	private void initView()
	{
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);	
		tvTitle.setText("账户信息");
		
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		Button btnChongzhi = (Button)findViewById(R.id.btnChongzhi);
		btnChongzhi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing right after starting PayActivity removes this screen from the back
				// stack, so leaving the top-up screen does not come back here.
				Intent it = new Intent(WAccountInfoActivity.this, PayActivity.class);
				it.putExtra("FROM", PayActivity.TYPE_FROM_ACCOUNT);
				startActivity(it);
				goBack();
			}
		});
		
		Button btnTixian = (Button)findViewById(R.id.btnTixian);
		btnTixian.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(WAccountInfoActivity.this, TixianActivity.class);
				// TixianActivity gets the literal 0 as its FROM extra.
				it.putExtra("FROM", 0);
				startActivity(it);
				goBack();
			}
		});
		
		// create pager layout
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
		mPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// A swipe changes the tab, so drawTab re-syncs the button colours and listeners to
				// the new page.
				m_nSelTab = position;
				drawTab();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setMoney();
	}

	private void setMoney()
	{
		// Formats the balance kept in local user storage; TaskGetInfo later replaces it with the
		// server's userMoney.
		String strMoney = Utils.getStringPointOne2Double(UtilsMe.getUserMoneyInfo(this, GlobalConst.USER_MONEY));
		((TextView)findViewById(R.id.tvMoney)).setText(strMoney);
	}
	
	/**
	 * Paints the selected tab blue and the other gray, and gives a click listener only to the
	 * unselected button, so tapping the active tab does nothing. For example, with m_nSelTab =
	 * TAB_IN, tapping btnTabOut sets TAB_OUT, redraws (swapping the listeners) and moves the pager
	 * to page 1. mPager must already be set, which is why onCreate calls this after initView.
	 */
	private void drawTab() 
	{
		Button btnTabIn = (Button)findViewById(R.id.btnTabIn);
		Button btnTabOut = (Button)findViewById(R.id.btnTabOut);
		
		if (m_nSelTab == TAB_IN)
		{
			btnTabIn.setBackground(getResources().getDrawable(R.drawable.bg_btn_blue_blue_normal_7));
			btnTabOut.setBackground(getResources().getDrawable(R.drawable.bg_btn_gray_gray_normal_7));
			btnTabIn.setOnClickListener(null);
			btnTabOut.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_nSelTab = TAB_OUT;
					drawTab();
					// Refreshes the adapter of the tab just selected; the adapters stay null until
					// the first successful load.
					notifyAdapter();
				}
			});
		}
		else if (m_nSelTab == TAB_OUT)
		{
			btnTabOut.setBackground(getResources().getDrawable(R.drawable.bg_btn_blue_blue_normal_7));
			btnTabIn.setBackground(getResources().getDrawable(R.drawable.bg_btn_gray_gray_normal_7));
			btnTabOut.setOnClickListener(null);
			btnTabIn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_nSelTab = TAB_IN;
					drawTab();
					notifyAdapter();
				}
			});
		}
		
		mPager.setCurrentItem(m_nSelTab);
	}
	
	/**
	 * Creates new adapters on each call and needs gvListIn and gvListOut, which are assigned only
	 * in instantiateItem.
	 */
	private void setAdapter()
	{
		inAdapter = new PayAdapter(TAB_IN);
		outAdapter = new PayAdapter(TAB_OUT);
		
		gvListIn.setAdapter(inAdapter);
		gvListOut.setAdapter(outAdapter);
	}
	
	/**
	 * Refreshes only the selected tab's adapter; a null adapter, before any successful load, is
	 * skipped.
	 */
	private void notifyAdapter()
	{
		if (m_nSelTab == TAB_IN)
		{
			if (inAdapter !=null)
				inAdapter.notifyDataSetChanged();
		}
		else
		{
			if (outAdapter !=null)
				outAdapter.notifyDataSetChanged();
		}
	}
	
	private void goBack()
	{
		finish();
	}
	
	/**
	 * Supplies exactly two pages, each inflated from the same list layout. The page's GridView and
	 * no-result label are stored into the activity fields for that tab.
	 */
	private class PagerAdapterClass extends PagerAdapter 
    {
        private LayoutInflater mInflater;
 
        public PagerAdapterClass(Context c)
        {
            super();
            mInflater = LayoutInflater.from(c);
        }
 
        @Override
        public int getCount() 
        {
            return 2;
        }
        
        @Override 
        public Object instantiateItem(View pager, int position)
        {
        	View v = null;
            if (position == 0) 
            {
            	v = mInflater.inflate(R.layout.layout_list, null);
            	
            	gvListIn = (GridView)v.findViewById(R.id.gv_List);
            	tvNoResultIn = (TextView)v.findViewById(R.id.tvNoResult);
            	// Each instantiation of page 0 issues a new request for both lists.
            	new TaskGetInfo().execute();
            }
            else
            {
            	v = mInflater.inflate(R.layout.layout_list, null);
            	
            	gvListOut = (GridView)v.findViewById(R.id.gv_List);
            	tvNoResultOut = (TextView)v.findViewById(R.id.tvNoResult);
            }
            ((ViewPager)pager).addView(v, 0);
           
            return v;
        }
 
        @Override
		public void destroyItem(View pager, int position, Object view) 
        {
            ((ViewPager)pager).removeView((View)view);
        }
 
        @Override
        public boolean isViewFromObject(View pager, Object obj) 
        {
            // instantiateItem returns the page view itself, so identity comparison matches a page
            // to its view.
            return pager == obj;
        }
 
        /**
         * No pager state is saved or restored; saveState returns null.
         */
        @Override public void restoreState(Parcelable arg0, ClassLoader arg1) {}
        @Override public Parcelable saveState() {return null;}
        @Override public void startUpdate(View arg0) {}
        @Override public void finishUpdate(View arg0) {}
    }
	
	/**
	 * One adapter class serves both tabs, and m_nTabType picks which list getCount and getView
	 * read.
	 */
	private class PayAdapter extends BaseAdapter
	{
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		int m_nTabType = 0;
		
		public PayAdapter(int nType)
		{
			m_nTabType = nType;
		}
		
		@Override
		public int getCount() {
			return m_nTabType == TAB_IN ? arrPayIn.size():arrPayOut.size();
		}

		@Override
		public Object getItem(int arg0) {
			// getView reads the lists directly, so getItem is not used to fetch records.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
            ViewHolder holder;

            // Inflates and caches the row's TextViews in a ViewHolder only for a new row; recycled
            // rows reuse the holder from the tag.
            if (convertView == null) {
                vi = mInflater.inflate(R.layout.item_pay_record, null);
                holder = new ViewHolder();
                
                holder.tvDate = (TextView) vi.findViewById(R.id.tvDate);
                holder.tvPrice = (TextView) vi.findViewById(R.id.tvPrice);
                
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            
            PayRecordInfo data = m_nTabType == TAB_IN ? arrPayIn.get(position):arrPayOut.get(position);
            
            if (data !=null) {
            	holder.tvDate.setText(Utils.getDateStringFromLong(data.getDate()));
            	holder.tvPrice.setText(Utils.getStringPointOne2Double(data.getPrice()));
            }
            
            return vi;
		}
	}
	
	/**
	 * Shows a non-cancelable wait dialog, posts the login token on a background thread, then on
	 * the main thread rebuilds both lists from the JSON reply.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> 
	{
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;
		
		ProgressDialog m_dlgWait;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (m_dlgWait !=null)
				m_dlgWait.dismiss();
			
			m_dlgWait = new ProgressDialog(WAccountInfoActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WAccountInfoActivity.this)));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				m_strRep = Utils.postHttpSSL(WAccountInfoActivity.this, GlobalConst.URL_GET_PAYINOUT, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (m_dlgWait !=null)
				m_dlgWait.dismiss();
			m_dlgWait = null;
			
			// On a network failure the dialog is dismissed and the screen keeps its earlier
			// contents, with no message.
			if (m_bIsFailed)
				return;
			
			try {
				JSONObject repJson = new JSONObject(m_strRep);
				// Only status "1" is acted on; any other status, or a parse error caught by the
				// empty catch below, leaves the screen unchanged.
				if (repJson.getString("status").equals("1"))
				{
					setAdapter();
					
					((TextView)findViewById(R.id.tvMoney)).setText(Utils.getStringPointOne2Double(repJson.getDouble("userMoney")));
					
					arrPayIn.clear(); 
					arrPayOut.clear();
					
					JSONArray arrJson = repJson.getJSONArray("inMoneyList");
					PayRecordInfo recordInfo;
					for (int i = 0; i < arrJson.length(); i++)
					{
						recordInfo = new PayRecordInfo(arrJson.getJSONObject(i));
						// Incoming records are kept only when isOk is true, while every outgoing
						// record is added without that check.
						if (recordInfo.isOk)
							arrPayIn.add(recordInfo);
					}
					
					arrJson = repJson.getJSONArray("outMoneyList");
					for (int i = 0; i < arrJson.length(); i++)
					{
						recordInfo = new PayRecordInfo(arrJson.getJSONObject(i));
						arrPayOut.add(recordInfo);
					}
					
					// The no-result label shows when a list ends up empty and hides otherwise.
					if (arrPayIn != null && arrPayIn.size() > 0)
						tvNoResultIn.setVisibility(View.GONE);
					else
						tvNoResultIn.setVisibility(View.VISIBLE);
					
					if (arrPayOut != null && arrPayOut.size() > 0)
						tvNoResultOut.setVisibility(View.GONE);
					else
						tvNoResultOut.setVisibility(View.VISIBLE);
					
					// New adapters are attached after both lists are filled, so the grids draw the
					// new counts.
					setAdapter();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Per-row cache of the date and price views, stored on the row with setTag.
	 */
	class ViewHolder {
		TextView tvDate;
		TextView tvPrice;
    }
}
