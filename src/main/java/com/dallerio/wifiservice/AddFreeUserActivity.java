/*
 * Lets the user edit a list of phone numbers that arrives in the "FREEUSER" extra, shows it in a
 * grid with per-row delete buttons, and hands the edited list back as the activity result on
 * confirm. arrUser is the one list shared by the add handler, the adapter and the delete dialogs,
 * and every change to it is followed by a refresh of the grid. A new number is added only if it is
 * non-empty, passes Utils.isMobileNO, differs from the stored user phone and is not already
 * listed. initView must run before setAdapter, because setAdapter attaches the adapter to gvList,
 * which initView assigns.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AddFreeUserActivity extends Activity{

	/**
	 * Backs both the grid rows and the returned result, so the grid always shows exactly what
	 * confirm will send back.
	 */
	private ArrayList<String> arrUser = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_freeuser);

		ArrayList<String> arrList = getIntent().getStringArrayListExtra("FREEUSER");
		// With no extra, the list starts empty and the grid shows no rows.
		if (arrList != null){
			arrUser.addAll(arrList);
		}
		
		initView();
		setAdapter();
	}
	
	private EditText etPhoneNum;
	private GridView gvList;
	private void initView() {
		
		((TextView)findViewById(R.id.tvTitle)).setText("AP管理设置");
		((ImageView)findViewById(R.id.ivBack)).setOnClickListener(new View.OnClickListener( ) {
		    @Override
			public void onClick(View v) {
		    	goBack();
		    }
		});
		
		findViewById(R.id.ivAddUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap on the add icon toggles the input frame between shown and gone.
				if (findViewById(R.id.liAddInputFrame).getVisibility() == View.GONE){
					findViewById(R.id.liAddInputFrame).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.liAddInputFrame).setVisibility(View.GONE);
				}
			}
		});
		
		etPhoneNum = ((EditText) findViewById(R.id.etPhoneNum));
		findViewById(R.id.btnAddUser).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etPhoneNum.getText().toString().equals("")) {
					Toast.makeText(AddFreeUserActivity.this, "请输入手机号。",  Toast.LENGTH_SHORT).show();
				}
				else if (!Utils.isMobileNO(etPhoneNum.getText().toString())) {
					Toast.makeText(AddFreeUserActivity.this, "手机号不正确。",  Toast.LENGTH_SHORT).show();
				}
				// the stored user phone is the administrator's phone number
				else if (etPhoneNum.getText().toString().equals(UtilsMe.getUserInfo(AddFreeUserActivity.this, GlobalConst.USER_PHONE))) {
					Toast.makeText(AddFreeUserActivity.this, "不需要添加管理员的手机号。",  Toast.LENGTH_SHORT).show();
				}
				else{
					// Exact string comparison against every listed number; on a match it returns
					// early and leaves the list unchanged.
					for(int i = 0; i < arrUser.size(); i++){
						if (arrUser.get(i).equals(etPhoneNum.getText().toString())){
							Toast.makeText(AddFreeUserActivity.this, "这个手机号已添加了。",  Toast.LENGTH_SHORT).show();
							return;
						}
					}
					
					// The adapter reads arrUser live, so appending and then refreshing is enough
					// to show the new row.
					arrUser.add(etPhoneNum.getText().toString());
					setAdapter();
				}
			}
		});
		
		gvList = ((GridView)findViewById(R.id.gv_List));
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});		
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The whole current list is returned, not only the changes. Cancel and the back
				// icon finish without setResult, so the caller gets Android's default
				// RESULT_CANCELED and no list.
				Intent it = new Intent();
				it.putStringArrayListExtra("FREEUSER", arrUser);
				setResult(Activity.RESULT_OK, it);
				goBack();
			}		
		});
	}
	
	private ListAdapter listAdapter;
	/**
	 * The first call creates the adapter and attaches it. Later calls only notify, since getCount
	 * and getView read arrUser directly.
	 */
	private void setAdapter() {
		if (listAdapter == null){
			listAdapter = new ListAdapter();			
			gvList.setAdapter(listAdapter);
		}
		else{
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private class ListAdapter extends BaseAdapter {
		
		LayoutInflater mInflater;

	    public ListAdapter() {
	    
	    	mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
		@Override
		public int getCount() {
			return arrUser.size();
		}

		@Override
		public Object getItem(int position) {			
			return null;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
		    if (convertView == null) {
		    	// Rows are inflated once and then reused through convertView, and the ViewHolder
		    	// tag avoids repeated findViewById calls.
		    	convertView = mInflater.inflate(R.layout.item_free_user, null);
		        
		        holder = new ViewHolder();
		        
		        holder.tvPhoneNum = (TextView) convertView.findViewById(R.id.tvPhoneNum);
		        holder.tvDelete = (TextView) convertView.findViewById(R.id.tvDelete);
		        holder.liLine = (LinearLayout) convertView.findViewById(R.id.liLine);
		        
		        convertView.setTag(holder);
		    } else {
		        holder = (ViewHolder) convertView.getTag();
		    }		    
		    
		    String strUserPhone = arrUser.get(position);		    
		    if (strUserPhone != null) {
		    	holder.tvPhoneNum.setText(strUserPhone);
		    	// Rows equal to the stored user phone hide the delete button. Adding cannot create
		    	// such a row, so this only affects numbers passed in with the intent.
		    	if (strUserPhone.equals(UtilsMe.getUserInfo(AddFreeUserActivity.this, GlobalConst.USER_PHONE))){
		    		holder.tvDelete.setVisibility(View.GONE);
		    	}
		    	else{
		    		holder.tvDelete.setVisibility(View.VISIBLE);
		    	}
		    	
		    	// The row position is stored as a string tag and parsed back on click. The bounds
		    	// check skips a tag that is out of range for the current list size. A row bound at
		    	// position 2 of 3 is still removable after rebinding, because the tag is rewritten
		    	// on every bind.
		    	holder.tvDelete.setTag(String.valueOf(position));
		    	holder.tvDelete.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try{
							final int pos = Integer.parseInt((String)v.getTag());
							if (pos >= 0 && pos < arrUser.size()){						
								
								AlertDialog.Builder alert_confirm = new AlertDialog.Builder(AddFreeUserActivity.this, AlertDialog.THEME_HOLO_LIGHT);
								alert_confirm.setMessage("你删除吗？").setCancelable(false).setPositiveButton("是", new DialogInterface.OnClickListener() {  
									@Override
									public void onClick(DialogInterface dialog, int which) {	
										// pos is captured when the dialog opens and removed only
										// on the positive button. After the removal, later rows
										// shift down and are rebound with new tags.
										arrUser.remove(pos);
										listAdapter.notifyDataSetChanged();
									}
								}).setNegativeButton("不", new DialogInterface.OnClickListener() {  
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}  	
									});  
								
								AlertDialog alert = alert_confirm.create();  
								alert.show();
							}
						}
						catch(Exception e){}
					}		    		
		    	});
		    	
		    	// Hides the divider under the last row only. With 3 numbers, position 2 has no
		    	// line and positions 0 and 1 keep theirs.
		    	if (position == getCount() - 1) {
		    		holder.liLine.setVisibility(View.GONE);
		    	}else{
		    		holder.liLine.setVisibility(View.VISIBLE);
		    	}
		    }
		    
			return convertView;
		}		
	}
	
	class ViewHolder {		
		TextView tvPhoneNum;	
		TextView tvDelete;
		LinearLayout liLine;
	}
	
	private void goBack(){
		finish();
	}	
}
