/*
 * Base activity that builds a WaitingDlg in onCreate, so subclasses must call super.onCreate
 * before using waitDlg, which is null until then.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.os.Bundle;

import com.dallerio.wifiservice.dlg.WaitingDlg;

/**
 * Wi-Fi画面的基类: 提供等待对话框。
 */
public class UIBaseActivity extends Activity {
	protected WaitingDlg waitDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		waitDlg = new WaitingDlg(this, "waiting_box", "", null);
	}
}
