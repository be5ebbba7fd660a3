/*
 * Wraps one focusable PopupWindow around the dg_custom_layout view, with setters for title, icon,
 * body and buttons. Callers fill it, call showPopupWindow, and close it with dissmiss. Confirm
 * does nothing until setBtnComfrim gives it a listener. setBtnCancel replaces the default closing
 * listener, so a new listener must call dissmiss itself if cancel is still to close the dialog.
 */
package com.branovio.magic.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branovio.magic.R;

/**
 * A popup dialog: a title with its icon, a body view, and confirm and cancel buttons. Cancel only
 * closes it unless setBtnCancel gives it another listener.
 */
public class CustomDialog {
	private final PopupWindow popup;
	private final ImageView titleIcon;
	private final TextView titleText;
	private final ViewGroup body;
	private final Button btnConfirm;
	private final Button btnCancel;

	public CustomDialog(Context context) {
		View layout = LayoutInflater.from(context).inflate(R.layout.dg_custom_layout, null);
		titleIcon = (ImageView) layout.findViewById(R.id.dg_title_icon);
		titleText = (TextView) layout.findViewById(R.id.dg_title_text);
		body = (ViewGroup) layout.findViewById(R.id.dg_addview);
		btnConfirm = (Button) layout.findViewById(R.id.dg_btn_confirm);
		btnCancel = (Button) layout.findViewById(R.id.dg_btn_cancel);
		// Default cancel action, kept only until setBtnCancel installs another listener.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dissmiss();
			}
		});
		popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A transparent background lets the focusable popup be dismissed by back or by a touch
		// outside it.
		popup.setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setPopIcon(int resId) {
		titleIcon.setImageResource(resId);
	}

	public void setPopTitle(String title) {
		titleText.setText(title);
	}

	/**
	 * Puts view in the body, in place of the one shown before.
	 */
	public void setPopupWindow(View view) {
		// Removing first means the body holds one view from this method, however often it is
		// called.
		body.removeAllViews();
		body.addView(view);
	}

	public void setBtnComfrim(String text, View.OnClickListener listener) {
		btnConfirm.setText(text);
		btnConfirm.setOnClickListener(listener);
	}

	public void setBtnCancel(String text, View.OnClickListener listener) {
		btnCancel.setText(text);
		btnCancel.setOnClickListener(listener);
	}

	/**
	 * Replaces any earlier listener; it fires for dissmiss, the default cancel button and outside
	 * touches alike.
	 */
	public void setOnDismiss(PopupWindow.OnDismissListener listener) {
		popup.setOnDismissListener(listener);
	}

	/**
	 * Shows the dialog in the middle of the window that parent belongs to.
	 */
	public void showPopupWindow(View parent) {
		// Centered with zero offsets; parent only supplies the window, so any view attached to
		// that window will do.
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public void dissmiss() {
		popup.dismiss();
	}
}
