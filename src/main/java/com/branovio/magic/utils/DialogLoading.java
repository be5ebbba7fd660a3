/*
 * A plain Dialog showing dg_loading with a message and no title bar.
 */
package com.branovio.magic.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.branovio.magic.R;

/**
 * A loading dialog with a message.
 */
public class DialogLoading extends Dialog {

	public DialogLoading(Context context, String message, boolean cancelable) {
		super(context);
		// Must come before setContentView, because a window refuses feature requests once its
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dg_loading);
		((TextView) findViewById(R.id.tips_loading_msg)).setText(message);
		// When false, back does not close it; it stays open until code dismisses it.
		setCancelable(cancelable);
	}
}
