/*
 * Mutable bean for one media-store picture, filled through setters and read by the picker grid and
 * the upload code. Width, height and the full image can be set but have no getters, so only the
 * id, path, thumbnail and selected flag can be read back. Width and height are kept as strings.
 */
package com.branovio.magic.data;

import android.graphics.Bitmap;

/**
 * One picture of the media store: its id, file and size, the decoded image with its thumbnail,
 * and whether it is picked.
 */
public class ImageItem {

	private String imageId;
	/**
	 * Publish.UploadPicture opens the file at this path, so it must name a readable file by the
	 * time pictures are published.
	 */
	private String imagePath;
	private String imageWidth;
	private String imageHeight;
	private Bitmap image;
	private Bitmap thumbnailImage;
	/**
	 * A new item is unselected until setSelected(true) is called.
	 */
	private boolean selected = false;

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageWidth(String imageWidth) {
		this.imageWidth = imageWidth;
	}

	public void setImageHeight(String imageHeight) {
		this.imageHeight = imageHeight;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Bitmap getThumbnailImage() {
		return thumbnailImage;
	}

	public void setThumbnailImage(Bitmap thumbnailImage) {
		this.thumbnailImage = thumbnailImage;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
