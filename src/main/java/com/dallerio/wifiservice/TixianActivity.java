/*
 * Runs a two-step withdrawal screen. The Next button first checks the typed password against the
 * locally stored one, which swaps the password panel for the amount panel. It then checks the
 * account and amount against a cached balance and starts TaskTixian. TaskTixian posts the form and
 * reads a JSON "status" to show a message, update the stored balance or open a result dialog.
 * After success the dialog's dismissal opens the account info screen and closes this one.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallerio.wifiservice.dlg.AlertPayDlg;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TixianActivity extends Activity{

	private EditText etPwd=null;
	private EditText etZhifubaoAccount=null;
	private EditText etTixianMoney=null;
	
	/**
	 * Chooses which step the Next button performs; it is set once the password matches and is
	 * never reset, so later clicks go straight to amount validation.
	 */
	private boolean isPwdOk=false;
	/**
	 * Set only when the server answers "-2"; from then on this activity instance refuses to send
	 * further requests.
	 */
	private boolean isRequestOver=false;
	/**
	 * Snapshot of the stored balance taken in initView; it is not refreshed after a successful
	 * withdrawal, even though the stored value is.
	 */
	private double m_dAvailableMoney=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tixian);
		
		initView();
	}
	
	private void initView(){
		
		TextView itemTv = (TextView) findViewById(R.id.tvTitle);
		itemTv.setText("提现");
		ImageView imgBackView = (ImageView) findViewById(R.id.ivBack);
		imgBackView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		 m_dAvailableMoney=UtilsMe.getUserMoneyInfo(TixianActivity.this, GlobalConst.USER_MONEY);
		 
		 // The same stored value, formatted once and reused for both labels and the amount hint.
		 String strMoney=Utils.getStringPointOne2Double(UtilsMe.getUserMoneyInfo(TixianActivity.this, GlobalConst.USER_MONEY));
		 ((TextView)findViewById(R.id.tvMoney)).setText(strMoney);
		 ((TextView)findViewById(R.id.tvAvailableMoney)).setText(strMoney);
		 
		 
		 etZhifubaoAccount=(EditText) findViewById(R.id.etZhifubaoAccount);
		 etTixianMoney=(EditText) findViewById(R.id.etTixianMoney);
		 etTixianMoney.setHint("最大提现额"+strMoney);
		 etPwd=(EditText) findViewById(R.id.etPwd);
		 findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!isPwdOk){
					// A zero or negative balance stops the flow before the password is even
					// checked.
					if(m_dAvailableMoney<=0){
						Toast.makeText(TixianActivity.this, "账户金额不够。", Toast.LENGTH_SHORT).show();
					}else{
						if(etPwd.getText().toString().equals("")){
							Toast.makeText(TixianActivity.this, "请输入密码。", Toast.LENGTH_SHORT).show();
						}else{
							// A mismatch clears the field so the user retypes the whole password.
							if(etPwd.getText().toString().equals(UtilsMe.getUserInfo(TixianActivity.this, GlobalConst.USER_PW))){
								findViewById(R.id.liMoneyInput).setVisibility(View.VISIBLE);
								findViewById(R.id.liPwdInput).setVisibility(View.GONE);
								isPwdOk=true;
							}else{
								Toast.makeText(TixianActivity.this, "输入的密码不正确。请重新输入密码。", Toast.LENGTH_SHORT).show();;
								etPwd.setText("");
							}
						}
					}
				}else{
					if(etZhifubaoAccount.getText().toString().equals("")){
						Toast.makeText(TixianActivity.this, "请输入支付宝账号。", Toast.LENGTH_SHORT).show();
					}else if(etTixianMoney.getText().toString().equals("")){
						Toast.makeText(TixianActivity.this, "请输入提现金额。", Toast.LENGTH_SHORT).show();
					}else{
						
						//此处判断输入金额
						try{
							// Non-numeric text throws and is caught below. The only local bound is
							// the upper one: with a balance of 10, "12.5" is rejected and "10"
							// passes.
							double dTixianMoney=Double.parseDouble(etTixianMoney.getText().toString());
							if(dTixianMoney>m_dAvailableMoney){
								Toast.makeText(TixianActivity.this, "账户金额不够。", Toast.LENGTH_SHORT).show();
								return;
							}
						}catch(Exception e){
							Toast.makeText(TixianActivity.this, "提现金额不正确。", Toast.LENGTH_SHORT).show();
							return;
						}
						
						if(isRequestOver){
							Toast.makeText(TixianActivity.this, "今天的申请次数超过。", Toast.LENGTH_SHORT).show();
						}else{
							// A new task per click, since an AsyncTask instance can be executed
							// only once.
							new TaskTixian().execute();
						}
					}
				}
				
			}
		});
		
		 // Initial state: only the password panel is visible until isPwdOk is set.
		 findViewById(R.id.liMoneyInput).setVisibility(View.GONE);
		 findViewById(R.id.liPwdInput).setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * 异步任务--提现申请
	 */
	private class TaskTixian extends AsyncTask<Void, Void, Void>{

		ProgressDialog m_dlgWait;
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed=false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(m_dlgWait!=null)
				m_dlgWait.dismiss();
			m_dlgWait=new ProgressDialog(TixianActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage("提现申请中...");
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			
			// Form values are read here on the UI thread, so doInBackground never touches the
			// views.
			m_paramList=new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("oauthToken", UtilsMe.getOuthToken(TixianActivity.this)));
			m_paramList.add(new BasicNameValuePair("rechargeType", "0"));
			m_paramList.add(new BasicNameValuePair("money", etTixianMoney.getText().toString()));
			// The typed password is sent with the request; a status of "0" takes the
			// wrong-password path below.
			m_paramList.add(new BasicNameValuePair("userPWD", etPwd.getText().toString()));
			m_paramList.add(new BasicNameValuePair("zhifuAccount", etZhifubaoAccount.getText().toString()));
			
			m_bIsFailed=false;
			
			
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// Any exception sets m_bIsFailed and leaves m_strRep null, so onPostExecute must
				// check the flag before parsing.
				m_strRep=Utils.postHttpSSL(TixianActivity.this, GlobalConst.URL_REQUEST_RECHARGE, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed=true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(m_dlgWait!=null)
				m_dlgWait.dismiss();
			// Dismissed on every outcome, including failure, because the dialog cannot be
			// cancelled by the user.
			m_dlgWait=null;
			
			if(m_bIsFailed){
				Toast.makeText(TixianActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
			}else{
				try{
					// A missing "status" key throws and shows the server error. A status value not
					// listed here shows nothing at all.
					JSONObject repJson=new JSONObject(m_strRep);
					if(repJson.getString("status").equals("-1")){
						Toast.makeText(TixianActivity.this, "申请失败。", Toast.LENGTH_SHORT).show();
					}else if(repJson.getString("status").equals("0")){
						Toast.makeText(TixianActivity.this, "密码错误。", Toast.LENGTH_SHORT).show();
						
						// remainCount is passed to onFail so the dialog can show how many attempts
						// are left.
						onFail(repJson.getInt("remainCount"));
					}else if(repJson.getString("status").equals("-2")){
						Toast.makeText(TixianActivity.this, "今天的申请次数超过。", Toast.LENGTH_SHORT).show();
						isRequestOver=true;
					}else if(repJson.getString("status").equals("-3")){
						Toast.makeText(TixianActivity.this, "账户金额不够。", Toast.LENGTH_SHORT).show();
					}else if(repJson.getString("status").equals("1")){
						Toast.makeText(TixianActivity.this, "申请成功！", Toast.LENGTH_SHORT).show();
						//此处成功后需要更新本地存储的用户的金额信息。
						try{
							// Subtracts from the current stored balance rather than
							// m_dAvailableMoney. For example, stored 30 minus 12.5 leaves 17.5. If
							// parsing fails, the balance stays unchanged but onSuccess still runs.
							double dTixianMoney=Double.parseDouble(etTixianMoney.getText().toString());
							double dRemainMoney=UtilsMe.getUserMoneyInfo(TixianActivity.this, GlobalConst.USER_MONEY)-dTixianMoney;
							UtilsMe.setUserMoneyInfo(TixianActivity.this, GlobalConst.USER_MONEY, dRemainMoney);
						}catch(Exception e){
							
						}
						onSuccess();
					}
					
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(TixianActivity.this, GlobalConst.MSG_SERVER_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	}
	
	private void onSuccess(){
		// Reads amount and account from the fields again, so they must not be cleared before this
		// point.
		AlertPayDlg alertDlg=new AlertPayDlg(TixianActivity.this, etTixianMoney.getText().toString(), etZhifubaoAccount.getText().toString(),
				Utils.getScreenWidth(TixianActivity.this));
		alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				// goAccountInfo already calls finish; goBack's second finish has no further
				// effect.
				goAccountInfo();
				goBack();
				
			}
		});
		alertDlg.show();
	}
	
	private void onFail(int nChanceCount){
		// Its dismissal does nothing, so the user stays on the amount step and can try again.
		AlertPayDlg alertDlg=new AlertPayDlg(TixianActivity.this, nChanceCount, Utils.getScreenWidth(TixianActivity.this));
		alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				
			}
		});
		alertDlg.show();
	}
	
	private void goAccountInfo(){
		Intent it = new Intent(TixianActivity.this, WAccountInfoActivity.class);
		startActivity(it);
		finish();
	}
	
	private void goBack() {
		finish();
	}
}
