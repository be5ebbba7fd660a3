/*
 * Declares only ImageCallback; the varargs params carry extra values along with the view and the
 * bitmap.
 */
package com.branovio.magic.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Loads bitmaps for image views; a loaded bitmap is handed to an ImageCallback.
 */
public class LoadBitmap {

	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}
}
