/*
 * Shows a phone and password form, validates it locally, then posts the credentials over HTTPS in
 * a background AsyncTask and branches on the reply's status code. On success it stores the user
 * info through UtilsMe, starts a second task that sends the push client id to the server, and
 * replaces itself with MainTabActivity. Back, cancel and register also finish this screen, while
 * the find-password path leaves it on the stack. TaskSetPushId reads the token through UtilsMe, so
 * it is started only after setUserInfoFromJson has returned true.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Assigned in initView and still null before onCreate runs. checkValue and TaskLogin
	 * dereference them.
	 */
	private EditText etUser = null;
	private EditText etPw = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		initView();
	}
	
	private void initView(){

		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("登 录");
		
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		etUser = (EditText)findViewById(R.id.et_user);
		etPw = (EditText)findViewById(R.id.et_pw);
		
		findViewById(R.id.tvRegister).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegister();
			}
		});
		
		findViewById(R.id.tvFindPW).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onFindPw();
			}
		});
		
	}
	
	@Override
	public void onBackPressed(){
		goBack();
	}
	
	/**
	 * Always opens SearchWifiActivity instead of returning to whatever screen came before, then
	 * finishes this one. The back key, the back icon and the cancel button all share this path.
	 */
	private void goBack(){
		Intent it = new Intent(this, SearchWifiActivity.class);
		startActivity(it);
		finish();
	}

	/**
	 * The checks run in order and only the first failure shows a toast. For example, an empty
	 * phone field gives "请输入您的手机号。" and the password is not examined.
	 */
	private boolean checkValue(){
		boolean bRet = false;
		
		if (etUser.getText().toString().equals("")) {
			Toast.makeText(this, "请输入您的手机号。", Toast.LENGTH_SHORT).show();
		}
		else if (!Utils.isMobileNO(etUser.getText().toString())) {
			Toast.makeText(this, "您的手机号不正确.", Toast.LENGTH_SHORT).show();
		}
		else if (etPw.getText().toString().equals("")) {
			Toast.makeText(this, "请输入您的密码。", Toast.LENGTH_SHORT).show();
		}
		else {
			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * Takes a View so it can serve as a click handler. A new TaskLogin is created on each call
	 * because an AsyncTask instance can execute only once.
	 */
	public void onLogin(View v){
		if (checkValue()) {
			new TaskLogin().execute();
		}
	}
	
	public void onLoginCancel(View v){
		goBack();
	}
	
	public void onRegister(){
		Intent it = new Intent(this, RegisterActivity.class);
		startActivity(it);
		// Finishes this screen on the way to registration, so returning from registration does not
		// land here.
		finish();
	}	
	
	public void onFindPw(){
		Intent it = new Intent(this, FindPwdActivity.class);
		// Does not finish, so leaving the find-password screen returns to this form.
		startActivity(it);
	}
	
	private void onStartTabActivity(){
		Intent it = new Intent(this, MainTabActivity.class);
		startActivity(it);
		finish();
	}

	private class TaskLogin extends AsyncTask<Void, Void, Void> {
		
		/**
		 * m_strRep and m_bIsFailed are written in doInBackground and read in onPostExecute;
		 * AsyncTask orders these phases across threads.
		 */
		ProgressDialog m_dlgWait;
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (m_dlgWait != null) {
				m_dlgWait.dismiss();
			}
			m_dlgWait = new ProgressDialog(LoginActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage("登录中...");
			// The dialog cannot be cancelled, so input is blocked until onPostExecute dismisses
			// it.
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			// The fields are read here, on the UI thread, before the background step runs.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("phone", etUser.getText().toString()));
			m_paramList.add(new BasicNameValuePair("userPWD", etPw.getText().toString()));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				m_strRep = Utils.postHttpSSL(LoginActivity.this,GlobalConst.URL_LOGIN, m_paramList);
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from the post sets the flag and leaves m_strRep null;
				// onPostExecute then shows the network error and never parses.
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (m_dlgWait != null) {
				m_dlgWait.dismiss();
			}
			m_dlgWait = null;
			
			if (m_bIsFailed) {
				Toast.makeText(LoginActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			} 
			else {
				try {
					// A body that does not parse as JSON, or one without a status, falls to the
					// catch below and shows the server error message.
					JSONObject repJson = new JSONObject(m_strRep);
					// "-1" means failure, "0" a phone already bound, "1" success and "-2" an
					// unknown account. Any other status shows nothing, and the dialog is already
					// gone.
					if (repJson.getString(GlobalConst._STATUS_).equals("-1")){
						Toast.makeText(LoginActivity.this, "登录失败.", Toast.LENGTH_SHORT).show();
					}
					else if (repJson.getString(GlobalConst._STATUS_).equals("0")){
						Toast.makeText(LoginActivity.this, "手机号码已绑定。", Toast.LENGTH_SHORT).show();
					}
					else if (repJson.getString(GlobalConst._STATUS_).equals("1")){
						// The password passed here comes from the input field, not from the reply.
						if (UtilsMe.setUserInfoFromJson(LoginActivity.this, repJson, etPw.getText().toString())) {
							Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
							// Started before onStartTabActivity finishes this activity; the task
							// keeps running with LoginActivity.this as its context.
							new TaskSetPushId().execute();
							
							onStartTabActivity();
						}
						else {							
							Toast.makeText(LoginActivity.this, "登录失败.", Toast.LENGTH_SHORT).show();
						}
					}
					else if (repJson.getString(GlobalConst._STATUS_).equals("-2")){
						Toast.makeText(LoginActivity.this, "账号不存在。请注册！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Fire-and-forget: the reply is stored but never read, and errors are only printed.
	 */
	private class TaskSetPushId extends AsyncTask<Void, Void, Void> {
		
		List<NameValuePair> m_paramList;
		String m_strRep;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			m_paramList = new ArrayList<NameValuePair>();
			// Both values are read from UtilsMe on the UI thread when the task starts, so they
			// reflect what the login step has just saved.
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(LoginActivity.this)));
			m_paramList.add(new BasicNameValuePair("clientID", UtilsMe.getGetuiCid(LoginActivity.this)));

		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				m_strRep = Utils.postHttpSSL(LoginActivity.this,GlobalConst.URL_SET_PUSH_ID, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
}
