/*
 * The one test asks the package manager for the app's launch intent, loads the class its component
 * names as an Activity, and runs it through Robolectric. It then hands the content root to print,
 * which walks the view tree depth-first and lists only the views whose ids are the app's own.
 */
package com.branovio.magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app, launches the activity that the manifest names as launcher
 * and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The manifest must declare a launcher activity, because otherwise this intent is null and
		// the next line fails.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its layout is inflated before printing.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Screen of " + launcher.getSimpleName() + ":");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// App resource ids carry package byte 0x7f in their top 8 bits, so 0x7f0a0012 >>> 24 gives
		// 0x7f. Framework ids and views without an id are not printed, but their children are
		// still visited.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			String hint = view instanceof TextView && ((TextView) view).getHint() != null
					? " hint \"" + ((TextView) view).getHint() + "\"" : "";
			System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " ("
					+ view.getClass().getSimpleName() + ")" + text + hint);
		}
		// Each level of recursion adds two spaces of indent, so nesting shows in the output.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
