/*
 * Lets the user top up an account balance. It shows the stored phone number and balance, lets the
 * user pick payment channel 4 or 5, and checks the entered amount. It then fetches a trade number
 * from the server in the background and passes the amount, channel and trade number to
 * ProcessPayActivity. A local broadcast on GlobalConst.BROADCAST_PAY with STATUS true adds the
 * entered amount to the stored balance and opens the account screen. The receiver is registered in
 * onCreate and unregistered in onDestroy, so results only arrive while this screen exists.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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

public class PayActivity extends Activity {

	public static final int TYPE_FROM_ACCOUNT = 0;
	public static final int TYPE_FROM_NOMONEY = 1;

	private EditText etMoney;
	
	/**
	 * Set from the FROM extra. TYPE_FROM_ACCOUNT makes back navigation open WAccountInfoActivity;
	 * any other value just finishes this screen.
	 */
	private int m_nFromType = TYPE_FROM_ACCOUNT;
	//4:支付宝 5:微信
	private int m_nPayType  = 4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		
		// A launch without the extra behaves as if it came from the account screen.
		m_nFromType = getIntent().getIntExtra("FROM", TYPE_FROM_ACCOUNT);
		
		initView();
		
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(GlobalConst.BROADCAST_PAY);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, itFilter);
	
	}
	
	private void initView(){
		
		((TextView)findViewById(R.id.tvTitle)).setText("账户充值");
		((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				goBack();
				
			}
			
		});
		((TextView)findViewById(R.id.tvUserPhone)).setText(UtilsMe.getUserInfo(PayActivity.this, GlobalConst.USER_PHONE));
		
		((TextView)findViewById(R.id.tvUserMoney)).setText(Utils.getStringPointOne2Double(UtilsMe.getUserMoneyInfo(PayActivity.this, GlobalConst.USER_MONEY)));
		
		
		
		etMoney = (EditText)findViewById(R.id.etMoney);
		
		///zhifu choose
		findViewById(R.id.ivCheckZhifu).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				m_nPayType = 4;
				setPayType();
				
			}
			
		});
		
		findViewById(R.id.ivCheckWeixin).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				m_nPayType = 5;
				setPayType();
				
			}
			
		});
		
		
		
		findViewById(R.id.btnConfirm).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Only an empty field and the exact text "0" are caught here. Inputs such as "0.0"
				// or "00" pass, since they also parse as numbers below.
				if(etMoney.getText().toString().equals("") || etMoney.getText().toString().equals("0")){
					Toast.makeText(PayActivity.this, "请输入充值金额。", Toast.LENGTH_SHORT).show();
					return;
				}
				try{
					// The parsed value is thrown away; this only checks the format. The raw text
					// is what later goes to ProcessPayActivity and into the balance sum.
					Double.parseDouble(etMoney.getText().toString());
				}
				catch(Exception e){
					Toast.makeText(PayActivity.this, "充值金额不正确。请重新输入充值金额。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// A new task is created on each tap, because an AsyncTask instance can run only
				// once. Its non-cancelable progress dialog blocks the screen until the response
				// arrives.
				new TaskGetTradeId().execute();
				
			}
			
		});
		
		findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				goBack();
				
			}
			
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-reads the stored balance on every resume, so a balance changed while another screen
		// was in front shows up on return.
		setMoney();
	}

	private void setMoney(){
		
		String strMoney = Utils.getStringPointOne2Double(UtilsMe.getUserMoneyInfo(PayActivity.this, GlobalConst.USER_MONEY));
		((TextView)findViewById(R.id.tvUserMoney)).setText(strMoney);
		
	}
	
	private void setPayType(){
		
		// Any value other than 4 or 5 leaves both check icons as they were.
		if(m_nPayType == 4){
			
			((ImageView)findViewById(R.id.ivCheckZhifu)).setImageResource(R.drawable.icon_check_on);
			((ImageView)findViewById(R.id.ivCheckWeixin)).setImageResource(R.drawable.icon_check_off);
		}
		else if(m_nPayType == 5){
			
			((ImageView)findViewById(R.id.ivCheckZhifu)).setImageResource(R.drawable.icon_check_off);
			((ImageView)findViewById(R.id.ivCheckWeixin)).setImageResource(R.drawable.icon_check_on);	
		}
	}
	
	private void goToPay(String strTradeNo){
		
		Intent it = new Intent(PayActivity.this, ProcessPayActivity.class);
		it.putExtra("call_type", m_nPayType);
		// The field is read again at this point, so it carries whatever the user typed by the time
		// the trade number arrives.
		it.putExtra("money", etMoney.getText().toString());
		it.putExtra("tradeNo", strTradeNo);
		
		
		startActivity(it);
		
	}
	
	private void goAccountInfo(){
		
		Intent it = new Intent(PayActivity.this, WAccountInfoActivity.class);
		startActivity(it);
		// Finishing here keeps the payment screen out of the back stack once the account screen
		// opens.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	private void goBack(){
		if(m_nFromType == TYPE_FROM_ACCOUNT){
			goAccountInfo();
		}else
			finish();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		
	}
		
	
	/**
	 * For example, a stored 10.5 plus an entered 20 stores 30.5 and opens the account screen. If
	 * parsing fails, the exception is swallowed, the balance is unchanged and the screen stays
	 * open.
	 */
	private void setMoneyProcess(){
		
		try{
			
			double userMoney = UtilsMe.getUserMoneyInfo(this, GlobalConst.USER_MONEY);
			double addMoney = Double.parseDouble(((EditText)findViewById(R.id.etMoney)).getText().toString());
			
			UtilsMe.setUserMoneyInfo(this, GlobalConst.USER_MONEY, userMoney + addMoney);
			
			goAccountInfo();
		}
		catch(Exception e){
			
		}
		
	}
	
	private class TaskGetTradeId extends AsyncTask<Void, Void, Void> {
		ProgressDialog m_dlgWait;
		String m_strRep;
		boolean m_bIsFailed = false;
		List<NameValuePair> m_paramList;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(m_dlgWait != null)
				m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(PayActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			//add params
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(PayActivity.this)));
			// Maps the local channel code to the server's: 4 sends "0", anything else sends "1".
			if(m_nPayType == 4)
				m_paramList.add(new BasicNameValuePair("zhifuType", "0"));
			else
				m_paramList.add(new BasicNameValuePair("zhifuType", "1"));
				
			
			m_bIsFailed = false;
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Any exception, including a network error, sets the failure flag. m_strRep then
				// stays null and onPostExecute shows the network error.
				m_strRep = Utils.postHttpSSL(PayActivity.this, GlobalConst.URL_GET_TRADE, m_paramList);
				
				
			}
			catch(Exception e){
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
			
			if(m_bIsFailed){
				Toast.makeText(PayActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				
			}
			else{
				try{
					
					JSONObject repJson = new JSONObject(m_strRep);
					// Only status "1" continues to payment. Any other status shows a failure toast
					// and the user stays on this screen. Malformed JSON or a missing key falls
					// into the catch below, which also navigates back.
					if(repJson.getString("status").equals("1")){
						
						String strTradeNo = repJson.getString("tradeNum");
						goToPay(strTradeNo);
						
					}
					else{
						Toast.makeText(PayActivity.this, "支付失败。", Toast.LENGTH_SHORT).show();	
					}
				}
				catch(Exception e){
					
					e.printStackTrace();
					Toast.makeText(PayActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
					goBack();
				}
				
			}
			
		}
		
	}
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {

	 	@Override  
	    	public void onReceive(Context context, Intent intent) {  
	    		if (intent == null)
	    			return;
	    		String action = intent.getAction(); 
	    		
	    		if(GlobalConst.BROADCAST_PAY.equals(action)){
	    			// A broadcast without the STATUS extra counts as a failure and is ignored.
	    			if(intent.getBooleanExtra("STATUS", false))
	    				setMoneyProcess();
	    			
	    		}

	    	}};		
		
}
