/*
 * Exercises the app's dialog classes on a bare Activity under Robolectric. It checks which texts
 * and rows each dialog type shows, which code a tap leaves in m_nReturnType, and how back presses
 * and taps dismiss or keep a dialog. JUnit builds a new test instance for each test method, so
 * every test gets its own activity from the field initialiser.
 */
package com.dallerio.wifiservice.dlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dallerio.wifiservice.R;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static String text(Dialog dlg, int id) {
		return ((TextView) dlg.findViewById(id)).getText().toString();
	}

	/** Shows a connect/disconnect dialog, taps the view and answers the return code. */
	private AlertDlg tap(int type, int id) {
		// Each call builds and shows a new dialog, so every tap is checked against an
		// m_nReturnType that no earlier tap has touched.
		AlertDlg dlg = new AlertDlg(activity, type, "Cafe", 1000);
		dlg.show();
		dlg.findViewById(id).performClick();
		return dlg;
	}

	@Test
	public void alertDlgTypesAndReturnCodes() {
		AlertDlg connected = tap(AlertDlg.TYPE_CONNECTED_WIFI, R.id.li0);
		assertEquals("断开网络", text(connected, R.id.tv0));
		assertEquals("连接时长", text(connected, R.id.tv1));
		assertEquals(AlertDlg.RETURN_TYPE_DISCONNECTION, connected.m_nReturnType);
		assertEquals(AlertDlg.RETURN_TYPE_CONNECTION_TIME, tap(AlertDlg.TYPE_CONNECTED_WIFI, R.id.li1).m_nReturnType);
		assertEquals(AlertDlg.RETURN_TYPE_CANCEL, tap(AlertDlg.TYPE_CONNECTED_WIFI, R.id.liCancel).m_nReturnType);

		// The disconnected type relabels the first row as connect, hides the connection-time row
		// and reports RETURN_TYPE_CONNECTION for the first row.
		AlertDlg disconnected = tap(AlertDlg.TYPE_DISCONNECTED_WIFI, R.id.li0);
		assertEquals("连接到网络", text(disconnected, R.id.tv0));
		assertEquals(View.GONE, disconnected.findViewById(R.id.li1).getVisibility());
		assertEquals(AlertDlg.RETURN_TYPE_CONNECTION, disconnected.m_nReturnType);
		assertEquals(700, disconnected.findViewById(R.id.liFrame).getLayoutParams().width);

		// This constructor form builds the connection-time dialog from a duration and a fee. It
		// shows the fee as 共消费2元 and hides the connect and disconnect rows.
		AlertDlg time = new AlertDlg(activity, "01:00:00", "2", 1000);
		time.show();
		assertEquals("共消费2元", text(time, R.id.tvConsumeFee));
		assertEquals(View.GONE, time.findViewById(R.id.liConnectionFrame).getVisibility());
		// Back closes this dialog and leaves 0 as its return code.
		time.onBackPressed();
		assertEquals(0, time.m_nReturnType);
		assertTrue(!time.isShowing());
	}

	@Test
	public void blueDialogSharesTheBehaviour() {
		AlertDlgBlue dlg = new AlertDlgBlue(activity, AlertDlgBlue.TYPE_CONNECTED_WIFI, "Cafe", 1000);
		dlg.show();
		dlg.findViewById(R.id.li1).performClick();
		assertEquals(AlertDlgBlue.RETURN_TYPE_CONNECTION_TIME, dlg.m_nReturnType);

		// The form taking a single text shows a plain message, and a tap anywhere on its frame
		// closes it.
		AlertDlgBlue message = new AlertDlgBlue(activity, "提示", 1000);
		message.show();
		assertEquals("提示", text(message, R.id.tvMessage));
		message.findViewById(R.id.liSimpleMessageFrame).performClick();
		assertTrue(!message.isShowing());
	}

	@Test
	public void payDialogSuccessAndFail() {
		// The success form takes an amount and an account and hides the failure section. The
		// failure form below takes the number of password tries left and hides the success
		// section.
		AlertPayDlg success = new AlertPayDlg(activity, "5", "me@pay", 1000);
		success.show();
		assertEquals("me@pay", text(success, R.id.tvZhifubaoAccount));
		assertEquals(View.GONE, success.findViewById(R.id.liFail).getVisibility());
		success.findViewById(R.id.btnGoMain).performClick();
		assertTrue(!success.isShowing());

		AlertPayDlg fail = new AlertPayDlg(activity, 1, 1000);
		fail.show();
		assertEquals("您还有1次机会输入正确密码,", text(fail, R.id.tvContent));
		assertEquals(View.GONE, fail.findViewById(R.id.liSuccess).getVisibility());
	}

	@Test
	public void waitingDlgAnimatesAndCannotBeCancelled() {
		// The waiting dialog's progress animation must be running once it is shown, and back must
		// leave the dialog open.
		WaitingDlg dlg = new WaitingDlg(activity, "waiting_box", "", null);
		dlg.show();
		AnimationDrawable anim = (AnimationDrawable) ((ImageView) dlg.findViewById(R.id.ivProgress)).getDrawable();
		assertTrue(anim.isRunning());
		dlg.onBackPressed();
		assertTrue(dlg.isShowing());
	}
}
