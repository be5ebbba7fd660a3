/*
 * Runs the posting screen. On create it reads a saved session and draft from shared preferences,
 * sending the user to LoginActivity when no sid is stored. It then builds the picture grid, text
 * fields and popup menu, and starts a quiet background version check. Submitting runs
 * PublishThread off the UI thread, which uploads any picked pictures through Publish and then
 * posts the text, model and image references. Results and upload progress come back as Message
 * codes to MainHandler, which updates views on the main thread. The static pictureList, adpter,
 * addItem and sid are shared with other screens, and one CustomDialog with one inflated text view
 * serves every popup.
 */
package com.branovio.magic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branovio.magic.AlbumHelper;
import com.branovio.magic.R;
import com.branovio.magic.adapter.MainAdapter;
import com.branovio.magic.adapter.PictureAdapter;
import com.branovio.magic.data.CallbackCount;
import com.branovio.magic.data.ImageItem;
import com.branovio.magic.menu.PopMenu;
import com.branovio.magic.menu.UserMenu;
import com.branovio.magic.utils.CustomDialog;
import com.branovio.magic.utils.DialogLoading;
import com.branovio.magic.utils.MyData;
import com.branovio.magic.utils.NetworkDetector;
import com.branovio.magic.utils.Publish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.LogCatBroadcaster;

public class MainActivity extends Activity implements OnClickListener {
	private static final int MSG_DISMISS_LOADING = 5;
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * worker threads are handled on the UI thread.
	 */
	private Handler mHandler = new MainHandler();
	/**
	 * Passed to UploadPicture; each count it reports is forwarded as an MSG_PROGRESS message
	 * rather than touching views from the upload thread.
	 */
	private CallbackCount Callback = new ProgressCallback();

	private View addViewText;
	private TextView dialogText;
	private CustomDialog dialog;
	private PopMenu mMenu;

	private Button btnCancel;
	private ImageButton btnPublish;
	private EditText editContent;
	private AutoCompleteTextView editModels;
	private ImageView menuImage;
	private AlbumHelper helper;
	private ProgressBar progressBar;
	private TextView tv_progressBar;
	/**
	 * Draft text and model, loaded from preferences and refreshed on submit; PublishThread reads
	 * these copies, not the widgets.
	 */
	private String strContext;
	private String strModel;
	private String[] autoArray;

	private Publish publish;
	private SharedPreferences sp;
	private GridView gridView;
	private DialogLoading loading;

	/**
	 * DownloadUrl is set by UpdateThread only when a newer version is found, and
	 * UpdateConfirmListener later opens it.
	 */
	private String qq, DownloadUrl;
	/**
	 * msg.obj depends on the code: MSG_TOAST carries a Boolean success flag, MSG_PROGRESS an
	 * upload count, MSG_PROGRESSGONE a Boolean hide flag, and the two update codes carry display
	 * text.
	 */
	private static final int MSG_TOAST = 0;
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_PROGRESSGONE = 2;
	private static final int MSG_UPDATE_VERSION = 3;
	private static final int MSG_UPDATE_NOT_VERSION = 4;

	public static MainAdapter adpter;
	public static ImageItem addItem;
	public static String sid;
	/**
	 * Read by PublishThread and emptied only after a successful post, so a failed post keeps the
	 * picked pictures for another try.
	 */
	public static List<ImageItem> pictureList = new ArrayList<ImageItem>();
	/**
	 * UpdateThread offers an update only when the server version is strictly greater, e.g. 1.2
	 * against 1.1 shows the dialog while 1.1 does not.
	 */
	public static Double oldVersion = 1.1, newVersion = 1.1;
	public static StringBuffer USER = new StringBuffer();

