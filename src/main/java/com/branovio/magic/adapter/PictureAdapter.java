/*
 * Backs the album picture grid and keeps the selection bookkeeping. The static checkList (image id
 * to item) and count are shared by every instance and by PictureActivity, so picks survive a new
 * screen. checkBoolean is per instance and records the ids picked through this instance, which
 * addCheck(false) uses to undo only those. changeState flips an item's selected flag and enforces
 * the nine-picture limit, and getView draws the thumbnail with a check mark for selected items.
 */
package com.branovio.magic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.branovio.magic.AlbumHelper;
import com.branovio.magic.R;
import com.branovio.magic.data.ImageItem;
import com.branovio.magic.utils.LoadBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureAdapter extends BaseAdapter {

	private List<ImageItem> dataList;
	private Context context;
	private Bitmap bmp;
	private LoadBitmap lbp = new LoadBitmap();
	/**
	 * Keyed by image id, so picking the same image twice keeps one entry.
	 */
	public static HashMap<String, ImageItem> checkList = new HashMap<String, ImageItem>();
	/**
	 * Only picks made through this instance, so leaving with back removes them without touching
	 * earlier ones.
	 */
	private HashMap<String, Boolean> checkBoolean = new HashMap<String, Boolean>();
	public static int count = 0;

	public LoadBitmap.ImageCallback callback = new ImageLoadCallback();

	/**
	 * Sets the delivered bitmap on the given view and logs any exception instead of letting it
	 * escape the callback.
	 */
	class ImageLoadCallback implements LoadBitmap.ImageCallback {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			try {
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				Log.e(",,,,", e.toString());
			}
		}
	}

	public PictureAdapter(Context cont) {
		context = cont;
		checkBoolean.clear();
		dataList = new ArrayList<ImageItem>();
	}

	public PictureAdapter(Context cont, List<ImageItem> list) {
		context = cont;
		dataList = list;
		checkBoolean.clear();
	}

	public void addPhoto(ImageItem item) {
		dataList.add(item);
		notifyDataSetChanged();
	}

	public void clear() {
		dataList.clear();
		notifyDataSetChanged();
	}

	public void addCheck(boolean bool) {
		// false: undo every selection made through this adapter
		if (!bool) {
			// Each entry removes its id from both lists and lowers count by one. For example, with
			// count 5 and three picks made here, count ends at 2.
			for (Map.Entry<String, Boolean> entry : checkBoolean.entrySet()) {
				String key = entry.getKey();
				checkList.remove(key);
				AlbumHelper.checkList.remove(key);
				count--;
			}
		}
	}

	public void changeState(int position) {
		ImageItem item = dataList.get(position);
		// Whether to add or remove follows the item's own selected flag, not the lists.
		boolean curCheck = item.isSelected();
		if (!curCheck) {
			count++;
			checkBoolean.put(item.getImageId(), !curCheck);
			checkList.put(item.getImageId(), item);
		} else {
			count--;
			// count drops even when the id is no longer in checkList.
			if (checkList.get(item.getImageId()) != null) {
				checkList.remove(item.getImageId());
				checkBoolean.remove(item.getImageId());
			}
		}
		// For example, with nine picked, a tenth tap makes count 10, so the item is dropped from
		// checkList and this visit's picks, and not marked.
		if (count > 9) {
			checkList.remove(item.getImageId());
			checkBoolean.remove(item.getImageId());
		} else {
			// Only reached when count is at most 9; on deselect, false is stored for the id rather
			// than removing it.
			AlbumHelper.checkList.put(item.getImageId(), !curCheck);
			item.setSelected(!curCheck);
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return dataList != null ? dataList.size() : 0;
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup viewGroup) {
		ItemViewTag viewTag;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.picture_grid_item, null);
			viewTag = new ItemViewTag((ImageView) view.findViewById(R.id.image_picture_show), (ImageView) view.findViewById(R.id.image_picture_confirm));
			view.setTag(viewTag);
		} else
			viewTag = (ItemViewTag) view.getTag();
		viewTag.imageView.setImageBitmap(dataList.get(position).getThumbnailImage());
		// The check mark follows isSelected, which only changeState flips, so a refused tenth pick
		// never shows one.
		viewTag.imageCheck.setVisibility(dataList.get(position).isSelected() ? View.VISIBLE : View.GONE);
		return view;
	}

	public static class ItemViewTag {
		protected ImageView imageView;
		protected ImageView imageCheck;

		public ItemViewTag(ImageView imageView, ImageView imageCheck) {
			this.imageView = imageView;
			this.imageCheck = imageCheck;
		}
	}
}
