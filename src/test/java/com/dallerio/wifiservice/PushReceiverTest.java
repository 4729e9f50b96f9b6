/*
 * Sends the push SDK's broadcasts to the app and checks what the receiver does. A message push
 * records SDK feedback, posts a notification whose title comes from the payload and whose tap
 * opens NotifyActionActivity, and raises the news count shown on the tab badge. A client-id push
 * is stored and later sent at login. NotifyActionActivity opens WMyNewsActivity when a task based
 * on MainTabActivity is running, and SplashActivity otherwise.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.getui.PushReceiver;
import com.igexin.sdk.PushManager;

public class PushReceiverTest extends AppTestBase {

	/** What the push SDK broadcasts to the app. */
	private static void push(Intent extras) {
		// The action string and the package restrict delivery to this app's receiver. Idling the
		// main looper delivers the broadcast before the test reads its effects.
		context().sendBroadcast(extras.setAction("com.igexin.sdk.action.wifiservice").setPackage(context().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void appIsRunning() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(context(), MainTabActivity.class);
		ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		// One running task whose base activity is MainTabActivity is what makes the app count as
		// running for the warm branch.
		shadowOf(am).setTasks(Arrays.asList(task));
	}

	@Test
	public void messagePushGivesFeedbackNotifiesAndRaisesTheBadge() throws Exception {
		loggedInUser("pw");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		ActivityController<SearchWifiMainActivity> c = Robolectric.buildActivity(SearchWifiMainActivity.class);
		// The tab gets the tab host as parent before setup, as it would inside MainTabActivity.
		// With zero news the badge starts hidden.
		shadowOf(c.get()).setParent(tabs);
		SearchWifiMainActivity tab = c.setup().get();
		assertEquals(View.GONE, tab.findViewById(R.id.tvNews).getVisibility());

		// Action 10001 carries taskid, messageid and a UTF-8 JSON payload, whose msgTitle becomes
		// the notification title.
		push(new Intent().putExtra("action", 10001).putExtra("taskid", "t1").putExtra("messageid", "m1")
				.putExtra("payload", "{\"msgTitle\":\"新消息\"}".getBytes("UTF-8")));

		// The feedback entry joins taskid, messageid and 90001 with commas, so "t1,m1,90001" is
		// expected.
		assertTrue(PushManager.getInstance().getFeedback().contains("t1,m1,90001"));
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the tag "wifi8" with
		// PushReceiver.BackgroundNotificationID; a different tag or id would not be found here.
		Notification n = shadowOf(nm).getNotification("wifi8", PushReceiver.BackgroundNotificationID);
		assertEquals("新消息", shadowOf(n).getContentTitle());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotifyActionActivity.class.getName(), tap.getComponent().getClassName());
		// One message takes the news count from 0 to 1, and the already-open tab's badge shows the
		// new value without being rebuilt.
		assertEquals(1, UtilsMe.getNewsCount(context()));
		assertEquals("1", text(tab, R.id.tvNews));
	}

	@Test
	public void clientIdPushIsStoredAndSentAtLogin() throws Exception {
		// Action 10002 carries only the clientid, which is stored for the next login to send.
		push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-from-sdk"));
		assertEquals("cid-from-sdk", UtilsMe.getGetuiCid(context()));

		final JSONObject user = registerUser(newPhone(), "pw");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_user, user.getString("phone"));
		type(login, R.id.et_pw, "pw");
		clickButton(login, "登 录");
		waitFor(() -> "cid-from-sdk".equals(server.clientId(user.getString("phone"))));
	}

	@Test
	public void notificationTapOpensMessagesWhenRunningElseSplash() throws Exception {
		// No tasks are set yet, so this start counts as cold and goes to SplashActivity.
		NotifyActionActivity cold = Robolectric.buildActivity(NotifyActionActivity.class).setup().get();
		assertEquals(SplashActivity.class.getName(), shadowOf(cold).getNextStartedActivity().getComponent().getClassName());

		appIsRunning();
		NotifyActionActivity warm = Robolectric.buildActivity(NotifyActionActivity.class).setup().get();
		assertEquals(WMyNewsActivity.class.getName(), shadowOf(warm).getNextStartedActivity().getComponent().getClassName());
		assertTrue(warm.isFinishing());
	}
}
