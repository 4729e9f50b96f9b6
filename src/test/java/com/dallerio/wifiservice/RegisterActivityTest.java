/*
 * Tests registration. The form takes a phone, password, confirmation, an image captcha read from
 * VerifyCode, and an SMS code. The happy path requests the SMS, reads the code from the server's
 * last text, submits, and expects the tabs, stored credentials and a working server login. Other
 * tests cover captcha renewal, the 120-second SMS countdown, refusal for an already bound phone,
 * the field checks in their fixed order, and server-side errors. The open helper builds a fresh
 * screen and fill overwrites all five fields.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.dallerio.wifiservice.util.VerifyCode;

public class RegisterActivityTest extends AppTestBase {

	private RegisterActivity open() {
		return Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	private static void fill(RegisterActivity reg, String phone, String pw, String confirm, String verify, String code) {
		type(reg, R.id.etUser, phone);
		type(reg, R.id.etPw, pw);
		type(reg, R.id.etPwConfirm, confirm);
		type(reg, R.id.etVerify, verify);
		type(reg, R.id.etCheckCode, code);
	}

	private static String textedCode(String phone) {
		// Every non-digit is stripped from the last text sent to the phone, so the code must be
		// the only digits in it. For example, a text "code: 482913." yields "482913".
		return server.lastText(phone).replaceAll("\\D", "");
	}

	@Test
	public void registerWithTextedCodeStoresUserAndOpensTabs() throws Exception {
		RegisterActivity reg = open();
		String phone = newPhone();
		type(reg, R.id.etUser, phone);
		click(reg, R.id.btnGetSms);
		waitForToast("激活码发送成功！");
		View code = reg.findViewById(R.id.etCheckCode);
		// A down-then-up touch on the code field must give it focus, checked by isFocused.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			code.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		assertTrue(code.isFocused());

		// The captcha is typed in lower case here but unchanged in checksEveryFieldInOrder, so the
		// screen must accept it in either case.
		fill(reg, phone, "pw", "pw", VerifyCode.getInstance().getCode().toLowerCase(), textedCode(phone));
		clickButton(reg, "注 册");

		assertEquals(MainTabActivity.class.getName(), startedClass(reg));
		assertEquals(phone, UtilsMe.getUserInfo(context(), 4));
		assertEquals("pw", UtilsMe.getUserInfo(context(), 5));
		// PhoneLogin status "1" with the same phone and password shows the account exists on the
		// server.
		assertEquals("1", api("PhoneLogin", "phone", phone, "userPWD", "pw").getString("status"));
	}

	@Test
	public void captchaImageRenewsOnTap() {
		RegisterActivity reg = open();
		ImageView iv = (ImageView) reg.findViewById(R.id.ivVerify);
		Drawable first = iv.getDrawable();
		// The captcha is four characters long. Tapping its image must replace the drawable with a
		// different object.
		assertEquals(4, VerifyCode.getInstance().getCode().length());
		click(reg, R.id.ivVerify);
		assertNotSame(first, iv.getDrawable());
	}

	@Test
	public void smsCodeCountsDownFrom120Seconds() throws Exception {
		RegisterActivity reg = open();
		Button btn = (Button) reg.findViewById(R.id.btnGetSms);
		type(reg, R.id.etUser, newPhone());
		click(reg, R.id.btnGetSms);
		// The button is disabled and shows 120 seconds as soon as it is tapped, before the server
		// replies.
		assertEquals("120秒内", btn.getText().toString());
		assertFalse(btn.isEnabled());
		waitForToast("激活码发送成功！");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second the label may show 119 or 118, depending on how the countdown's ticks
		// fall against the looper advance.
		assertTrue(btn.getText().toString().matches("11[89]秒内"));
		// A further 120 seconds runs the countdown out, restoring the original label and
		// re-enabling the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals("获取激活码", btn.getText().toString());
		assertTrue(btn.isEnabled());
	}

	@Test
	public void smsCodeForARegisteredPhoneIsRefused() throws Exception {
		String phone = registerUser(newPhone(), "pw").getString("phone");
		RegisterActivity reg = open();
		type(reg, R.id.etUser, phone);
		click(reg, R.id.btnGetSms);
		waitForToast("手机号码已绑定。");
		// When the server refuses a bound phone, the button is enabled again rather than left
		// counting down.
		assertTrue(reg.findViewById(R.id.btnGetSms).isEnabled());

		type(reg, R.id.etUser, "");
		click(reg, R.id.btnGetSms);
		assertEquals("请输入您的手机号。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checksEveryFieldInOrder() {
		RegisterActivity reg = open();
		String verify = VerifyCode.getInstance().getCode();
		// Each row fixes only the field the previous row failed on, and expects the toast of the
		// first check that still fails. The table therefore pins the order of the checks: phone
		// empty, phone format, password, confirmation, match, captcha empty, captcha value, SMS
		// code. Appending "x" makes the captcha wrong while keeping it non-empty.
		String[][] cases = {
				{ "", "", "", "", "", "请输入您的手机号。" },
				{ "123", "", "", "", "", "您的手机号不正确." },
				{ "13800000001", "", "", "", "", "请输入您的密码。" },
				{ "13800000001", "a", "", "", "", "请输入确认的密码。" },
				{ "13800000001", "a", "b", "", "", "密码不正确。重新输入密码。" },
				{ "13800000001", "a", "a", "", "", "请输入验证码。" },
				{ "13800000001", "a", "a", verify + "x", "", "验证码不正确。" },
				{ "13800000001", "a", "a", verify, "", "请输入激活码。" } };
		for (String[] c : cases) {
			fill(reg, c[0], c[1], c[2], c[3], c[4]);
			clickButton(reg, "注 册");
			assertEquals(c[5], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void wrongCodeAndTakenPhoneAreToasted() throws Exception {
		String phone = newPhone();
		api("GetPhoneCode", "phone", phone);
		RegisterActivity reg = open();
		String verify = VerifyCode.getInstance().getCode();
		// The test picks whichever of "000000" and "111111" differs from the texted code, so the
		// submitted code is always wrong.
		fill(reg, phone, "pw", "pw", verify, "000000".equals(textedCode(phone)) ? "111111" : "000000");
		clickButton(reg, "注 册");
		waitForToast("激活码错误");

		String taken = registerUser(newPhone(), "pw").getString("phone");
		// The same screen is reused with an unrelated code. The expected bound-phone toast shows
		// that the server's answer for a taken phone does not depend on the code.
		fill(reg, taken, "pw", "pw", verify, "123456");
		clickButton(reg, "注 册");
		waitForToast("手机号码已绑定");
	}
}
