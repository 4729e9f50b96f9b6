/*
 * Exercises AddFreeUserActivity through its views: adding and deleting phones, the input checks,
 * and what each closing button hands back. open logs in a user whose phone is 13800000000, so that
 * number tests the own-phone rule, and passes the starting list as the FREEUSER extra. The
 * GridView adapter count stands for the list size.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddFreeUserActivityTest extends AppTestBase {

	private static AddFreeUserActivity open(String... phones) {
		UtilsMe.setUserInfo(context(), 4, "13800000000");
		Intent it = new Intent(context(), AddFreeUserActivity.class)
				.putStringArrayListExtra("FREEUSER", new ArrayList<String>(Arrays.asList(phones)));
		return Robolectric.buildActivity(AddFreeUserActivity.class, it).setup().get();
	}

	private static void add(AddFreeUserActivity screen, String phone) {
		type(screen, R.id.etPhoneNum, phone);
		click(screen, R.id.btnAddUser);
	}

	private static int count(AddFreeUserActivity screen) {
		return ((GridView) screen.findViewById(R.id.gv_List)).getAdapter().getCount();
	}

	@Test
	public void addDeleteAndConfirmReturnTheList() {
		AddFreeUserActivity screen = open("13900000001");
		click(screen, R.id.ivAddUser);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.liAddInputFrame).getVisibility());
		add(screen, "13900000002");
		assertEquals(2, count(screen));

		// Deleting asks for confirmation. The main looper is idled after the positive button so
		// any work queued by that click runs before counting.
		row(screen, 0).findViewById(R.id.tvDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(screen));

		// Confirm returns RESULT_OK with the remaining list under FREEUSER, the extra
		// WifiSettingActivity.onActivityResult reads.
		click(screen, R.id.btnConfirm);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(Arrays.asList("13900000002"), shadowOf(screen).getResultIntent().getStringArrayListExtra("FREEUSER"));
	}

	@Test
	public void addChecksEmptyFormatOwnPhoneAndDuplicate() {
		AddFreeUserActivity screen = open("13900000001");
		String[][] cases = { { "", "请输入手机号。" }, { "12345", "手机号不正确。" }, { "13800000000", "不需要添加管理员的手机号。" },
				{ "13900000001", "这个手机号已添加了。" } };
		for (String[] c : cases) {
			add(screen, c[0]);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(1, count(screen));
	}

	@Test
	public void cancelReturnsNothing() {
		AddFreeUserActivity screen = open("13900000001");
		add(screen, "13900000002");
		click(screen, R.id.btnCancel);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());
	}
}
