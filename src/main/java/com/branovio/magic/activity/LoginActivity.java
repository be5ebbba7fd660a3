/*
 * Runs a sign-in screen. onCreate loads the saved credentials and flags from SharedPreferences,
 * fills the form, and may start a sign-in straight away. Login checks the network, saves the form,
 * shows a loading dialog and runs LoginThread off the UI thread. LoginThread calls Publish and
 * reports back through MessageHandler with MSG_VERIFY, MSG_LOGIN_SUCC or MSG_LOGIN_ERROR. isLogin
 * is the cancel flag shared by both threads, and verify carries a typed code from the verification
 * popup to the waiting thread.
 */
package com.branovio.magic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.branovio.magic.R;
import com.branovio.magic.utils.CustomDialog;
import com.branovio.magic.utils.DialogLoading;
import com.branovio.magic.utils.MyData;
import com.branovio.magic.utils.NetworkDetector;
import com.branovio.magic.utils.Publish;
import com.branovio.magic.utils.Toasts;

import unnamed.LogCatBroadcaster;

public class LoginActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private Button btnLogin;
	private EditText editUser;
	private EditText editPassWord;
	private CheckBox check_auto;
	private CheckBox check_keep;

	private SharedPreferences sp;
	/**
	 * Loaded by readConfig and written back by saveConfig. sid counts as usable only when it is
	 * exactly 24 characters long.
	 */
	private String qq, pwd, sid;
	private boolean isAutoLogin, isRemember;

	private CustomDialog dialog;
	private View addViewVerify;
	private View addViewText;
	private ImageView verifyImage;
	private TextView verifyRefresh;
	private EditText verifyInput;
	/**
	 * LoginThread.start resets this to empty, and its polling loop waits while it stays empty.
	 * DismissListener fills it when the verification popup closes.
	 */
	private String verify;

	private Publish publish;
	public static Toasts toasts;
	private DialogLoading loading;
	/**
	 * Login sets this and cancelLogin clears it. The worker thread reads it to stop waiting and to
	 * skip success handling after a cancel. The button and the back key read it to choose between
	 * starting and cancelling.
	 */
	private boolean isLogin = false;

	/**
	 * Application context, so the static showToasts can build its toast without an activity. It is
	 * assigned in onCreate, so showToasts depends on onCreate having run.
	 */
	private static Context context;
	private static final int MSG_LOGIN_SUCC = 1;
	private static final int MSG_LOGIN_ERROR = 2;
	private static final int MSG_VERIFY = 0;
	private Handler mHandler = new MessageHandler();

	public static boolean isAct = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_layout);
		context = getApplicationContext();

		readConfig();

		InitDialog();
		publish = new Publish();

		btnLogin = (Button) findViewById(R.id.btn_login_start);
		editUser = (EditText) findViewById(R.id.edit_login_qq);
		editPassWord = (EditText) findViewById(R.id.edit_login_pwd);
		check_auto = (CheckBox) findViewById(R.id.check_login_auto);
		check_keep = (CheckBox) findViewById(R.id.check_login_keep);

		btnLogin.setOnClickListener(this);
		check_auto.setOnCheckedChangeListener(this);
		check_keep.setOnCheckedChangeListener(this);

		if (isRemember) {
			editUser.setText(qq);
			editPassWord.setText(pwd);
			check_keep.setChecked(isRemember);
			check_auto.setChecked(isAutoLogin);
		}

		// Auto sign-in at start needs the auto flag, a 24-character sid, and a saved qq and
		// password that are not empty. With isAuto true, LoginThread checks the stored sid before
		// trying a full login.
		if (!isAct && isAutoLogin && sid.length() == 24 && !("".equals(qq))
				&& !("".equals(pwd)))
			Login(true, qq, pwd);

	}

	private void InitDialog() {
		dialog = new CustomDialog(context);
		addViewText = LayoutInflater.from(context).inflate(
				R.layout.dg_addview_text, null);
		addViewVerify = LayoutInflater.from(context).inflate(
				R.layout.dg_addview_verify, null);
		((TextView) addViewText.findViewById(R.id.dg_text_content))
				.setText("要退出装逼模式吗？");
		verifyImage = (ImageView) addViewVerify
				.findViewById(R.id.dg_image_verify);

		verifyRefresh = (TextView) addViewVerify
				.findViewById(R.id.dg_text_refresh);
		verifyInput = (EditText) addViewVerify.findViewById(R.id.dg_edit_verify);
	}

	/**
	 * 
	 * @param isAuto
	 *            qq号没变且sid有效时自动登录
	 */
	private void Login(boolean isAuto, String qq, String pwd) {
		// Returns before isLogin is set, so with no network the button stays in its idle state.
		if (!NetworkDetector.detect(this)) {
			showToasts(R.drawable.tips_error, "当前网络不可用");
			return;
		}
		isLogin = true;

		this.qq = qq;
		this.pwd = pwd;
		// saveConfig reads the widgets rather than these fields, so it stores what the form
		// currently holds.
		saveConfig();

		btnLogin.setText("正在登陆");
		loading = new DialogLoading(this, "正在登陆", false);
		loading.show();

		new Thread(new LoginThread(isAuto)).start();
	}

	private void cancelLogin() {
		isLogin = false;
		if (loading != null && loading.isShowing())
			loading.dismiss();
		btnLogin.setText("马上登陆");
	}

	private void openActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		this.startActivity(intent);
		overridePendingTransition(R.anim.from_in_right, R.anim.act);
		finish();
	}

	private void readConfig() {
		sp = getSharedPreferences(MyData.CONFIG_NAME, Context.MODE_PRIVATE);
		// On first launch the defaults apply: an empty sid has length 0, which rules out both auto
		// paths.
		sid = sp.getString(MyData.CONFIG_TEXT_SID, "");
		qq = sp.getString(MyData.CONFIG_TEXT_QQ, "");
		pwd = sp.getString(MyData.CONFIG_TEXT_PWD, "");
		isAutoLogin = sp.getBoolean(MyData.CONFIG_TEXT_AUTO, false);
		isRemember = sp.getBoolean(MyData.CONFIG_TEXT_REMEMBE, false);
	}

	private void saveConfig() {
		sp = getSharedPreferences(MyData.CONFIG_NAME, Context.MODE_PRIVATE);
		sp.edit().putBoolean(MyData.CONFIG_TEXT_AUTO, check_auto.isChecked()).commit();
		sp.edit().putBoolean(MyData.CONFIG_TEXT_REMEMBE, check_keep.isChecked()).commit();
		sp.edit().putString(MyData.CONFIG_TEXT_QQ, editUser.getText().toString()).commit();
		// The password is kept if either box is ticked. Otherwise an empty string overwrites any
		// earlier one.
		boolean keepPwd = check_keep.isChecked() || check_auto.isChecked();
		sp.edit()
				.putString(MyData.CONFIG_TEXT_PWD,
						keepPwd ? editPassWord.getText().toString() : "")
				.commit();
		sp.edit().putString(MyData.CONFIG_TEXT_SID, sid).commit();
	}

	/**
	 * Reuses one static Toasts instance, cancelling the previous toast first below Ice Cream
	 * Sandwich. The icon and text are set on every call, so a reused toast shows the new message.
	 */
	public static void showToasts(int image, CharSequence message) {
		if (toasts != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				toasts.cancel();
			}
		} else {
			toasts = Toasts.makeText(context, message, Toast.LENGTH_SHORT);
		}
		toasts.show();
		toasts.setIcon(image);
		toasts.setText(message);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.check_login_auto:
			saveConfig();
			break;

		case R.id.check_login_keep:
			// Unticking the remember box does not save, so the stored values stay until the next
			// save.
			if (isChecked) {
				saveConfig();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login_start:
			if (!isLogin) {
				String inputQQ = editUser.getText().toString();
				String inputPWD = editPassWord.getText().toString();

				if ("".equals(inputQQ) || "".equals(inputPWD)) {
					showToasts(R.drawable.tips_warning, "账号或密码不能为空");
				} else {
					boolean isAuto = false;
					// A full login is skipped only when the typed qq matches the saved one and the
					// saved sid has 24 characters. Typing a different account, for example, forces
					// FirstLogin.
					if (sid.length() == 24 && inputQQ.equals(qq))
						isAuto = true;

					Login(isAuto, inputQQ, inputPWD);
				}
			} else {
				cancelLogin();
			}
			break;
		case R.id.dg_btn_confirm:

			System.exit(0);

			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLogin) {
				cancelLogin();
			} else {
				dialog.setPopIcon(R.drawable.dialog_title_confirm_icon);
				dialog.setPopTitle("温馨提示");
				dialog.setPopupWindow(addViewText);
				dialog.setBtnComfrim(this.getString(R.string.str_comfirm), this);
				dialog.showPopupWindow(findViewById(R.id.login));
			}
		}
		return false;
	}

	private void showVerify(Bitmap image) {
		dialog.setPopIcon(R.drawable.dialog_title_new_icon);
		dialog.setPopTitle("请输入验证码");
		dialog.setPopupWindow(addViewVerify);
		verifyInput.setText("");
		verifyImage.setBackground(new BitmapDrawable(image));

		dialog.setOnDismiss(new DismissListener());
		dialog.setBtnComfrim(this.getString(R.string.str_comfirm),
				new ConfirmListener());
		dialog.showPopupWindow(findViewById(R.id.login));
	}

	class DismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			// Whatever the input holds when the popup closes becomes the code. An empty input
			// becomes "0000", so the polling loop, which waits for a non-empty verify, always
			// moves on.
			verify = verifyInput.getText().toString();
			if (verify.equals(""))
				verify = "0000";

			if (isLogin)
				loading.show();
		}
	}

	class ConfirmListener implements View.OnClickListener {
		// 自定义Dialog确认按钮触发方法
		@Override
		public void onClick(View v) {
			dialog.dissmiss();
		}
	}

	class LoginThread implements Runnable {
		private boolean auto;

		public LoginThread(boolean isAuto) {
			this.auto = isAuto;
		}

		@Override
		public void run() {
			if (auto) {
				// Checks the stored sid through Publish. If it passes and no cancel has happened,
				// success is posted and MainActivity opens without a new login. Otherwise it falls
				// back to FirstLogin.
				if (publish.DetectionSid(sid) && isLogin) {
					mHandler.obtainMessage(MSG_LOGIN_SUCC, "登录成功")
							.sendToTarget();
					openActivity();
				} else {
					start(publish.FirstLogin(qq, pwd));
				}

			} else {
				start(publish.FirstLogin(qq, pwd));
			}
		}

		/**
		 * Sorts the reply text by marker substrings. A success marker extracts and saves a new
		 * sid. A verification marker fetches the image, waits for a code, submits it with
		 * SecondLogin and recurses on that reply. Anything else clears sid and posts an error.
		 * indexOf(...) > 0 means a marker at position 0 does not count.
		 */
		private void start(String url) {
			// Clearing verify here makes the wait loop below block until the popup supplies a new
			// code.
			verify = "";
			if (url.indexOf("成功") > 0 && isLogin) {
				sid = publish.getSid(url);
				saveConfig();
				mHandler.obtainMessage(MSG_LOGIN_SUCC, "登录成功").sendToTarget();
				openActivity();
			} else if (url.indexOf("验证码") > 0) {
				Bitmap bitmap = publish.getVerify(url);

				// The bitmap goes to the UI thread because only MessageHandler may show the popup.
				mHandler.obtainMessage(MSG_VERIFY, bitmap).sendToTarget();

				// wait until the verification dialog has supplied a code, or the sign-in is cancelled
				while (verify.length() == 0 && isLogin) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!isLogin)
					return;
				url = publish.SecondLogin(verify, url);
				start(url);
			} else {
				sid = "";
				mHandler.obtainMessage(MSG_LOGIN_ERROR, "登陆失败！\n请稍后重试")
						.sendToTarget();
			}
			// Runs after every branch, including after a recursive call returns, so the final sid
			// is persisted.
			saveConfig();
		}
	}

	/**
	 * Created as a field while the activity is built on the UI thread, so its messages run there
	 * and can touch widgets.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VERIFY:

				// Hides the loading dialog so the verification popup is visible. DismissListener
				// shows it again if the sign-in is still running.
				if (loading != null && loading.isShowing())
					loading.dismiss();

				showVerify((Bitmap) msg.obj);

				break;
			case MSG_LOGIN_SUCC:
				// Both outcomes reset the button and the loading dialog through cancelLogin before
				// showing the toast.
				cancelLogin();
				LoginActivity.showToasts(R.drawable.tips_smile,
						msg.obj.toString());
				break;
			case MSG_LOGIN_ERROR:
				cancelLogin();
				LoginActivity.showToasts(R.drawable.tips_error,
						msg.obj.toString());
				break;

			default:
				break;
			}
		}
	}

}
