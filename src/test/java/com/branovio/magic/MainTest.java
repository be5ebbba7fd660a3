/*
 * Tests the main screen after openMain: its model suggestions and picture grid, the drop-down menu
 * and the screens it opens, the exit and log-out dialogs, keeping a draft, publishing a mood, the
 * version check and feedback. Results are read from views, the latest popup, toasts, started
 * intents and the files ServerStandIn writes under data.
 */
package com.branovio.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.branovio.magic.activity.AboutActivity;
import com.branovio.magic.activity.FeedbackActivity;
import com.branovio.magic.activity.LoginActivity;
import com.branovio.magic.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MainTest extends AppCase {

	private static ListView showMenu(MainActivity main) {
		main.findViewById(R.id.image_menu).performClick();
		// The cast holds because the menu popup's content view is the ListView itself.
		return (ListView) popup();
	}

	private static void pick(MainActivity main, int position) {
		ListView menu = showMenu(main);
		// Clicks the item with a null view, which PopMenu passes on to its listener unchanged.
		menu.performItemClick(null, position, position);
	}

	private static String started(Activity activity) {
		// Consumes the next started intent, so each call checks a new start.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void savedSessionOpensMainWithModelSuggestions() throws Exception {
		MainActivity main = openMain();
		ListAdapter models = ((AutoCompleteTextView) main.findViewById(R.id.edit_phone_model)).getAdapter();
		assertEquals(8, models.getCount());
		assertEquals("iPhone 6 Plus", models.getItem(0));
		assertEquals("the picture grid holds its add tile", 1, MainActivity.adpter.getCount());
	}

	@Test
	public void menuShowsThreeItemsAndOpensAboutAndFeedback() throws Exception {
		MainActivity main = openMain();
		ListAdapter items = showMenu(main).getAdapter();
		assertEquals(3, items.getCount());
		assertEquals("关于软件", items.getItem(0).toString());
		pick(main, 0);
		assertEquals(AboutActivity.class.getName(), started(main));
		// The menu key opens the same menu as the image button.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		((ListView) popup()).performItemClick(null, 2, 2);
		assertEquals(FeedbackActivity.class.getName(), started(main));
	}

	@Test
	public void aboutBackClosesAndJoinOpensQQLink() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btn_addGroup).performClick();
		// Only the scheme of the join button's intent is checked; back finishes the screen.
		assertEquals("mqqopensdkapi", shadowOf(about).getNextStartedActivity().getData().getScheme());
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void logOutAndExitDialogsShowTheirText() throws Exception {
		MainActivity main = openMain();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("要退出装逼模式吗？", dialogText());
		// Cancel only closes the exit dialog and leaves main running for the log-out check.
		popup().findViewById(R.id.dg_btn_cancel).performClick();
		main.findViewById(R.id.btn_back).performClick();
		assertEquals("确定注销当前账号?", dialogText());
		// Confirming log-out returns to sign-in, finishes main and sets isAct.
		popup().findViewById(R.id.dg_btn_confirm).performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
		assertTrue(main.isFinishing());
		assertTrue("the sign-in screen does not sign in by itself again", LoginActivity.isAct);
	}

	@Test
	public void draftIsBackAfterPauseAndRestart() throws Exception {
		// openMain is called only for its saved session; the draft is typed into a separately
		// built activity.
		openMain();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		((EditText) first.get().findViewById(R.id.edit_publish_context)).setText("草稿");
		((EditText) first.get().findViewById(R.id.edit_phone_model)).setText("iPhone 6");
		// A full pause, stop and destroy, so the draft must outlive the activity, not just a
		// pause.
		first.pause().stop().destroy();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("草稿", ((EditText) next.findViewById(R.id.edit_publish_context)).getText().toString());
		assertEquals("iPhone 6", ((EditText) next.findViewById(R.id.edit_phone_model)).getText().toString());
	}

	@Test
	public void publishReachesTheServerOrToastsFailure() throws Exception {
		MainActivity main = openMain();
		((EditText) main.findViewById(R.id.edit_publish_context)).setText("今天天气不错");
		((EditText) main.findViewById(R.id.edit_phone_model)).setText("iPhone 6 Plus");
		main.findViewById(R.id.btn_submit).performClick();
		waitForToast("发表成功");
		Properties mood = new Properties();
		// The first mood the server stores lands in moods/1.properties.
		mood.load(new InputStreamReader(new FileInputStream(new File(data, "moods/1.properties")),
				StandardCharsets.UTF_8));
		assertEquals("10001", mood.getProperty("qq"));
		assertEquals("今天天气不错", mood.getProperty("text").trim());
		assertEquals("iPhone 6 Plus", mood.getProperty("model"));

		// With the server stopped the next publish gets an IOException, which PublishMood turns
		// into false and the screen into a failure toast.
		server.stop();
		main.findViewById(R.id.btn_submit).performClick();
		waitForToast("发表失败");
	}

	@Test
	public void updateDialogAtStartOpensDownloadAndMenuCheckTellsUpToDate() throws Exception {
		// A version file naming 1.2 makes main show an update dialog at start, with the version
		// and the instructions in its text.
		write("version.txt", "Version=1.2\nDownloadUrl=http://localhost/magic.apk\nInstructions=九张图\n");
		MainActivity main = openMain();
		waitFor(() -> popup() != null);
		assertTrue(dialogText().contains("新版本预告:1.2"));
		assertTrue(dialogText().contains("九张图"));
		popup().findViewById(R.id.dg_btn_confirm).performClick();
		// Confirm opens the download URL with ACTION_VIEW.
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://localhost/magic.apk", download.getDataString());

		// After the file changes to 1.1, menu item 1 ends in a toast instead of a dialog.
		write("version.txt", "Version=1.1\nDownloadUrl=http://localhost/magic.apk\n");
		pick(main, 1);
		waitForToast("已开启装逼模式！");
	}

	@Test
	public void feedbackReachesTheServerAndEmptyTextWarns() throws Exception {
		openMain();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// Empty text is refused at once, before any request.
		feedback.findViewById(R.id.btn_submit).performClick();
		assertEquals("内容不能为空哦！", toast());
		((EditText) feedback.findViewById(R.id.edit_feedback)).setText("很好用");
		feedback.findViewById(R.id.btn_submit).performClick();
		waitForToast("反馈成功");
		// The server writes the text followed by a newline to feedback.txt.
		assertEquals("很好用\n", read("feedback.txt"));
	}
}
