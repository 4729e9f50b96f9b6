/*
 * Checks the server for a newer app version and shows its date, name, notes and size. If the user
 * confirms, it downloads the APK into the cache directory and opens it with the package installer.
 * TaskVersion runs at start and fills m_strVersion and m_strApkUrl. The confirm button leads to
 * upgradeNewVersion, which builds m_strApkFile and the progress dialog and then runs DownloadFile.
 * DownloadFile writes to that path, and its onPostExecute hands the file to the installer only if
 * isSignedLikeThisApp accepts it. If the server reports no newer version, the screen closes before
 * the user can confirm.
 */
package com.dallerio.wifiservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class WVersionActivity extends Activity {

	private ProgressDialog mProgressDialog;
	/**
	 * Filled from the "downURL" field of the version reply.
	 */
	private String m_strApkUrl = "";
	private String m_strApkFile = "";
	private String m_strVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_update);
		initView();
		
		new TaskVersion().execute();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTitle))
				.setText("版本更新");

		((ImageView) findViewById(R.id.ivBack))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goBack();
					}
				});
		findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();				
			}
		});
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until a URL containing "http" has arrived, for example while
				// TaskVersion is still running or after it failed.
				if (m_strApkUrl.equals("") || !m_strApkUrl.contains("http")) {
				}else {
					upgradeNewVersion();
				}				
			}
		});
	}

	private void goBack() {
		finish();
    }
	
	/**
	 * Returns true only when the archive parses, has at least one signature, declares this app's
	 * package name, and its signature set equals the installed app's. Comparing as sets ignores
	 * order and duplicates. Any exception counts as a mismatch.
	 */
	private boolean isSignedLikeThisApp(String strApkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(strApkFile, PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| !getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo myInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (myInfo.signatures == null) {
				return false;
			}
			return new HashSet<Object>(Arrays.asList((Object[]) archiveInfo.signatures))
					.equals(new HashSet<Object>(Arrays.asList((Object[]) myInfo.signatures)));
		} catch (Exception e) {
			return false;
		}
	}
	
	private void upgradeNewVersion() {
		// The file is named after the server version, so version "2.0" gives CACHE_DIR +
		// "/2.0.apk".
		m_strApkFile = String.format("%s%s%s"
				, GlobalConst.CACHE_DIR + "/"
				, m_strVersion
				, ".apk");
		
		// Built here but shown only in DownloadFile.onPreExecute. onProgressUpdate and
		// onPostExecute then update and dismiss it through the same field.
		mProgressDialog = new ProgressDialog(WVersionActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
		mProgressDialog.setMessage("下载中！");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		new DownloadFile().execute(m_strApkUrl);
	}
	
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		/**
		 * Written on the worker thread and read in onProgressUpdate to build the KB message.
		 * g_length keeps -1 when the server sends no length, which selects the message without a
		 * total.
		 */
		long g_total = 0;
		int g_length = 0;
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				
				int lenthOfFile = conection.getContentLength();
				g_length = lenthOfFile;
				// unknown length: assume 5 MB for the progress bar
				if (g_length == -1) {
					// With an unknown length, 2 MB received gives 2097152*100/5242880 = 40
					// percent.
					lenthOfFile = 5*1024*1024;
				}
				
				// The data is read from a second stream opened by url.openStream(). The earlier
				// connection is used only to read the length.
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(m_strApkFile);
				byte data[] = new byte[1024];
				int count;
				long total = 0;
				while((count = input.read(data)) !=-1) {
					total +=count;
					g_total = total;
					// total is a long, so total*100 cannot overflow before the division. For
					// example, 1 MB of a known 4 MB gives 25.
					publishProgress((int)(total * 100/lenthOfFile));
					output.write(data, 0, count);
				}
				
				output.flush();
				output.close();
				input.close();
				
			}catch (Exception e) {
				
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();			
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
			if (g_length == -1) {
				mProgressDialog.setMessage("下载中！("
						+Integer.toString((int)(g_total/1024))
						+"KB)");
			}else {
				mProgressDialog.setMessage("下载中！("
						+Integer.toString((int)(g_total/1024))
						+"KB/"
						+Integer.toString((int)(g_length/1024))
						+"KB)");
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			
			// doInBackground always returns null, so this check is the only gate on what was
			// written. A partial file or an unreadable archive fails it and is deleted.
			if (!isSignedLikeThisApp(m_strApkFile)) {
				new File(m_strApkFile).delete();
				Toast.makeText(WVersionActivity.this, "下载失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Opens the file with whichever app handles the APK MIME type, normally the system
			// package installer.
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.fromFile(new File(m_strApkFile)),
	                "application/vnd.android.package-archive");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
		}
	}
	//=====================版本获取接口

	private class TaskVersion extends AsyncTask<Void, Void, Void> {
		/**
		 * These fields follow the same pattern as the content task: the dialog is shown in
		 * onPreExecute and dismissed in onPostExecute, and the empty parameter list means the
		 * request carries no parameters.
		 */
		ProgressDialog m_dlgWait;
		List<NameValuePair> m_paramList;
		String m_strRep;
		boolean m_bIsFailed = false;
		
		@Override
		protected void onPreExecute() {     	
			super.onPreExecute();
			if (m_dlgWait != null)	m_dlgWait.dismiss();
			m_dlgWait = new ProgressDialog(WVersionActivity.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			m_dlgWait.setTitle("");
			m_dlgWait.setMessage(GlobalConst.MSG_WAITING);
			m_dlgWait.setCancelable(false);
			m_dlgWait.show();
			m_paramList = new ArrayList<NameValuePair>();
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(WVersionActivity.this, 
						GlobalConst.URL_GET_VERSION, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {     	
			super.onPostExecute(result);
			if (m_dlgWait != null)	m_dlgWait.dismiss();
			m_dlgWait = null;
			if(m_bIsFailed) {
				Toast.makeText(WVersionActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
			}else {
				JSONObject repJson;
				try {
					repJson = new JSONObject(m_strRep);
					// Unlike the introduce screen, a "-1" status here also closes the screen.
					if(repJson.getString("status").equals("-1")) {
						Toast.makeText(WVersionActivity.this, "   不能收取数据。    ", Toast.LENGTH_SHORT).show();
						goBack();
					}else if(repJson.getString("status").equals("1")) {
						
						((TextView)findViewById(R.id.tvUpdateTime)).setText(
								Utils.getDateStringFromLong(repJson.getLong("versionDate")));
						// Used both for the displayed name and, later, as the cache file name in
						// upgradeNewVersion.
						m_strVersion = repJson.getString("version");
						((TextView)findViewById(R.id.tvVersionName)).setText("v" + m_strVersion);
						((TextView)findViewById(R.id.tvUpdateContent)).setText(
								repJson.getString("upgradeContent"));
						((TextView)findViewById(R.id.tvSize)).setText(
								repJson.getString("size") + "MB");
						
						// Stored before the version comparison. A download is therefore possible
						// only when the screen survives the check below.
						m_strApkUrl = repJson.getString("downURL");
						
						PackageInfo pinfo;
						pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
						String strMyVersion = pinfo.versionName;
						
						// Closes the screen when the server sent an empty version or when
						// compareVersion returns zero or less against the installed versionName.
						// Otherwise the screen stays open for the user to confirm.
						if(m_strVersion.length()  <= 0 ||  (Utils.compareVersion(m_strVersion, strMyVersion) <= 0)) {
							Toast.makeText(WVersionActivity.this, "这个版本是最新版本！", Toast.LENGTH_SHORT).show();
							goBack();
							return;								
						}					
					} 

				}catch (Exception e) {
					// A non-JSON reply, a missing field or a failed package lookup lands here. The
					// screen stays open after the toast.
					e.printStackTrace();
					Toast.makeText(WVersionActivity.this, GlobalConst.MSG_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
					return;
				}
			}	
			
		}

	}
}
