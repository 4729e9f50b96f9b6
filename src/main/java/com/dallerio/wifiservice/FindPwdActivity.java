/*
 * Requests a password-recovery SMS for a phone number. onGetSms checks that the field is not
 * empty, then TaskGetCheckCode posts the number to the forget-password URL in the background. The
 * server's status is reported by toast, and the screen closes once the SMS is reported sent.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FindPwdActivity extends Activity {
	
	private EditText etPhone;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        
        initView();
    }

	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("找回密码");
        ((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
        
        etPhone = (EditText)findViewById(R.id.etUser);
        
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGetSms();
			}
		});
	}

	// 获取验证码
	public void onGetSms(){
		// Only emptiness is checked; the number is sent exactly as typed, with no format
		// validation.
		if(etPhone.getText().toString().equals("")){
			Toast.makeText(this, "请输入您的手机号。", Toast.LENGTH_SHORT).show();
		}
		else{
			// 获取验证码
			new TaskGetCheckCode(etPhone.getText().toString()).execute();
		}
	}
	
	private void goBack(){
		finish();
	}
	
	// 获取验证码
	private class TaskGetCheckCode extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		
		ProgressDialog m_dlgWait;
		
		String m_strRep;
		boolean m_bIsFailed = false;
		
		/**
		 * Captured at construction, so the request uses the number as it was when Confirm was
		 * pressed.
		 */
		String strPhoneNum = "";
		
		public TaskGetCheckCode(String strPhoneNum){
			this.strPhoneNum = strPhoneNum;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(m_dlgWait != null){
				m_dlgWait.dismiss();
			}
			m_dlgWait = new ProgressDialog(FindPwdActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("phone", strPhoneNum));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A failure sets the flag; m_strRep then stays null and is not parsed.
				m_strRep = Utils.postHttpSSL(FindPwdActivity.this, GlobalConst.URL_FORGET_PASS, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			} 
			
			return null;
		}
		
		@Override
        protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			if(m_dlgWait != null){
				m_dlgWait.dismiss();
			}
			m_dlgWait = null;
			
			// Every failure here, including an unreadable response, is shown as a network error
			// rather than a server error.
			if(m_bIsFailed){
				Toast.makeText(FindPwdActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			}
			else{
				try {
					JSONObject repJson = new JSONObject(m_strRep);
					// Status -1 shows a failure toast and keeps the screen for another try; 1
					// shows success and closes it; any other status does nothing visible.
					if(repJson.getString("status").equals("-1")){
						Toast.makeText(FindPwdActivity.this, "找回失败.", Toast.LENGTH_SHORT).show();
					}
					else if(repJson.getString("status").equals("1")){
						Toast.makeText(FindPwdActivity.this, "短信发送成功！", Toast.LENGTH_SHORT).show();
						goBack();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(FindPwdActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
