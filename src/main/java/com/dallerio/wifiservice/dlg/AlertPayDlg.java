/*
 * Shows a withdrawal result in a borderless, transparent, full-screen dialog. The four-argument
 * constructor selects the success frame with the amount and account, and the three-argument one
 * selects the failure frame with the remaining password attempts. InitView hides both frames, then
 * shows and fills the selected one. The success frame closes only from its button, the failure
 * frame from a tap anywhere on it, and back closes either.
 */
package com.dallerio.wifiservice.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallerio.wifiservice.R;

public class AlertPayDlg extends Dialog{
	
	private Context m_context = null;
	public static final int TYPE_TIXIAN_SUCCESS = 1;
	public static final int TYPE_TIXIAN_FAIL = 2;
	
	private String strMoneyAmount = "";
	private String strZhifubaoAccount = "";
	/**
	 * The default of 2 is replaced by the failure constructor, and the success frame never shows
	 * it.
	 */
	private int m_nInputChance = 2;
	private int m_nType;
	private int m_nScreenWidth;
	
	public AlertPayDlg(Context context, int nInputChance, int screenWidth) {
		super(context);
		m_context = context;
		m_nType = TYPE_TIXIAN_FAIL;
		m_nInputChance = nInputChance;
		m_nScreenWidth = screenWidth;
	}
	
	public AlertPayDlg(Context context, String moneyAmount, String strZhifubaoAccount, int screenWidth) {
		super(context);
		m_context = context;
		m_nType = TYPE_TIXIAN_SUCCESS;
		strMoneyAmount = moneyAmount;
		this.strZhifubaoAccount = strZhifubaoAccount;
		m_nScreenWidth = screenWidth;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dlg_alert_pay);
		
		InitView();
	}
	
	private void InitView() {
		LinearLayout liFrame = (LinearLayout) findViewById(R.id.liFrame);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) liFrame.getLayoutParams();
		// Width is 70% of screenWidth, truncated: 720 gives 504.
		params.width = (int) (m_nScreenWidth * 0.7);
		liFrame.setLayoutParams(params);
		
		findViewById(R.id.liSuccess).setVisibility(View.GONE);
		findViewById(R.id.liFail).setVisibility(View.GONE);
		
		if(m_nType == TYPE_TIXIAN_SUCCESS) {
			findViewById(R.id.liSuccess).setVisibility(View.VISIBLE);
			// The amount is inserted between two fixed strings unchanged, so "12.50" appears
			// exactly as passed.
			String strContent = String.format("%s%s%s", "您已提现", strMoneyAmount, "元到您的支付宝！");
			((TextView) findViewById(R.id.tvContent)).setText(strContent);
			((TextView) findViewById(R.id.tvZhifubaoAccount)).setText(strZhifubaoAccount);
			
			findViewById(R.id.btnGoMain).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		} else {
			// Any type other than TYPE_TIXIAN_SUCCESS lands here; only the failure constructor
			// sets it.
			findViewById(R.id.liFail).setVisibility(View.VISIBLE);
			
			findViewById(R.id.liFail).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			
			// %d prints the count as a plain integer between the fixed texts, e.g. 2 shows as 2,
			// and zero or negative values print as they are.
			String strContent = String.format("%s%d%s", "您还有", m_nInputChance, "次机会输入正确密码,");
			((TextView) findViewById(R.id.tvContent)).setText(strContent);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
    private void goBack() {
        dismiss();
    }
}
