/*
 * Builds a Toast around the inflated dg_toasts view and centres it on screen. makeText sets the
 * message, and setIcon and setText later change the same held views. AppCase reads tips_msg from
 * the latest toast's view, so the message must stay in that TextView.
 */
package com.branovio.magic.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovio.magic.R;

/**
 * The app's toast: an icon beside the message.
 */
public class Toasts {
	private final Toast toast;
	private final ImageView icon;
	private final TextView text;

	/**
	 * Private, so instances come only from makeText.
	 */
	private Toasts(Context context, CharSequence message, int duration) {
		View view = LayoutInflater.from(context).inflate(R.layout.dg_toasts, null);
		icon = (ImageView) view.findViewById(R.id.tips_icon);
		text = (TextView) view.findViewById(R.id.tips_msg);
		text.setText(message);
		toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	public static Toasts makeText(Context context, CharSequence message, int duration) {
		return new Toasts(context, message, duration);
	}

	public void show() {
		toast.show();
	}

	public void cancel() {
		toast.cancel();
	}

	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}

	public void setText(CharSequence message) {
		text.setText(message);
	}
}
