/*
 * A themed, non-cancelable dialog on the dlg_waiting_box layout; when its type string is
 * "waiting_box", show starts the progress image's frame animation once the dialog is up.
 */
package com.dallerio.wifiservice.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallerio.wifiservice.R;

public class WaitingDlg extends Dialog implements android.view.View.OnClickListener{

	Context mContext = null;
	Button btnOk = null;
	Button btnCancel = null;
	
	TextView tvDlgTitle;
	TextView tvDlgContent;
	ImageView ivDlgSepLine;
	ImageView ivDlgAlert;
	
	String type = "";
	String title = "";
	String content = "";
	
	private View.OnClickListener mOkListener = null;
	
	public WaitingDlg(Context context, int theme, String type, View.OnClickListener okListner) {
		super(context, theme);
		mContext = context;
		mOkListener = okListner;
		this.type = type ;
	}

	public WaitingDlg(Context context, String dlgType, String content, View.OnClickListener okListner) {
		// Delegates to the theme constructor with R.style.NpTheme_Light, then keeps the content
		// text; both constructors assign the type.
		this(context, R.style.NpTheme_Light, dlgType, okListner );
		this.content = content;
		type = dlgType;
	}

	
	public void dismiss() {
		super.dismiss();
	}

	public void show() throws WindowManager.BadTokenException {
		// super.show runs onCreate on the first show, so the content view exists before ivProgress
		// is looked up and its animation started.
		super.show();
		
		if (type.equals("waiting_box")) {
			ImageView ivProgress = (ImageView)findViewById( R.id.ivProgress );
			ivProgress.setImageResource( R.anim.progress_point_anim );
			AnimationDrawable ani = (AnimationDrawable) ivProgress.getDrawable();
			ani.start();
		}		
	}

	public String getType() {
		// Returns "" in place of null.
		return type == null ? "" : type;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    setContentView(R.layout.dlg_waiting_box);
	    // With cancelable off, the back key and outside touches do not close the dialog; only a
	    // dismiss call does.
	    setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
