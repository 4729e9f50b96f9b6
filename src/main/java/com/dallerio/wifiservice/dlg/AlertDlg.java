/*
 * Shows one of three views inside a borderless, transparent, full-screen dialog, and the
 * constructor used picks which. The choices are a two-row action menu for a connected or
 * disconnected network, a connection-time and fee summary, or a plain message. InitView hides all
 * three frames, then shows and fills the one that matches m_nType. In the action menu, each row
 * stores a code in the public m_nReturnType before dismissing, leaving it for the caller to read.
 * The other two frames only dismiss when tapped.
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

public class AlertDlg extends Dialog{
	
	private Context m_context = null;
	public static final int TYPE_CONNECTED_WIFI = 1;
	public static final int TYPE_DISCONNECTED_WIFI = 2;
	public static final int TYPE_CONNECTION_TIME = 3;
	public static final int TYPE_MESSAGE = 5;
	
	/**
	 * Return codes reuse the type values, so RETURN_TYPE_CANCEL equals TYPE_MESSAGE (5); compare
	 * m_nReturnType only against the RETURN_TYPE_ constants.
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
	 * Stays 0 when the dialog closes by the back key or from a frame that records nothing, since
	 * only the action-menu handlers assign it.
	 */
	public int m_nReturnType;
	private int m_nScreenWidth;
	
	/**
	 * Meant for TYPE_CONNECTED_WIFI or TYPE_DISCONNECTED_WIFI; a type value matching none of
	 * InitView's branches leaves every frame hidden.
	 */
	public AlertDlg(Context context, int nType, String strTitle, int screenWidth) {
		super(context);
		m_context = context;
		m_nType = nType;
		m_strTitle = strTitle;
		m_nScreenWidth = screenWidth;
	}
	
	public AlertDlg(Context context, String strMessage, int screenWidth) {
		super(context);
		m_context = context;
		m_nType = TYPE_MESSAGE;
		m_strMessage = strMessage;
		m_nScreenWidth = screenWidth;
	}
	
	public AlertDlg(Context context, String strTime, String strFee, int screenWidth) {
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
		// requestWindowFeature has to come before setContentView, or the framework throws; the
		// zero color gives a fully transparent window, so only the layout's own frame is seen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dlg_alert);
		
		InitView();
	}
	
	private void InitView() {
		LinearLayout liFrame = (LinearLayout) findViewById(R.id.liFrame);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) liFrame.getLayoutParams();
		// Frame width is 70% of the given screen width, truncated by the cast: 1080 gives 756, and
		// 1081 also gives 756 (756.7 cut down).
		params.width = (int) (m_nScreenWidth * 0.7);
		liFrame.setLayoutParams(params);
		
		// Hiding all three first makes the branches below exclusive: exactly one frame becomes
		// visible, or none if m_nType matches no branch.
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
 				// A disconnected network offers only the first row, so the second row and its
 				// divider line are hidden.
 				findViewById(R.id.li1).setVisibility(View.GONE);
 				findViewById(R.id.liLine1).setVisibility(View.GONE);
 			}
			
			findViewById(R.id.li0).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The first row offers the opposite of the current state: a connected type
					// returns RETURN_TYPE_DISCONNECTION, a disconnected type
					// RETURN_TYPE_CONNECTION.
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
					// For a disconnected type this row is hidden, and even if clicked it would
					// dismiss without setting a code.
					if(m_nType == TYPE_CONNECTED_WIFI) {
						m_nReturnType = RETURN_TYPE_CONNECTION_TIME;
					}
					goBack();
				}
			});
			
			findViewById(R.id.liCancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel is the only path that reports RETURN_TYPE_CANCEL explicitly.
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
		// Back dismisses through goBack without touching m_nReturnType.
		goBack();
	}
	
    private void goBack() {
        dismiss();
    }
}
