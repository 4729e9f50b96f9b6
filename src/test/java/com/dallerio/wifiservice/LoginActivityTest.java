/*
 * Tests the login screen. The login helper opens a fresh screen, fills phone and password, and
 * presses the button found by its label. A successful login stores the password and token, opens
 * the tabs, and sends the push client id stored earlier. Empty or malformed input is rejected
 * locally in a fixed order, server refusals are shown as toasts, and the two links open the other
 * screens.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	private LoginActivity login(String phone, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_user, phone);
		type(login, R.id.et_pw, pwd);
		clickButton(login, "登 录");
		return login;
	}

	@Test
	public void loginStoresUserSendsPushIdAndOpensTabs() throws Exception {
		final JSONObject user = registerUser(newPhone(), "secret");
		// The client id is stored before logging in so the login path can send it. The server's
		// copy is checked last, by waiting, because it arrives asynchronously.
		UtilsMe.setGetuiCid(context(), "cid-login");

		LoginActivity login = login(user.getString("phone"), "secret");

		assertEquals(MainTabActivity.class.getName(), startedClass(login));
		assertTrue(ShadowToast.showedToast("登录成功！"));
		// Index 5 of getUserInfo holds the password; the registration test reads the same index.
		assertEquals("secret", UtilsMe.getUserInfo(context(), 5));
		assertEquals(user.getString("oauthToken"), UtilsMe.getOuthToken(context()));
		waitFor(() -> "cid-login".equals(server.clientId(user.getString("phone"))));
	}

	@Test
	public void checksPhoneAndPasswordBeforePosting() {
		// Each call opens a new screen, and each toast is read right after its call because the
		// next one replaces it.
		login("", "x");
		assertEquals("请输入您的手机号。", ShadowToast.getTextOfLatestToast());
		// "12345" fails the phone-format check. "13800000000" passes it, so that case stops at the
		// empty password instead.
		login("12345", "x");
		assertEquals("您的手机号不正确.", ShadowToast.getTextOfLatestToast());
		login("13800000000", "");
		assertEquals("请输入您的密码。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordAndUnknownPhoneAreToasted() throws Exception {
		JSONObject user = registerUser(newPhone(), "secret");
		login(user.getString("phone"), "nope");
		waitForToast("登录失败.");
		// An unregistered phone gets a different toast from a wrong password, so the server's two
		// refusals are told apart.
		login(newPhone(), "secret");
		waitForToast("账号不存在。请注册！");
	}

	@Test
	public void linksOpenRegisterAndFindPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tvFindPW);
		assertEquals(FindPwdActivity.class.getName(), startedClass(login));
		click(login, R.id.tvRegister);
		assertEquals(RegisterActivity.class.getName(), startedClass(login));
		// After the register link opens RegisterActivity, the login screen is finishing.
		assertTrue(login.isFinishing());
	}
}
