/*
 * A password-change screen: it checks the three input fields against each other and against the
 * locally stored password, then posts the token, old password and new password to the server on a
 * background task. The order matters: checkValue must pass before a TaskChange is started, and
 * TaskChange reads the fields on the UI thread before the request runs. On a server status of "1"
 * it saves the new password locally and closes. Other statuses, bad JSON or a failed request only
 * show a toast.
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

public class WChangePwdActivity extends Activity {
	/**
	 * These are bound in initView and are null until then; checkValue and TaskChange both read
	 * them, so initView must have run first.
	 */
	private EditText	etOldPwd = null;
	private EditText	etNewPwd = null;
	private EditText	etConfirmPwd = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		
		// Runs after setContentView because findViewById needs the inflated layout.
		initView();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("更改密码");
		((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		etOldPwd = (EditText)findViewById(R.id.etOldPwd);
		etNewPwd = (EditText)findViewById(R.id.etNewPwd);
		etConfirmPwd = (EditText)findViewById(R.id.etConfirmPwd);
		
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A request is made only when every check passes; each passing click starts a new
				// task.
				if(checkValue())
					new TaskChange().execute();
			}
		});
	}
	
	private void goBack(){
		finish();
	}
	
	/**
	 * Checks run in order and stop at the first failure, showing one toast and returning false;
	 * true comes only from the final branch. For example, if the stored password is "abc" and the
	 * typed old one is "abd", the second branch fires. An empty new password is caught before the
	 * confirm comparison runs.
	 */
	private boolean checkValue(){
		boolean bReturn = false;
		
		if(etOldPwd.getText().toString().equals(""))
			Toast.makeText(this, "请输入旧密码。", Toast.LENGTH_SHORT).show();
		else if(!etOldPwd.getText().toString().equals(UtilsMe.getUserInfo(this, GlobalConst.USER_PW)))
			Toast.makeText(this, "旧密码不正确。", Toast.LENGTH_SHORT).show();
		else if(etNewPwd.getText().toString().equals(""))
			Toast.makeText(this, "请输入新密码。", Toast.LENGTH_SHORT).show();
		else if(etConfirmPwd.getText().toString().equals(""))
			Toast.makeText(this, "请输入确认密码。", Toast.LENGTH_SHORT).show();
		else if(!etConfirmPwd.getText().toString().equals(etNewPwd.getText().toString()))
			Toast.makeText(this, "确认的密码不正确。", Toast.LENGTH_SHORT).show();
		else
			bReturn = true;
		
		return bReturn;
	}
	
	/**
	 * The three callbacks share the fields below: onPreExecute builds the parameters on the UI
	 * thread, doInBackground fills m_strRep or sets m_bIsFailed, and onPostExecute reads both.
	 */
	private class TaskChange extends AsyncTask<Void, Void, Void>{
		ProgressDialog m_dlgWait;
		List<NameValuePair> m_paramList;
		String				m_strRep;
		boolean				m_bIsFailed = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(m_dlgWait != null)
				m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(WChangePwdActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage("保存中...");
			// The dialog can't be dismissed while the request runs; only onPostExecute closes it.
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			// The parameters are gathered here on the UI thread so that the background thread
			// never touches the views.
			m_paramList = new ArrayList<NameValuePair>();

			m_paramList.add(new BasicNameValuePair("oauthToken",UtilsMe.getOuthToken(WChangePwdActivity.this)));
			// This sends the stored password, which checkValue has already required to equal the
			// typed old password.
			m_paramList.add(new BasicNameValuePair("oldPWD",UtilsMe.getUserInfo(WChangePwdActivity.this, GlobalConst.USER_PW)));
			m_paramList.add(new BasicNameValuePair("newPWD",etNewPwd.getText().toString()));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Any exception from the request sets the failure flag, and m_strRep then stays
				// unset.
				m_strRep = Utils.postHttpSSL(WChangePwdActivity.this, GlobalConst.URL_CHANGE_PWD, m_paramList);
			}catch(Exception e){
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(m_dlgWait != null)
				m_dlgWait.dismiss();
			m_dlgWait = null;
			
			// The flag is checked first so a missing response is never parsed.
			if(m_bIsFailed){ //Connection error
				Toast.makeText(WChangePwdActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			}else{
				try {
					// Status "-1" means a failed change, "0" a wrong old password and "1" success;
					// any other status shows nothing. A missing "status" key or bad JSON lands in
					// the catch block.
					JSONObject repJson = new JSONObject(m_strRep);
					if(repJson.getString("status").equals("-1")){
						Toast.makeText(WChangePwdActivity.this, "更改失败.", Toast.LENGTH_SHORT).show();
					}else if(repJson.getString("status").equals("0")){
						Toast.makeText(WChangePwdActivity.this, "旧密码错误。", Toast.LENGTH_SHORT).show();
					}else if(repJson.getString("status").equals("1")){
						Toast.makeText(WChangePwdActivity.this, "更改成功！", Toast.LENGTH_SHORT).show();
						// The local copy is updated only on success, so later checks compare
						// against the new password.
						UtilsMe.setUserInfo(WChangePwdActivity.this, GlobalConst.USER_PW, etNewPwd.getText().toString());
						goBack();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WChangePwdActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
