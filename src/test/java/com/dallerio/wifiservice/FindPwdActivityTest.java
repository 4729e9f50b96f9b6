/*
 * Exercises password recovery. The ask helper opens the screen, types a phone and confirms. A
 * registered phone gets its password texted and the screen finishes, while empty or unknown phones
 * only produce a toast.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FindPwdActivityTest extends AppTestBase {

	private FindPwdActivity ask(String phone) {
		FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		type(find, R.id.etUser, phone);
		click(find, R.id.btnConfirm);
		return find;
	}

	@Test
	public void passwordIsTextedToAKnownPhone() throws Exception {
		String phone = registerUser(newPhone(), "my-pw").getString("phone");
		FindPwdActivity find = ask(phone);
		waitForToast("短信发送成功！");
		assertTrue(find.isFinishing());
		// server.lastText returns the latest text sent to that phone, which must contain the
		// password chosen at registration.
		assertTrue(server.lastText(phone).contains("my-pw"));
	}

	@Test
	public void emptyAndUnknownPhones() throws Exception {
		// The empty phone is rejected before any request, so its toast can be read at once. The
		// unknown phone needs the server's reply, hence waitForToast.
		ask("");
		assertEquals("请输入您的手机号。", ShadowToast.getTextOfLatestToast());
		ask(newPhone());
		waitForToast("找回失败.");
	}
}
