/*
 * Shows a borderless, transparent, full-screen dialog on the dlg_alert_blue layout, with one of
 * three views chosen by the constructor used. The views are a two-row action menu for a connected
 * or disconnected network, a connection-time and fee summary, or a plain message. InitView hides
 * every frame, then reveals and fills the one matching m_nType. In the action menu, each row
 * stores a code in the public m_nReturnType before dismissing; the summary and message frames only
 * close when tapped.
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

public class AlertDlgBlue extends Dialog{
	
	private Context m_context = null;
	public static final int TYPE_CONNECTED_WIFI = 1;
	public static final int TYPE_DISCONNECTED_WIFI = 2;
	public static final int TYPE_CONNECTION_TIME = 3;
	public static final int TYPE_MESSAGE = 5;
	
	/**
	 * Each return code shares its numeric value with a type, so RETURN_TYPE_CANCEL and
	 * TYPE_MESSAGE are both 5; test m_nReturnType against RETURN_TYPE_ names only.
	 */
	public static final int RETURN_TYPE_CONNECTION = TYPE_CONNECTED_WIFI;
	public static final int RETURN_TYPE_DISCONNECTION = TYPE_DISCONNECTED_WIFI;
	public static final int RETURN_TYPE_CONNECTION_TIME = TYPE_CONNECTION_TIME;
	public static final int RETURN_TYPE_CANCEL = TYPE_MESSAGE;
	
	private String m_strTitle = "";
	private String m_strConnectionTime = "";
	private String m_strConsumeFee = "";
	private String m_strMessage = "";
	private int m_nType = 0;
	/**
	 * Only the action-menu handlers assign this, so it stays 0 after a back press or a close from
	 * the summary or message frame.
	 */
	public int m_nReturnType;
	private int m_nScreenWidth;
	
	/**
	 * Used for the two network types; a type value that no InitView branch handles leaves the
	 * dialog empty.
	 */
	public AlertDlgBlue(Context context, int nType, String strTitle, int screenWidth) {
		super(context);
		m_context = context;
		m_nType = nType;
		m_strTitle = strTitle;
		m_nScreenWidth = screenWidth;
	}
	
	public AlertDlgBlue(Context context, String strMessage, int screenWidth) {
		super(context);
		m_context = context;
		m_nType = TYPE_MESSAGE;
		m_strMessage = strMessage;
		m_nScreenWidth = screenWidth;
	}
	
	public AlertDlgBlue(Context context, String strTime, String strFee, int screenWidth) {
		super(context);
		m_context = context;
		m_nType = TYPE_CONNECTION_TIME;
		m_strConnectionTime = strTime;
		m_strConsumeFee = strFee;
		m_nScreenWidth = screenWidth;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the framework throws;
		// ColorDrawable(0) makes the window background transparent.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dlg_alert_blue);
		
		InitView();
	}
	
	private void InitView() {
		LinearLayout liFrame = (LinearLayout) findViewById(R.id.liFrame);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) liFrame.getLayoutParams();
		// Width is 70% of screenWidth with the fraction dropped, e.g. 720 gives 504 and 1000 gives
		// 700.
		params.width = (int) (m_nScreenWidth * 0.7);
		liFrame.setLayoutParams(params);
		
		// All frames start hidden, so at most one is visible after the branch below.
		findViewById(R.id.liConnectionFrame).setVisibility(View.GONE);
		findViewById(R.id.liConnectionTimeFrame).setVisibility(View.GONE);
		findViewById(R.id.liSimpleMessageFrame).setVisibility(View.GONE);
		
		if(m_nType == TYPE_CONNECTED_WIFI || m_nType == TYPE_DISCONNECTED_WIFI) {
			findViewById(R.id.liConnectionFrame).setVisibility(View.VISIBLE);
			if(m_strTitle == null) dismiss();
			((TextView) findViewById(R.id.tvTitle)).setText(m_strTitle);
			if(m_nType == TYPE_CONNECTED_WIFI) {
				((TextView) findViewById(R.id.tv0)).setText("断开网络");
				((TextView) findViewById(R.id.tv1)).setText("连接时长");
 			} else if(m_nType == TYPE_DISCONNECTED_WIFI) {
 				((TextView) findViewById(R.id.tv0)).setText("连接到网络");
 				// With no connection there is no time to show, so the second row and its separator
 				// are removed from the layout.
 				findViewById(R.id.li1).setVisibility(View.GONE);
 				findViewById(R.id.liLine1).setVisibility(View.GONE);
 			}
			
			findViewById(R.id.li0).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The first row toggles the state: connected yields RETURN_TYPE_DISCONNECTION,
					// disconnected yields RETURN_TYPE_CONNECTION.
					if(m_nType == TYPE_CONNECTED_WIFI) {
						m_nReturnType = RETURN_TYPE_DISCONNECTION;
					} else if(m_nType == TYPE_DISCONNECTED_WIFI) {
						m_nReturnType = RETURN_TYPE_CONNECTION;
					}
					goBack();
				}
			});
			
			findViewById(R.id.li1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only a connected type records RETURN_TYPE_CONNECTION_TIME; otherwise the
					// dialog just closes.
					if(m_nType == TYPE_CONNECTED_WIFI) {
						m_nReturnType = RETURN_TYPE_CONNECTION_TIME;
					}
					goBack();
				}
			});
			
			findViewById(R.id.liCancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The cancel row is the one path that records RETURN_TYPE_CANCEL.
					m_nReturnType = RETURN_TYPE_CANCEL;
					goBack();
				}
			});
		} else if(m_nType == TYPE_CONNECTION_TIME) {
			findViewById(R.id.liConnectionTimeFrame).setVisibility(View.VISIBLE);
			
			findViewById(R.id.liConnectionTimeFrame).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			
			((TextView) findViewById(R.id.tvConnectionTime)).setText(m_strConnectionTime);
			((TextView) findViewById(R.id.tvConsumeFee)).setText("共消费" + m_strConsumeFee + "元");
		} else if(m_nType == TYPE_MESSAGE) {
			findViewById(R.id.liSimpleMessageFrame).setVisibility(View.VISIBLE);
			
			findViewById(R.id.liSimpleMessageFrame).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			
			((TextView) findViewById(R.id.tvMessage)).setText(m_strMessage);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Closing by back leaves m_nReturnType as it was.
		goBack();
	}
	
    private void goBack() {
        dismiss();
    }
}
