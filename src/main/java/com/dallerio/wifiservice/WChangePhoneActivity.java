/*
 * Lets the user replace their bound phone number: they request an SMS code for a new number, then
 * submit the number and the code together. onGetSms validates the number, sends TaskGetCheckCode
 * and starts a countdown driven by timerHandler. count equal to SECOND means no countdown is
 * running, and that gates both the send button and touches on the code field. TaskSave posts the
 * token, phone and code, and on status "1" stores the new phone locally, sets RESULT_OK and
 * finishes. Pending timer ticks are removed on back and in onDestroy.
 */
package com.dallerio.wifiservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WChangePhoneActivity extends Activity 
{
	private EditText etUserPhone;
	private EditText etCheckCode;
	
	private Button btnGetSms;
	/**
	 * SECOND is the countdown length in seconds; count == SECOND marks the idle state.
	 */
	private int SECOND = 120;
	private int count = SECOND;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone);
		
		initView();
	}

	private void initView()
	{
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);	
		tvTitle.setText("更改手机号码");
		
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		etUserPhone = (EditText)findViewById(R.id.etUser);
		etCheckCode = (EditText)findViewById(R.id.etCheckCode);
		etCheckCode.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the code field ignores touches while idle
				// and only accepts them during a countdown. initTimeCounter sets count back to
				// SECOND, which locks the field again when the countdown ends or fails.
				return count == SECOND;
			}
		});
		
		btnGetSms = (Button) findViewById(R.id.btnGetSms);
		btnGetSms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks during a countdown are ignored, in addition to the button being disabled.
				if (count == SECOND)
					onGetSms();
			}
		});
		
		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkValue())
					new TaskSave().execute();
			}
		});
	}
	
	public void onGetSms() 
	{
		if (etUserPhone.getText().toString().equals(""))
		{
			Toast.makeText(this, "请输入您的手机号。", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Utils.isMobileNO(etUserPhone.getText().toString()))
		{
			Toast.makeText(this, "您的手机号不正确.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Rejects the number already stored as the user's phone, the one TaskSave writes on
		// success.
		if (etUserPhone.getText().toString().equals(UtilsMe.getUserInfo(this, GlobalConst.USER_PHONE)))
		{
			Toast.makeText(this, "这个手机号码已绑定。", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The countdown starts before the server replies; TaskGetCheckCode resets it on status
		// "-1" or "0", a network failure or a reply it cannot read.
		new TaskGetCheckCode(etUserPhone.getText().toString()).execute();
		
		// start the resend countdown
		onTimeCounter();
	}
	
	/**
	 * Repeats the empty and format checks from onGetSms but not the already-bound check, and also
	 * requires a non-empty code.
	 */
	private boolean checkValue()
	{
		if (etUserPhone.getText().toString().equals(""))
		{
			Toast.makeText(this, "请输入您的手机号。", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!Utils.isMobileNO(etUserPhone.getText().toString()))
		{
			Toast.makeText(this, "您的手机号不正确.", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (etCheckCode.getText().toString().equals(""))
		{
			Toast.makeText(this, "请输入激活码。", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Message 11 is one countdown tick. onTimeCounter sets count to 120 and sends the first tick
	 * at once, which drops count to 119 and shows "119秒内", then schedules the next tick 1000 ms
	 * later. The tick that brings count to 0 calls initTimeCounter instead of scheduling another.
	 */
	@SuppressLint("HandlerLeak")
	Handler timerHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == 11)
			{
				count--;
				if (count <= 0)
					initTimeCounter();
				else
				{
					btnGetSms.setText(String.valueOf(count)+"秒内");
					sendEmptyMessageDelayed(11, 1000);
				}
			}
		}
	};
	
	private void onTimeCounter()
	{
		btnGetSms.setText(String.valueOf(SECOND)+"秒内");
		btnGetSms.setEnabled(false);
		
		count = SECOND;
		timerHandler.sendEmptyMessage(11);
	}
	
	private void onTimerCancel()
	{
		// Removing the pending tick ends the countdown chain, so no tick runs after the screen is
		// finished or destroyed.
		timerHandler.removeMessages(11);
	}
	
	/**
	 * Returns the button and count to the idle state so another code can be requested.
	 */
	private void initTimeCounter() 
	{
		onTimerCancel();
		
		btnGetSms.setVisibility(View.VISIBLE);
		btnGetSms.setText("获取激活码");
		count = SECOND;
		
		btnGetSms.setEnabled(true);
	}
	
	private void goBack()
	{
		onTimerCancel();
		
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		onTimerCancel();
		super.onDestroy();
	}
	
	/**
	 * Requests an SMS code for the phone number captured at construction, so later edits to the
	 * field do not change the request.
	 */
	private class TaskGetCheckCode extends AsyncTask<Void, Void, Void> 
	{
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;
		String strPhoneNum = "";
		
		public TaskGetCheckCode(String strPhoneNum) {
			this.strPhoneNum = strPhoneNum;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("phone", strPhoneNum));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				m_strRep = Utils.postHttpSSL(WChangePhoneActivity.this, GlobalConst.URL_GETPHONECODE, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			if (m_bIsFailed)
			{
				Toast.makeText(WChangePhoneActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				initTimeCounter();
				return;
			}
			
			try {
				JSONObject repJson = new JSONObject(m_strRep);
				
				// "-1" means failure and "0" means the number is already bound; both reset the
				// countdown. "1", or any other status, leaves the countdown running.
				if (repJson.getString("status").equals("-1"))
				{
					Toast.makeText(WChangePhoneActivity.this, "失败.", Toast.LENGTH_SHORT).show();
					initTimeCounter();
				}
				else if (repJson.getString("status").equals("0"))
				{
					Toast.makeText(WChangePhoneActivity.this, "手机号码已绑定。", Toast.LENGTH_SHORT).show();
					initTimeCounter();
				}
				else if (repJson.getString("status").equals("1"))
					Toast.makeText(WChangePhoneActivity.this, "激活码发送成功！", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(WChangePhoneActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				initTimeCounter();
			}
		}
	}
	
	/**
	 * Shows a non-cancelable "saving" dialog while it posts the token, phone and code, then
	 * reports the server's status.
	 */
	private class TaskSave extends AsyncTask<Void, Void, Void> 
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
			
			m_dlgWait = new ProgressDialog(WChangePhoneActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage("保存中...");
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(WChangePhoneActivity.this)));
			// The phone and code are read in onPreExecute, on the main thread, when the task is
			// executed.
			m_paramList.add(new BasicNameValuePair("phone", etUserPhone.getText().toString()));
			m_paramList.add(new BasicNameValuePair("confirmCode", etCheckCode.getText().toString()));
			
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				m_strRep = Utils.postHttpSSL(WChangePhoneActivity.this, GlobalConst.URL_CHANGE_PHONE, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			if (m_dlgWait !=null)
				m_dlgWait.dismiss();
			m_dlgWait = null;
			
			if (m_bIsFailed)
			{
				Toast.makeText(WChangePhoneActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				JSONObject repJson = new JSONObject(m_strRep);
				
				// "0" means a wrong code and "-1" means failure; any status other than these and
				// "1" produces no message.
				if (repJson.getString("status").equals("0"))
					Toast.makeText(WChangePhoneActivity.this, "激活码错误.", Toast.LENGTH_SHORT).show();
				else if (repJson.getString("status").equals("-1"))
					Toast.makeText(WChangePhoneActivity.this, "更改失败.", Toast.LENGTH_SHORT).show();
				else if (repJson.getString("status").equals("1"))
				{
					Toast.makeText(WChangePhoneActivity.this, "更改成功.", Toast.LENGTH_SHORT).show();
					// Stores the new number locally, which onGetSms later compares against to
					// reject re-binding the same number.
					UtilsMe.setUserInfo(WChangePhoneActivity.this, GlobalConst.USER_PHONE, etUserPhone.getText().toString());
					setResult(RESULT_OK);
					goBack();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(WChangePhoneActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