	/**
	 * Must run before mExitDialog or updateDialog, which both reuse this dialog and text view and
	 * swap in their own icon, title, text and buttons.
	 */
	private void InitDialog() {
		dialog = new CustomDialog(getApplicationContext());
		addViewText = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.dg_addview_text, null);
		dialogText = (TextView) addViewText.findViewById(R.id.dg_text_content);
	}

	private void initMenu() {
		// Each title's index becomes its item id, and MenuItemSelectedListener switches on ids 0,
		// 1 and anything else.
		String[] titles = {"关于软件","点击看看","点击看看"};
		mMenu = new UserMenu(getApplicationContext());
		for (int i = 0; i < titles.length; i++) {
			mMenu.addItem(titles[i], i);
		}
		mMenu.setOnItemSelectedListener(new MenuItemSelectedListener());
	}

	/**
	 * type indexes strMsg (0 logout prompt, 1 about text, 2 exit prompt), and the same value tells
	 * ConfirmClickListener what to do on confirm.
	 */
	private void mExitDialog(final int type) {
		String[] strMsg = {
				"确定注销当前账号?",
				"① 说说神器1.1尾巴为iPhone手机标志\n而且支持上传图片啦，让你装逼更彻底\n② 可随意DIY自定义QQ空间手机标识，可发超长说说，也可以在机型里写说说发表，发出来是蓝色字体说说哦\n③ 有了它 iPhone6 Plus、iPad神马的都弱爆了，自定义肾7肾8肾100超越他们\n④ 本版为丶晴空修改版，修改了图标、背景、部分代码和内容\n⑤ 本软件仅供娱乐使用" +
				"\n　　　　　　原软件：by    青木\n　　　　　　修改版：、晴空\n                        修改QQ：10000001",
				"要退出装逼模式吗？" };

		// Only type 1 gets the default icon and the about title; types 0 and 2 share the confirm
		// icon and prompt title.
		dialog.setPopIcon((type == 1) ? R.drawable.dialog_title_default_icon: R.drawable.dialog_title_confirm_icon);
		dialog.setPopTitle((type == 1) ? "关于作者" : "温馨提示");
		dialogText.setText(strMsg[type]);

		dialog.setPopupWindow(addViewText);
		dialog.setBtnComfrim(getString(R.string.str_comfirm),
				new ConfirmClickListener(type));
		dialog.showPopupWindow(findViewById(R.id.main));
	}

	/**
	 * Relies on readConfig having set strContext and strModel and on onCreate having split
	 * autoArray, since it fills the fields and the suggestion adapter from them.
	 */
	private void myFindViewId() {
		menuImage = (ImageView) findViewById(R.id.image_menu);
		adpter = new MainAdapter(this);
		gridView = (GridView) findViewById(R.id.main_Grid);
		gridView.setAdapter(adpter);
		Bitmap bimap = getRes(R.drawable.icon_addpic_focused);
		addItem = new ImageItem();
		addItem.setThumbnailImage(bimap);
		// The add tile goes in first; MainHandler re-adds it after a successful post clears the
		// grid.
		adpter.addPhoto(addItem);
		gridView.setOnItemClickListener(new PictureItemClickListener());
		tv_progressBar = (TextView) findViewById(R.id.text_upload_count);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The upload count and bar stay hidden until PublishThread starts an upload.
		progessGone(true);

		btnCancel = (Button) findViewById(R.id.btn_back);
		btnPublish = (ImageButton) findViewById(R.id.btn_submit);
		editContent = (EditText) findViewById(R.id.edit_publish_context);
		editModels = (AutoCompleteTextView) findViewById(R.id.edit_phone_model);

		ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, autoArray);
		editModels.setAdapter(aAdapter);

		btnCancel.setOnClickListener(this);
		btnPublish.setOnClickListener(this);
		menuImage.setOnClickListener(this);
		editContent.setText(strContext);
		editModels.setText(strModel);
	}

	/**
	 * Resets the shared selection state (PictureAdapter count and both check lists) so the next
	 * session starts with nothing picked, then finishes this screen.
	 */
	private void openActivity() {
		LoginActivity.isAct = true;
		PictureAdapter.count = 0;
		PictureAdapter.checkList.clear();
		AlbumHelper.checkList.clear();
		startActivity(new Intent(this,LoginActivity.class));
		overridePendingTransition(R.anim.from_in_left, R.anim.act);
		this.finish();
	}

	/**
	 * Returns false when parsing or starting the view intent throws, for example when no app can
	 * handle the URL.
	 */
	private boolean openUrl(String str) {
		boolean flag = false;
		try {
			Uri u = Uri.parse(str);
			startActivity(new Intent(Intent.ACTION_VIEW, u));
			flag = true;
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	private void progessGone(boolean flag) {
		tv_progressBar.setVisibility(flag ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(flag ? View.GONE : View.VISIBLE);
	}

	/**
	 * An empty stored sid means no session, so the login screen is opened; onCreate still finishes
	 * its setup afterwards.
	 */
	private void readConfig() {
		sp = this.getSharedPreferences(MyData.CONFIG_NAME, Context.MODE_PRIVATE);
		sid = sp.getString(MyData.CONFIG_TEXT_SID, "");
		qq = sp.getString(MyData.CONFIG_TEXT_QQ, "");
		
		strContext = sp.getString(MyData.CONFIG_TEXT_CONTEXT, "");
		strModel = sp.getString(MyData.CONFIG_TEXT_PHONE, "");
		if (sid.equals(""))
			openActivity();
	}

	/**
	 * Runs from onPause, so the draft text, model and current sid survive leaving the screen and
	 * are read back by readConfig.
	 */
	private void saveConfig() {
		sp = this.getSharedPreferences(MyData.CONFIG_NAME, Context.MODE_PRIVATE);
		sp.edit().putString(MyData.CONFIG_TEXT_CONTEXT, editContent.getText().toString())
				.commit();
		sp.edit().putString(MyData.CONFIG_TEXT_PHONE, editModels.getText().toString()).commit();
		sp.edit().putString(MyData.CONFIG_TEXT_SID, sid).commit();

	}

	private void updateDialog(String strMsg) {
		dialog.setPopIcon(R.drawable.dialog_title_confirm_icon);
		dialog.setPopTitle("装逼模式");
		dialogText.setText(strMsg);

		dialog.setPopupWindow(addViewText);
		dialog.setBtnComfrim("马上装逼",new UpdateConfirmListener());
		// Unlike mExitDialog, the update prompt also gets a cancel button that only closes the
		// dialog.
		dialog.setBtnCancel("稍后再说",new UpdateCancelListener());
		dialog.showPopupWindow(findViewById(R.id.main));
	}

	public Bitmap getRes(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			mExitDialog(0);
			break;
		case R.id.btn_submit:
			// Checked before the loading dialog appears, so an offline tap only shows an error
			// toast.
			if (!NetworkDetector.detect(this)) {
				LoginActivity.showToasts(R.drawable.tips_error,"当前网络不可用");
				return;
			}
			// The text is captured on the UI thread before the worker starts, so the thread never
			// reads the widgets.
			strContext = editContent.getText().toString();
			strModel = editModels.getText().toString();
			loading = new DialogLoading(this, "正在发表", true);
			loading.show();
			new Thread(new PublishThread()).start();
			break;
		case R.id.image_menu:
			// Sets the normal icon before showing; MenuItemSelectedListener.OnDiss later toggles
			// between the pressed and normal icons.
			menuImage.setImageResource(R.drawable.menu_more_normal);
			mMenu.showAsDropDown(menuImage, 0, 10);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		// The pipe is escaped because split takes a regex, so "a|b" becomes {"a","b"} and not
		// single characters.
		autoArray = getString(R.string.auto_text).split("\\|");

		InitDialog();
		readConfig();
		publish = new Publish();
		myFindViewId();
		initMenu();
		
		// isNote is false here, so only a newer version produces a message; an up-to-date result
		// or an error stays silent.
		new Thread(new UpdateThread(false)).start();

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (!mMenu.isShowing()) {
				menuImage.setImageResource(R.drawable.menu_more_normal);
				mMenu.showAsDropDown(menuImage, 0, 10);
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			mExitDialog(2);
			break;

		}
		return false;
	}

	@Override
	public void onPause() {
		saveConfig();
		super.onPause();
	}

	class ProgressCallback implements CallbackCount{

		@Override
		public void progress(int count) {
			mHandler.obtainMessage(MSG_PROGRESS, count).sendToTarget();
		}

	}
	class PublishThread implements Runnable {
		// Random run of spaces appended to the posted text; the bound is redrawn each pass
		private String getSuffix(){
			String s = " ";
			Random aRandom = new Random();
			for (int i = 0; i < aRandom.nextInt(); i++) {
				// Each pass doubles the string, so three passes give 8 spaces.
				s = s + s;
			}
			return s;
		}
		@Override
		public void run() {
			try {
				String images = "";
				if (MainActivity.pictureList.size() > 0) {
					// false means show; the bar appears only when there are pictures to upload.
					mHandler.obtainMessage(MSG_PROGRESSGONE, false).sendToTarget();
					// The returned image string goes to PublishMood; with no pictures it stays
					// empty.
					images = publish.UploadPicture(qq, sid, MainActivity.pictureList, Callback);
				}
				boolean flag = publish.PublishMood(MainActivity.sid, qq, strContext + getSuffix(), strModel, images);
				mHandler.obtainMessage(MSG_TOAST, flag).sendToTarget();
			} catch (Exception e) {
				// Any exception from upload or posting is reported as a failed post, which also
				// dismisses the loading dialog.
				mHandler.obtainMessage(MSG_TOAST, false).sendToTarget();
			}
		}

	}

	class UpdateThread implements Runnable {
		private boolean isNote = false;

		public UpdateThread(boolean isNote) {
			this.isNote = isNote;
		}

		@Override
		public void run() {
			try {
				Map<String, String> maps = publish.updateVersion(sid);
				// A missing key or a non-numeric value throws and falls into the catch block,
				// which reports a server error only for manual checks.
				newVersion = Double.valueOf(maps.get("Version"));
				if (newVersion > oldVersion) {
					DownloadUrl = maps.get("DownloadUrl");
					String Instructions = maps.get("Instructions");
					mHandler.obtainMessage(MSG_UPDATE_VERSION, "新版本预告:" + newVersion
							+ "\n\n预告内容:\n" + Instructions + "\n\n先别更新!").sendToTarget();
				} else if (isNote)
					mHandler.obtainMessage(MSG_UPDATE_NOT_VERSION, "已开启装逼模式！").sendToTarget();
			} catch (Exception e) {
				if (isNote)
					mHandler.obtainMessage(MSG_UPDATE_NOT_VERSION, "服务器错误！").sendToTarget();
			}
		}
	}

	class ConfirmClickListener implements OnClickListener {
		private final int type;

		ConfirmClickListener(final int type) {
			this.type = type;
		}

		@Override
		public void onClick(final View view) {
			// The dialog is closed before acting, since openActivity finishes the screen and type
			// 2 ends the process.
			dialog.dissmiss();
			switch (type) {
			case 0:
				openActivity();
				break;
			case 1:
				break;
			default:
				// Reached for type 2, the exit prompt, and terminates the whole process.
				System.exit(0);
				break;
			}
		}
	}

	class MenuItemSelectedListener implements PopMenu.OnItemSelectedListener {

		@Override
		public void OnDiss(boolean isShow) {
			if (menuImage != null)
				menuImage.setImageResource(isShow ? R.drawable.menu_more_pressed : R.drawable.menu_more_normal);
			
		}

		@Override
		public void selected(View v, PopMenu.Item item, int position) {
			switch (item.id) {
			case 0:
				Intent intent = new Intent(MainActivity.this, AboutActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.from_in_right, R.anim.act);
				break;
			case 1:
				// A manual check passes isNote true, so every outcome sends a message that
				// dismisses this loading dialog.
				loading = new DialogLoading(MainActivity.this, "正在开启装逼模式\n加载中  99%", false);
				loading.show();
				new Thread(new UpdateThread(true)).start();
				break;
			default:
				Intent intent2 = new Intent(MainActivity.this, FeedbackActivity.class);
				startActivity(intent2);
				overridePendingTransition(R.anim.from_in_right, R.anim.act);
				break;
			}
			mMenu.dismiss();
		}
	}

	class PictureItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Every cell, the add tile included, opens the picture picker on the recent-pictures
			// album.
			Intent intent = new Intent(MainActivity.this, PictureActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("ID", AlbumHelper.RENCENTLY_ID);
			bundle.putString("Name", "最近图片");
			intent.putExtras(bundle);
			startActivity(intent);
			MainActivity.this.overridePendingTransition(R.anim.to_top_exit,	R.anim.act);
		}
	}

	class MainHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_TOAST:
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				// On success the picked pictures and all shared selection state are cleared and
				// the add tile restored; on failure the grid is left as it was.
				if ((Boolean) msg.obj) {
					pictureList.clear();
					adpter.clearPhoto();
					PictureAdapter.count = 0;
					PictureAdapter.checkList.clear();
					AlbumHelper.checkList.clear();
					MainActivity.adpter.addPhoto(MainActivity.addItem);
				}
				progessGone(true);
				LoginActivity.showToasts(R.drawable.tips_smile, "发表" + ((Boolean) msg.obj ? "成功" : "失败"));
				break;
			case MSG_UPDATE_NOT_VERSION:
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				LoginActivity.showToasts(R.drawable.tips_warning, msg.obj.toString());
				break;
			case MSG_PROGRESS:
				// The upload count is shown as plain text next to the bar.
				tv_progressBar.setText("" + msg.obj);
				break;
			case MSG_PROGRESSGONE:
				progessGone((Boolean) msg.obj);
				break;
			case MSG_UPDATE_VERSION:
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				updateDialog(msg.obj.toString());
				break;
			}
		}
	}

	class UpdateConfirmListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			// If the link can't be opened, a failure toast goes through MSG_UPDATE_NOT_VERSION;
			// the dialog is closed either way.
			if (!openUrl(DownloadUrl))
				mHandler.obtainMessage(MSG_UPDATE_NOT_VERSION, "更新失败！").sendToTarget();
			dialog.dissmiss();
		}

	}

	class UpdateCancelListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			dialog.dissmiss();
		}

	}
}
