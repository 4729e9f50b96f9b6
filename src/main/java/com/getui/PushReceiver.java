/*
 * Handles Getui push broadcasts, choosing the branch from the "action" int in the extras. For a
 * received message it sends feedback, reads msgTitle from the JSON payload, posts a notification
 * that opens NotifyActionActivity, increments the unread news count and sends a local
 * BROADCAST_NEWS broadcast. For a client-id action it stores any non-empty cid. mContext and
 * notificationManager are set at the start of onReceive, so createNotification and
 * displayNotificationMessage depend on onReceive having run first.
 */
package com.getui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.dallerio.wifiservice.GlobalConst;
import com.dallerio.wifiservice.NotifyActionActivity;
import com.dallerio.wifiservice.R;
import com.dallerio.wifiservice.Utils;
import com.dallerio.wifiservice.UtilsMe;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {	
	
	public final static int BackgroundNotificationID = 19851;
	public final static int ForegroundNotificationID = 19852;	
	public final static int BlankNotificationID = 19853;	
	
	Context mContext;
	private NotificationManager notificationManager;

	public PushReceiver() {
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 		
		
		Bundle bundle = intent.getExtras();
		// A missing "action" reads as 0, which falls through to the default branch and does
		// nothing.
		switch (bundle.getInt("action")) {
			case 10001://接收到消息消息
				byte[] payload = bundle.getByteArray("payload");

				String taskid = bundle.getString("taskid");
				String messageid = bundle.getString("messageid");

				// Feedback is sent before the payload is checked, so it goes out even for a null
				// payload.
				PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);

				if (payload != null) {
					// The bytes are decoded with the platform default charset.
					String data = new String(payload);
					try {
						JSONObject json = new JSONObject(data);
						// If the payload is not JSON or has no msgTitle, the exception is
						// swallowed: no notification, no count and no broadcast, though the
						// payload is still logged below.
						String msgTitle = json.getString("msgTitle");
						
						createNotification(msgTitle, "");
						
						UtilsMe.addNewsCount(context);
						Intent bcIntent = new Intent(GlobalConst.BROADCAST_NEWS);
						LocalBroadcastManager.getInstance(context).sendBroadcast(bcIntent);
					} catch (Exception err) {}
						
					
					Log.d("GetuiSdkDemo", "Got Payload:" + data);
				}
				break;

			case 10002:// 获取ClientID(CID)
				String cid = bundle.getString("clientid");
				if (cid != null && !cid.equals("")) UtilsMe.setGetuiCid(mContext, cid);
				break;

			default:
				break;
		}
	}

	public void createNotification(String msgTitle, String msgDetail){
		Intent intent = new Intent();
		intent.setClass(mContext, NotifyActionActivity.class);   		
		
		// The result of the move-to-front check picks the notification ID. Because the tag is the
		// same, a new foreground notification replaces only the previous foreground one, and
		// likewise for background.
		if(Utils.moveToFrontFromBackGround(mContext, false)){			
			displayNotificationMessage(msgTitle, msgDetail, true, true, intent, "wifi8", ForegroundNotificationID );			
		}
		else{			
			displayNotificationMessage(msgTitle, msgDetail, true, true, intent, "wifi8", BackgroundNotificationID );
		}
	}
	
	private void displayNotificationMessage( String message, String messageDetail, boolean vibrate, boolean playSound, Intent contentIntent, String notificationTag, int notificationId ) {
		Notification notification = new Notification(R.drawable.icon_launcher, message, System.currentTimeMillis());

		// Tapping opens NotifyActionActivity in a new task and clears any activities above an
		// existing instance of it.
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and
		// replaces it with this one.
		PendingIntent myPendingIntent = PendingIntent.getActivity(mContext, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(mContext, message, messageDetail, myPendingIntent);
		
		if (vibrate) {
			// Android reads this pattern as alternating off and on durations in milliseconds: wait
			// 100, vibrate 100, wait 200, vibrate 500.
			notification.vibrate = new long[] { 100, 100, 200, 500 };
		}

		if (playSound) {
			try{
				// The sound plays right away, apart from the notification, and the player is
				// released when it ends. Any failure here, including a null player from create, is
				// swallowed, so the notification is still posted.
				MediaPlayer mPlayer = MediaPlayer.create(mContext, R.raw.alrim);
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mPlayer.start();
			}catch(Exception err){}
		}
				
		// Any ID other than the foreground or background constant is posted under
		// BlankNotificationID.
		if(notificationId==ForegroundNotificationID)
			notificationManager.notify(notificationTag, ForegroundNotificationID, notification);
		else if(notificationId==BackgroundNotificationID)
			notificationManager.notify(notificationTag, BackgroundNotificationID, notification);
		else
			notificationManager.notify(notificationTag, BlankNotificationID, notification); 
	}
}
