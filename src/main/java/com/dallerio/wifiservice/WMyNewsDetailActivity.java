/*
 * A message-detail screen: it takes the message index from the "IDX" intent extra and closes with
 * a toast if that is null or empty. Otherwise it posts the index to the server. On status "1" it
 * stores the title and content, wraps the content in a full HTML page with a mobile viewport,
 * rewrites image paths to absolute server URLs and loads it into the WebView. A failed request,
 * status "-1" or an unparsable reply closes the screen.
 */
package com.dallerio.wifiservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WMyNewsDetailActivity extends Activity {
	WebView			webview;

	Callback		mCallback;

	/**
	 * These start empty; TaskGetDetail fills the title and content before calling setContent.
	 */
	private String	strMsgIdx	= "";
	private String	strMsgContent		= "";
	private String	strTitle	= "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_detail);
		initView();

		strMsgIdx = getIntent().getStringExtra("IDX");
		// The WebView is looked up only when the index is present, and no request is made
		// otherwise.
		if (strMsgIdx != null && !strMsgIdx.equals("")) {
			webview = (WebView) findViewById(R.id.webView);
			new TaskGetDetail().execute();
		}
		else {
			Toast.makeText(this, "消息信息错误。", Toast.LENGTH_SHORT).show();
			goBack();
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText("消息详情");
		((ImageView) findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	private void setContent() {
		String strFooter = "</body></html>";

		// The viewport meta fits the page to the device width and turns off user scaling.
		String strHeader = "<!DOCTYPE html><html><head><meta charset=\'utf-8\'><meta http-equiv=\'X-UA-Compatible\' content=\'IE=Edge\'><meta name=\'viewport\' content=\'width=device-width, initial-scale=1.0, user-scalable=0, minimum-scale=1.0, maximum-scale=1.0\'></head><body>";

		((TextView) findViewById(R.id.tvNewsTitle)).setText(strTitle);
		
		// Turn server-relative image paths into absolute ones
		String strContent = strMsgContent.replace("src=\"/wifi_service/", "src=\"" + GlobalConst.URL_REAL_SERVER + "/wifi_service/");

		// The page is the header, then the rewritten content, then the closing tags.
		String strHtmlContent = String.format("%s%s%s", strHeader, strContent, strFooter);

		showWebView(webview, strHtmlContent);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView(WebView webView, String detail) {
		final WebSettings webSettings = webView.getSettings();

		// JavaScript in the message content runs, and it may also open windows on its own.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);

		webSettings.setDefaultTextEncodingName("UTF-8");

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus(View.FOCUS_DOWN);

		WebViewClient client = new WebViewClientClass();

		webView.setWebViewClient(client);
		// There is no base URL, so relative paths other than the rewritten images don't resolve to
		// the server.
		webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
	}

	private void goBack() {
		finish();
	}

	class Callback extends WebViewClient {
		/**
		 * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
		 * 一个回调函数当新的Url将导航到当前WebView时，给主机应用一个接管浏览器的机会。
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("url:", url);
			view.loadUrl(url);
			return true;// 不回调父类函数
		}

		/**
		 * Notify the host application that a page has finished loading.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
		}

		/**
		 * Notify the host application that page loading has started.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

	}

	private class TaskGetDetail extends AsyncTask<Void, Void, Void> {
		ProgressDialog m_dlgWait;
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (m_dlgWait != null)
				m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(WMyNewsDetailActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();

			m_paramList = new ArrayList<NameValuePair>();
			
			// The only request parameter is the message index.
			m_paramList.add(new BasicNameValuePair("msgIdx",strMsgIdx));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(WMyNewsDetailActivity.this, GlobalConst.URL_GET_MESSAGE_DETAIL, m_paramList);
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

			// A failed request closes the screen after the toast.
			if (m_bIsFailed) { // Connection error
				Toast.makeText(WMyNewsDetailActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				goBack();
			} else {
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// A status other than "-1" or "1" leaves the screen open with an empty page.
					if (repJson.getString("status").equals("-1")) {
						Toast.makeText(WMyNewsDetailActivity.this, "消息信息错误。", Toast.LENGTH_SHORT).show();
						goBack();
					}else if (repJson.getString("status").equals("1")) {
						strTitle = repJson.getString("msgTitle");
						strMsgContent = repJson.getString("msgContent");
						
						setContent();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WMyNewsDetailActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
					goBack();
				}
			}
		}
	}

	/**
	 * Every link opens inside this same WebView; returning true tells the WebView the load has
	 * already been handled here.
	 */
	private class WebViewClientClass extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The indeterminate progress indicator is on from page start until the page finishes.
			setProgressBarIndeterminateVisibility(false);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}
	}
}
