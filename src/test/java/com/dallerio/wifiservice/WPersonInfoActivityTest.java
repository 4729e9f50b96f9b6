/*
 * Tests the personal info screen and the two screens it opens. To change the phone, the test reads
 * the code the server texted to the new number, saves it, and passes the result back to the info
 * screen, which must then show the new phone; the server must accept a login with it. To change
 * the password, the test passes each local check in turn before the server change.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WPersonInfoActivityTest extends AppTestBase {

	@Test
	public void changePhoneWithTextedCodeUpdatesPersonInfo() throws Exception {
		JSONObject user = loggedInUser("pw");
		WPersonInfoActivity info = Robolectric.buildActivity(WPersonInfoActivity.class).setup().get();
		assertEquals(user.getString("phone"), text(info, R.id.tvUserPhone));
		assertEquals("普通用户", text(info, R.id.tvUserType));

		click(info, R.id.liPhoneFrame);
		// The phone screen is started for a result, so the test keeps that intent and later
		// delivers RESULT_OK back to the info screen with it.
		Intent it = shadowOf(info).getNextStartedActivityForResult().intent;
		WChangePhoneActivity change = Robolectric.buildActivity(WChangePhoneActivity.class, it).setup().get();
		String newPhone = newPhone();
		type(change, R.id.etUser, newPhone);
		click(change, R.id.btnGetSms);
		waitForToast("激活码发送成功！");
		// Removes every non-digit from the texted message and uses the remaining digits as the
		// code.
		type(change, R.id.etCheckCode, server.lastText(newPhone).replaceAll("\\D", ""));
		click(change, R.id.btnSave);
		waitForToast("更改成功.");
		assertTrue(change.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

		// Robolectric does not pass the result between the two screens by itself; receiveResult
		// hands it to the info screen as the system would.
		shadowOf(info).receiveResult(it, Activity.RESULT_OK, null);
		assertEquals(newPhone, text(info, R.id.tvUserPhone));
		assertEquals("1", api("PhoneLogin", "phone", newPhone, "userPWD", "pw").getString("status"));
	}

	@Test
	public void changePhoneChecksAndWrongCode() throws Exception {
		JSONObject user = loggedInUser("pw");
		WChangePhoneActivity change = Robolectric.buildActivity(WChangePhoneActivity.class).setup().get();
		// The user's own phone is already bound, so asking for a code with it is refused.
		type(change, R.id.etUser, user.getString("phone"));
		click(change, R.id.btnGetSms);
		assertEquals("这个手机号码已绑定。", ShadowToast.getTextOfLatestToast());
		type(change, R.id.etUser, "123");
		click(change, R.id.btnSave);
		assertEquals("您的手机号不正确.", ShadowToast.getTextOfLatestToast());
		type(change, R.id.etUser, newPhone());
		click(change, R.id.btnSave);
		assertEquals("请输入激活码。", ShadowToast.getTextOfLatestToast());
		type(change, R.id.etCheckCode, "1");
		click(change, R.id.btnSave);
		waitForToast("激活码错误.");
	}

	@Test
	public void changePasswordChecksThenChangesTheLoginPassword() throws Exception {
		JSONObject user = loggedInUser("old");
		WPersonInfoActivity info = Robolectric.buildActivity(WPersonInfoActivity.class).setup().get();
		click(info, R.id.liPwdFrame);
		assertEquals(WChangePwdActivity.class.getName(), startedClass(info));

		WChangePwdActivity pwd = Robolectric.buildActivity(WChangePwdActivity.class).setup().get();
		// Each case adds one more correct field and so reaches the next check: old password, new,
		// confirm, then a match between new and confirm.
		String[][] cases = { { "", "", "", "请输入旧密码。" }, { "bad", "", "", "旧密码不正确。" }, { "old", "", "", "请输入新密码。" },
				{ "old", "new", "", "请输入确认密码。" }, { "old", "new", "other", "确认的密码不正确。" } };
		for (String[] c : cases) {
			type(pwd, R.id.etOldPwd, c[0]);
			type(pwd, R.id.etNewPwd, c[1]);
			type(pwd, R.id.etConfirmPwd, c[2]);
			click(pwd, R.id.btnSave);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// Only the confirm field still differs from the last case, so setting it to new completes
		// a valid form.
		type(pwd, R.id.etConfirmPwd, "new");
		click(pwd, R.id.btnSave);
		waitForToast("更改成功！");
		// The stored password under key 5 follows the change, and the server accepts new and
		// answers -1 for old.
		assertEquals("new", UtilsMe.getUserInfo(context(), 5));
		String phone = user.getString("phone");
		assertEquals("1", api("PhoneLogin", "phone", phone, "userPWD", "new").getString("status"));
		assertEquals("-1", api("PhoneLogin", "phone", phone, "userPWD", "old").getString("status"));
	}
}
