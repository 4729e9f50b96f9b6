/*
 * Runs the registration screen, where the user enters a phone number, a password twice, an image
 * captcha and an SMS activation code. The get-code button checks the phone number, then starts
 * TaskGetCheckCode and a 120-second countdown driven by timerHandler. The shared field count tells
 * the click and touch listeners whether a countdown is running. The register action runs
 * checkValue and then TaskRegister; on success it stores the user info, fires TaskSetPushId and
 * opens MainTabActivity. A failed code request resets the countdown through initTimeCounter so the
 * user can ask again.
 */
package com.dallerio.wifiservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallerio.wifiservice.util.VerifyCode;
import com.dallerio.wifiservice.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	/**
	 * Length of the countdown in seconds; count equal to SECOND is the idle state that the button
	 * and touch listeners test for.
	 */
	private int SECOND = 120;	// 倒计时120秒。
	/**
	 * Seconds left in the countdown, changed only on the UI thread by the handler, onTimeCounter
	 * and initTimeCounter.
	 */
	private int count = SECOND;
	private EditText etUser;
	private EditText etPw;
	private EditText etPwConfirm;
	private EditText etVerify;
	private EditText etCheckCode;
	
	private Button btnGetSms;
	//====================================================================
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
    	initView();
	    createCode();	// 创建验证码。
	}
	
	/**
	 * 初始化控件，绑定事件。
	 */	
	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("注 册");
		((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back opens the login screen, then goBack cancels pending timer ticks
				// before finishing.
				Intent it = new Intent(RegisterActivity.this, LoginActivity.class);
				startActivity(it);
				goBack();
			}
		});
		
	    etUser = (EditText) findViewById(R.id.etUser);
	    etPw = (EditText) findViewById(R.id.etPw);
	    etPwConfirm = (EditText) findViewById(R.id.etPwConfirm);
	    etVerify = (EditText) findViewById(R.id.etVerify);
	    etCheckCode = (EditText) findViewById(R.id.etCheckCode);
	    // 获取激活码之前拦截激活码输入框的触摸事件。
	    etCheckCode.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While idle the touch is consumed, so the field cannot get focus or input. Once
				// the first tick drops count to 119, returning false lets the EditText handle
				// touches normally. When the countdown ends and count returns to SECOND, the field
				// is blocked again.
				if (count == SECOND){
					return true;
				}
		        return false;
			}
		});
	    findViewById(R.id.ivVerify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the captcha image replaces the bitmap; checkValue compares input against
				// the code VerifyCode reports at submit time.
				createCode();
			}
		});
	    
	    btnGetSms = (Button)findViewById(R.id.btnGetSms);
	    btnGetSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clicks during a countdown are ignored, on top of the button being disabled by
				// onTimeCounter.
				if (count == SECOND) {
					onGetSms();
				}
			}
		});
	}
	
	/**
	 * 创建验证码。
	 */	
	public void createCode() {
		((RoundedImageView)findViewById(R.id.ivVerify)).setImageBitmap(VerifyCode.getInstance().getBitmap());
	}
	
	//====================================================================
	public void onRegister(View v){
		// Registration starts only when every local check passes; the activation code itself is
		// checked by the server.
		if (checkValue()) {
			new TaskRegister().execute();
		}
	}
	
	// 获取手机验证码。
	public void onGetSms(){
		// The phone number must be non-empty and pass Utils.isMobileNO before the request and the
		// countdown start together.
		if (etUser.getText().toString().equals("")) {
			Toast.makeText(this, "请输入您的手机号。", Toast.LENGTH_SHORT).show();
		} else if (!Utils.isMobileNO(etUser.getText().toString())) {
			Toast.makeText(this, "您的手机号不正确.", Toast.LENGTH_SHORT).show();
		} else {
			new TaskGetCheckCode(etUser.getText().toString()).execute();
			onTimeCounter();
		}
	}	
	
	/**
	 * Checks run in order and the first failure shows its toast and returns false, so only one
	 * message appears per attempt. The activation code is only tested for being non-empty.
	 */
	private boolean checkValue(){
		if (etUser.getText().toString().equals("")){
			Toast.makeText(this, "请输入您的手机号。", Toast.LENGTH_SHORT).show();
		} else if(!Utils.isMobileNO(etUser.getText().toString())) {
			Toast.makeText(this, "您的手机号不正确.", Toast.LENGTH_SHORT).show();
		} else if (etPw.getText().toString().equals("")){
			Toast.makeText(this, "请输入您的密码。", Toast.LENGTH_SHORT).show();
		} else if (etPwConfirm.getText().toString().equals("")){
			Toast.makeText(this, "请输入确认的密码。", Toast.LENGTH_SHORT).show();
		} else if (!etPwConfirm.getText().toString().equals(etPw.getText().toString())){
			Toast.makeText(this, "密码不正确。重新输入密码。", Toast.LENGTH_SHORT).show();
		} else if (etVerify.getText().toString().equals("")){
			Toast.makeText(this, "请输入验证码。", Toast.LENGTH_SHORT).show();
		} else if (!etVerify.getText().toString().equalsIgnoreCase(VerifyCode.getInstance().getCode())){
			Toast.makeText(this, "验证码不正确。", Toast.LENGTH_SHORT).show();
		} else if (etCheckCode.getText().toString().equals("")){
			Toast.makeText(this, "请输入激活码。", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}
	//====================================================================
	// 获取手机验证码的线程。
	private class TaskGetCheckCode extends AsyncTask<Void, Void, Void>
	{
	    ProgressDialog m_dlgWait;
	    List <NameValuePair> m_paramList; 
	    String m_strRep;
	    /**
	     * Set in doInBackground and read in onPostExecute; when true, m_strRep was never assigned.
	     */
	    boolean m_bIsFailed = false;
	    String strPhoneNum = "";
	    
	    public TaskGetCheckCode(String strPhoneNum){
	    	this.strPhoneNum = strPhoneNum;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (m_dlgWait != null)m_dlgWait.dismiss();
	        m_dlgWait = new ProgressDialog(RegisterActivity.this,ProgressDialog.THEME_HOLO_LIGHT);
	        m_dlgWait.setTitle("");
	        m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
	        m_dlgWait.setCancelable(false);
	        m_dlgWait.show();
	        
	        // The request body is built on the UI thread so doInBackground only reads prepared
	        // data.
	        m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("phone", strPhoneNum));

	        m_bIsFailed = false;
	    }   
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	    	try
	        {
	    		m_strRep = Utils.postHttpSSL(RegisterActivity.this, GlobalConst.URL_GETPHONECODE, m_paramList);
	        }
	    	catch(Exception e)
	        {
	    		e.printStackTrace();
	            m_bIsFailed = true;
	        }
	    	
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result)
	    {
	        super.onPostExecute(result);
	        if (m_dlgWait != null)m_dlgWait.dismiss();
	        m_dlgWait = null;

	        // Network failure, status "-1", status "0" and an unparsable reply all reset the
	        // countdown so the button works again. Status "1" keeps the countdown running. Any
	        // other status shows nothing and also leaves it running.
	        if(m_bIsFailed){
	        	Toast.makeText(RegisterActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
	        	initTimeCounter();
	        } else {
	            try	{
	            	JSONObject repJson = new JSONObject(m_strRep);
	            	if (repJson.getString("status").equals("-1")) {
	            		Toast.makeText(RegisterActivity.this, "失败.", Toast.LENGTH_SHORT).show();
	            		initTimeCounter();
	            	} else if (repJson.getString("status").equals("0")) {
	            		Toast.makeText(RegisterActivity.this, "手机号码已绑定。", Toast.LENGTH_SHORT).show();
	            		initTimeCounter();
	            	} else if (repJson.getString("status").equals("1")) {
	            		Toast.makeText(RegisterActivity.this, "激活码发送成功！", Toast.LENGTH_SHORT).show();
	            	}
	            	
	            } catch (Exception e) {
					e.printStackTrace();
		        	Toast.makeText(RegisterActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
		        	initTimeCounter();
				}
	        }
	    }
	}

	// 注册的线程。
	private class TaskRegister extends AsyncTask<Void, Void, Void>
	{
	    ProgressDialog m_dlgWait;
	    List <NameValuePair> m_paramList; 
	    String m_strRep;
	    boolean m_bIsFailed = false;
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (m_dlgWait != null)m_dlgWait.dismiss();
	        m_dlgWait = new ProgressDialog(RegisterActivity.this,ProgressDialog.THEME_HOLO_LIGHT);
	        m_dlgWait.setTitle("");
	        m_dlgWait.setMessage("注册中...");
	        m_dlgWait.setCancelable(false);
	        m_dlgWait.show();
	        
	        m_paramList = new ArrayList<NameValuePair>();
			// Field values are read in onPreExecute on the UI thread, before the background post.
			m_paramList.add(new BasicNameValuePair("phone", etUser.getText().toString()));
			m_paramList.add(new BasicNameValuePair("userPWD", etPw.getText().toString()));
			m_paramList.add(new BasicNameValuePair("confirmCode", etCheckCode.getText().toString()));

	        m_bIsFailed = false;
	    }   
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	        try
	        {
	    		m_strRep = Utils.postHttpSSL(RegisterActivity.this, GlobalConst.URL_REGISTER, m_paramList);
	        }
	    	catch(Exception e)
	        {
	    		e.printStackTrace();
	            m_bIsFailed = true;
	        }
	    	
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result)
	    {
	        super.onPostExecute(result);
	        if (m_dlgWait != null)m_dlgWait.dismiss();
	        m_dlgWait = null;

	        if(m_bIsFailed){
	        	Toast.makeText(RegisterActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
	        } else {
	            try	{
	            	JSONObject repJson = new JSONObject(m_strRep);
	            	// Server status codes: "-2" means a wrong activation code, "-1" a failure, "0"
	            	// a phone already bound, and "1" success. Other values show nothing and keep
	            	// the screen open.
	            	if (repJson.getString("status").equals("-2")) {
	            		Toast.makeText(RegisterActivity.this, "激活码错误", Toast.LENGTH_SHORT).show();
	            	} else if (repJson.getString("status").equals("-1")) {
	            		Toast.makeText(RegisterActivity.this, "注册失败。", Toast.LENGTH_SHORT).show();
	            	} else if (repJson.getString("status").equals("0")) {
	            		Toast.makeText(RegisterActivity.this, "手机号码已绑定", Toast.LENGTH_SHORT).show();
	            	} else if (repJson.getString("status").equals("1")) {
            			Toast.makeText(RegisterActivity.this, "注册成功!", Toast.LENGTH_SHORT).show();
            			// On status "1" the screen always closes through goBack. The push-id task
            			// and the main tab start only when UtilsMe.setUserInfoFromJson reports
            			// success; otherwise a failure toast follows the earlier success toast.
            			if (UtilsMe.setUserInfoFromJson(RegisterActivity.this, repJson, etPw.getText().toString())) {
			        		Toast.makeText(RegisterActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
			        		
			        		// 设置推送相关的clientID。
			        		new TaskSetPushId().execute();
			        		onStartTabActivity();
						} else {
			        		Toast.makeText(RegisterActivity.this, "注册失败.", Toast.LENGTH_SHORT).show();
			        	}
			        	goBack(); 
	            	}
	            	
	            } catch (Exception e) {
					e.printStackTrace();
		        	Toast.makeText(RegisterActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
		        	// A parse error closes the screen without calling goBack; onDestroy still
		        	// removes pending timer ticks.
		        	finish();
				}
	        }
	    }
	}

	/**
	 * Posts the push client ID with the OAuth token in the background; the reply is stored in
	 * m_strRep but never examined, and exceptions are only printed.
	 */
	private class TaskSetPushId extends AsyncTask<Void, Void, Void>{
		List <NameValuePair> m_paramList;
		String m_strRep;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
        	m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(RegisterActivity.this)));
			m_paramList.add(new BasicNameValuePair("clientID", UtilsMe.getGetuiCid(RegisterActivity.this)));
			
		}
		@Override
		protected Void doInBackground(Void... params) {
            try {
				m_strRep = Utils.postHttpSSL(RegisterActivity.this, GlobalConst.URL_SET_PUSH_ID, m_paramList);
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
	//====================================================================
	private void onStartTabActivity() {
    	// Finishing here as well as in goBack keeps the registration screen from staying under the
    	// main tab screen.
    	Intent it = new Intent(RegisterActivity.this, MainTabActivity.class);
		startActivity(it);
    	finish();
	}	

	// 取消定时器并关闭当前页面。
	private void goBack() {
		onTimerCancel();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Pending tick messages would otherwise keep updating btnGetSms after the activity is
		// gone.
		onTimerCancel();
		super.onDestroy();
	}
	//====================================================================
    @SuppressLint("HandlerLeak")
    Handler timerHandler = new Handler(){
         public void handleMessage(Message msg){
              // Each tick with what 11 decrements count and reschedules itself one second later.
              // For example, onTimeCounter sets 120, the first tick arrives at once and shows
              // "119秒内", and 119 more ticks later count reaches 0 and the button resets.
              if(msg.what==11){
            	  count--;
            	  if (count<=0){
            		  initTimeCounter();
            	  } else {
            		  btnGetSms.setText(String.valueOf(count) + "秒内");
            		  sendEmptyMessageDelayed(11, 1000);            		  
            	  }
              }
              
         }
    };

    // 启动计数器。
    private void onTimeCounter(){
    	// The text is set here because the first tick immediately replaces it with 119.
    	btnGetSms.setText(String.valueOf(SECOND) + "秒内");
    	btnGetSms.setEnabled(false);
    	count = SECOND;
	    // Sending the first tick without delay is what moves count off SECOND and unlocks the
	    // activation-code field.
	    timerHandler.sendEmptyMessage(11);//开启定时器
    }
    // 取消定时器。
    private void onTimerCancel(){
	    // Only queued ticks are removed; count keeps its value, so the listeners still treat the
	    // countdown as running until initTimeCounter restores it.
	    timerHandler.removeMessages(11);
    }
    
    // 初始化定时器。
    private void initTimeCounter(){
    	// Cancelling first keeps a queued tick from decrementing count after it has been reset.
    	onTimerCancel();
	    
	    btnGetSms.setVisibility(View.VISIBLE);
	    btnGetSms.setText("获取激活码");
	    // Restoring SECOND re-enables clicks on btnGetSms and blocks touches on etCheckCode again.
	    count = SECOND;
	    btnGetSms.setEnabled(true);
    }
	
}
