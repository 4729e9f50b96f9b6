package com.igexin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the push SDK's PushManager (outside code): only the members the app calls. The
 * feedback the app sends for a received message is recorded, readable through getFeedback().
 * Pushes reach the app as the SDK's broadcast to com.getui.PushReceiver.
 */
public class PushManager {
	private static final PushManager instance = new PushManager();

	private final List<String> feedback = new ArrayList<String>();

	public static PushManager getInstance() {
		return instance;
	}

	/**
	 * Only records the call in memory and always answers true; nothing is sent anywhere.
	 */
	public synchronized boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
		feedback.add(taskId + "," + messageId + "," + actionId);
		return true;
	}

	/** The feedback recorded so far, as "taskId,messageId,actionId". */
	public synchronized List<String> getFeedback() {
		return new ArrayList<String>(feedback);
	}
}
