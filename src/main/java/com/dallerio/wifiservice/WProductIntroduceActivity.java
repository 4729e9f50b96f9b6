/*
 * Shows either the product introduction or the contact text, both fetched from the server.
 * onCreate reads the "TYPE" extra into m_nCurType and sets the title from it. It then starts
 * TaskGetContent, which posts to one of two URLs on a worker thread. Its onPostExecute parses the
 * JSON reply and writes the matching field into tvContent. Both the title and the request depend
 * on m_nCurType, so the extra must be read before initView and before the task starts.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class WProductIntroduceActivity extends Activity {
	
	private int m_nCurType = TYPE_PRODUCT;
	
	public static final int TYPE_PRODUCT = 0;
	public static final int TYPE_RELATIVE = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {      
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_product_introduce);
    	
    	Intent intent = getIntent();
    	// Any value other than TYPE_PRODUCT, whether TYPE_RELATIVE (1) or an unknown 7, takes the
    	// contact branch in initView and in the task, since both test only for TYPE_PRODUCT.
    	m_nCurType = intent.getIntExtra("TYPE", TYPE_PRODUCT);
    	initView();
    	
    	// Started after m_nCurType is set, because doInBackground picks its URL from that field.
    	new TaskGetContent().execute();
	}
	
	private void initView() {
		if (m_nCurType == TYPE_PRODUCT) {
			((TextView) findViewById(R.id.tvTitle)).setText("产品介绍");
		}else {
			((TextView) findViewById(R.id.tvTitle)).setText("联系方式");
		}
		
		((ImageView) findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	

	private void setContent(String strContent) {
		((TextView) findViewById(R.id.tvContent)).setText(strContent);
	}
	
	private void goBack() {
		finish();
	}
	
	/**
	 * The dialog is shown in onPreExecute, the request runs in doInBackground, and the dialog is
	 * dismissed before the reply is examined in onPostExecute.
	 */
	private class TaskGetContent extends AsyncTask<Void, Void, Void> {
		ProgressDialog m_dlgWait;
		List<NameValuePair> m_paramList;
		String m_strRep;
		/**
		 * Set on the worker thread and read on the UI thread in onPostExecute; AsyncTask runs
		 * those two steps in that order.
		 */
		boolean m_bIsFailed = false;
		
		@Override
		protected void onPreExecute() {    	
			super.onPreExecute();
			if (m_dlgWait != null)	m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(WProductIntroduceActivity.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			// Left empty, so the request carries no parameters.
			m_paramList = new ArrayList<NameValuePair>();
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_nCurType == TYPE_PRODUCT) {
					m_strRep = Utils.postHttpSSL(WProductIntroduceActivity.this, 
							GlobalConst.URL_GET_INTRODUCE, m_paramList);
				}else {
					m_strRep = Utils.postHttpSSL(WProductIntroduceActivity.this, 
							GlobalConst.URL_GET_RELATIVEWAY, m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {     	
			super.onPostExecute(result);
			if (m_dlgWait != null)	m_dlgWait.dismiss();
			m_dlgWait = null;
			if(m_bIsFailed) {
				Toast.makeText(WProductIntroduceActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			}else {
				JSONObject repJson;
				try {
					repJson = new JSONObject(m_strRep);
					// A status of "-1" shows a toast but keeps the screen open. A status other
					// than "-1" or "1" leaves the content untouched and shows nothing.
					if(repJson.getString("status").equals("-1")) {
						Toast.makeText(WProductIntroduceActivity.this, "   不能收取数据。    ", Toast.LENGTH_SHORT).show();
						return;
					}else if(repJson.getString("status").equals("1")) {
						// A reply with status "1" but no text field is ignored, so tvContent keeps
						// the text from the layout.
						try {
							if (m_nCurType == TYPE_PRODUCT) {
								setContent(repJson.getString("introduce"));
							}else {
								setContent(repJson.getString("relative"));
							}
						}catch (Exception e) {
						}								
					} 

				}catch (Exception e) {
					// Reached when the reply is not JSON or has no "status". Unlike the
					// network-failure branch, this one also closes the screen.
					e.printStackTrace();
					Toast.makeText(WProductIntroduceActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
			}
		}
	}
}
