/*
 * Drives LoginActivity through its views against ServerStandIn: right and wrong passwords, empty
 * fields and no network, the code dialog for account 10002, the two check boxes, and back both
 * during and outside a sign-in. signIn types into the fields and clicks the start button. The
 * tests then wait for the toast, popup or started intent that the background sign-in produces.
 */
package com.branovio.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovio.magic.activity.LoginActivity;
import com.branovio.magic.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppCase {

	private LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void signIn(LoginActivity login, String qq, String pwd) {
		((EditText) login.findViewById(R.id.edit_login_qq)).setText(qq);
		((EditText) login.findViewById(R.id.edit_login_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login_start).performClick();
	}

	@Test
	public void rightPasswordOpensMainAndSavesSession() throws Exception {
		LoginActivity login = open();
		signIn(login, "10001", "secret1");
		assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
		// Waiting for the toast also runs the main looper, after which the sign-in screen has
		// finished.
		waitForToast("登录成功");
		assertTrue(login.isFinishing());
		assertEquals(24, prefs().getString("sid", "").length());
		assertEquals("10001", prefs().getString("qq", ""));
		assertEquals("no box ticked, no password kept", "", prefs().getString("pwd", "x"));
	}

	@Test
	public void wrongPasswordToastsAndStays() throws Exception {
		LoginActivity login = open();
		Button button = (Button) login.findViewById(R.id.btn_login_start);
		signIn(login, "10001", "wrong");
		waitForToast("登陆失败！\n请稍后重试");
		// After the failed attempt the button shows its idle label again.
		assertEquals("马上登陆", button.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// A failed attempt saves no session.
		assertEquals("", prefs().getString("sid", "x"));
	}

	@Test
	public void emptyFieldOrNoNetworkWarns() throws Exception {
		LoginActivity login = open();
		signIn(login, "10001", "");
		// Checked without waiting, because empty input is refused before any background work
		// starts.
		assertEquals("账号或密码不能为空", toast());
		ConnectivityManager manager = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network NetworkDetector.detect returns false, so the second attempt stops
		// before reaching the server.
		shadowOf(manager).setActiveNetworkInfo(null);
		signIn(login, "10001", "secret1");
		assertEquals("当前网络不可用", toast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Answers the code dialog with code, as the user does. */
	private static void answerCode(String code) {
		((EditText) popup().findViewById(R.id.dg_edit_verify)).setText(code);
		popup().findViewById(R.id.dg_btn_confirm).performClick();
	}

	@Test
	public void codeDialogRefusesAShortCodeAndSignsInWithTheRightCode() throws Exception {
		LoginActivity login = open();
		signIn(login, "10002", "secret2");
		waitFor(() -> popup() != null);
		// K7P is one character short of the account's K7P2, so the server refuses it and the
		// loading dialog closes.
		answerCode("K7P");
		waitForToast("登陆失败！\n请稍后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		signIn(login, "10002", "secret2");
		waitFor(() -> popup() != null);
		// The second attempt shows the code dialog again, with the server's picture set as the
		// image view's background.
		assertEquals("请输入验证码", ((TextView) popup().findViewById(R.id.dg_title_text)).getText().toString());
		ImageView picture = (ImageView) popup().findViewById(R.id.dg_image_verify);
		assertEquals(120, ((BitmapDrawable) picture.getBackground()).getBitmap().getWidth());
		answerCode("K7P2");
		assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertEquals(24, prefs().getString("sid", "").length());
	}

	@Test
	public void bothBoxesSignInByItselfAtNextStart() throws Exception {
		LoginActivity first = open();
		((CheckBox) first.findViewById(R.id.check_login_keep)).setChecked(true);
		((CheckBox) first.findViewById(R.id.check_login_auto)).setChecked(true);
		// With both boxes ticked the password is kept as well as the qq.
		signIn(first, "10001", "secret1");
		waitForStarted(first);
		assertEquals("secret1", prefs().getString("pwd", ""));

		// A new activity over the same preferences fills the qq field and starts main with no
		// input at all.
		LoginActivity next = open();
		assertEquals("10001", ((EditText) next.findViewById(R.id.edit_login_qq)).getText().toString());
		assertEquals(MainActivity.class.getName(), waitForStarted(next).getComponent().getClassName());
	}

	@Test
	public void backWhileSigningInCancels() throws Exception {
		LoginActivity login = open();
		signIn(login, "10002", "secret2");
		waitFor(() -> popup() != null);
		// Back while the code dialog is up cancels the attempt and resets the button at once.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("马上登陆", ((Button) login.findViewById(R.id.btn_login_start)).getText().toString());
		answerCode("K7P2");
		// Gives the background threads time to finish; waitFor(() -> true) then idles the main
		// looper once, so anything they posted would show.
		Thread.sleep(2500);
		waitFor(() -> true);
		// The cancelled attempt reaches the screen in no way: no toast, no loading dialog left
		// open, no started activity.
		assertNull("the cancelled sign-in sends no code", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void backAsksToExit() {
		LoginActivity login = open();
		// Back with no sign-in running asks for confirmation instead of closing.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("要退出装逼模式吗？", dialogText());
	}
}
