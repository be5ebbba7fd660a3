/*
 * Public-field holder with no logic; count is stored apart from imageList, so nothing here keeps
 * the two equal.
 */
package com.branovio.magic.data;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One album (bucket) of the media store, or the recent list: its name, picture count, pictures and
 * icon.
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public String bucketIconPath;
	public Bitmap bucketIcon;
	public List<ImageItem> imageList;
}
