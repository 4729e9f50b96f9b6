/*
 * Walks the first two screens of the app. It starts SplashActivity, advances the main looper three
 * seconds, then builds whatever activity the splash asked for with that same intent, and prints
 * each screen's class and title.
 */
package com.dallerio.wifiservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher would, with Robolectric as the host, against the WifiApi
 * replacement, and prints each screen that comes up. Run: see README.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("WifiApi replacement at " + server.url());
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Class.forName turns the recorded component name back into a class, so the next screen
		// gets the intent the splash sent; next is null if the splash started nothing, and this
		// line then throws.
		screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		print(screen);
	}

	private static void print(Activity screen) {
		// Screens without an R.id.tvTitle view give null and are printed by class name alone.
		TextView title = (TextView) screen.findViewById(R.id.tvTitle);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + (title == null ? "" : " (" + title.getText() + ")"));
	}
}
