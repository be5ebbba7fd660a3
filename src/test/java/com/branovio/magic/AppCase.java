/*
 * Base of the app tests. Before each test it writes an accounts file, starts ServerStandIn on a
 * free port over a fresh temporary folder, points Publish at it through magic.server and resets
 * static state; after each test it stops the server. The helpers wait for background work by
 * polling, some of them also running the main looper, and read what the app shows from the latest
 * toast, popup and started intent. openMain signs in through Publish first, so the sign-in screen
 * moves on by itself.
 */
package com.branovio.magic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branovio.magic.activity.LoginActivity;
import com.branovio.magic.activity.MainActivity;
import com.branovio.magic.adapter.PictureAdapter;
import com.branovio.magic.utils.Publish;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/**
 * Each test starts as a new install would: a stand-in server on a free port with two accounts
 * (10002 asks for the code K7P2), no saved settings, and the app's static state as at process
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File data;
	protected ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		data = folder.newFolder("data");
		// One account per line: qq, password and, when present, the code the server then asks for.
		write("accounts.txt", "10001 secret1\n10002 secret2 K7P2\n");
		// Port 0 lets the server take any free port, which port() reports back.
		server = new ServerStandIn(0, data);
		server.start();
		// Publish reads this property on every request, so it must be set before any activity
		// talks to the server.
		System.setProperty("magic.server", "http://localhost:" + server.port());
		// Static fields outlive a single test in the same process, so each one is put back to its
		// starting value here.
		LoginActivity.isAct = false;
		LoginActivity.toasts = null;
		MainActivity.pictureList.clear();
		PictureAdapter.count = 0;
		PictureAdapter.checkList.clear();
		// Sets AlbumHelper's private static field instance to null by reflection, so the next use
		// builds a fresh one.
		Field helper = AlbumHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void write(String name, String text) throws Exception {
		Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Checks condition until the background threads have made it true. */
	protected static void poll(BooleanSupplier condition) throws InterruptedException {
		// Checks every 20 ms and gives up after 15 s; fail then ends the test.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs the main looper until the background threads have made condition true. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		poll(() -> {
			// Idling runs whatever background threads posted to the main thread, which poll on its
			// own never does.
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}

	protected static String toast() {
		// Reads the message TextView of the Toasts layout, so a toast built any other way would
		// not match.
		if (ShadowToast.getLatestToast() == null)
			return null;
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg))
				.getText().toString();
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(toast()));
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	/** The dialog or menu shown last, if it is showing. */
	protected static View popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Only the latest popup is seen; an earlier one still showing beneath it is ignored.
		return popup != null && popup.isShowing() ? popup.getContentView() : null;
	}

	protected static String dialogText() {
		// Needs a showing popup that contains dg_text_content, or this throws.
		return ((TextView) popup().findViewById(R.id.dg_text_content)).getText().toString();
	}

	protected static Intent waitForStarted(Activity activity) throws InterruptedException {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Takes the intent off the queue, so a second call waits for another start.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Opens the main screen with a saved session, as the app does: 10001 signed in before with
	 * both boxes ticked, so the sign-in screen signs in by itself.
	 */
	protected MainActivity openMain() throws Exception {
		Publish publish = new Publish();
		// The sid comes from a real sign-in against the server, so the saved session is one the
		// server knows.
		prefs().edit().putString("qq", "10001").putString("pwd", "secret1")
				.putString("sid", publish.getSid(publish.FirstLogin("10001", "secret1")))
				.putBoolean("auto_login", true).putBoolean("remember_pwd", true).commit();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The intent the sign-in screen started is reused, so main opens exactly as it does after
		// a sign-in.
		return Robolectric.buildActivity(MainActivity.class, waitForStarted(login)).setup().get();
	}
}
