/*
 * Backs the main screen's grid of chosen pictures and draws each item's thumbnail in a reused
 * cell. PictureActivity rebuilds it with clearPhoto, then calls addPhoto for each pick and finally
 * for addItem, so the list order is the cell order.
 */
package com.branovio.magic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.branovio.magic.R;
import com.branovio.magic.data.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class MainAdapter extends BaseAdapter {

	private List<ImageItem> dataList;
	private Context context;

	public MainAdapter(Context context) {
		this.context = context;
		dataList = new ArrayList<ImageItem>();
	}

	public MainAdapter(Context context, List<ImageItem> data) {
		this.context = context;
		// The given list is kept by reference; later changes to it show after
		// notifyDataSetChanged.
		dataList = data;
	}

	public void addPhoto(ImageItem item) {
		dataList.add(item);
		notifyDataSetChanged();
	}

	public void clearPhoto() {
		dataList.clear();
		notifyDataSetChanged();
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
			view = LayoutInflater.from(context).inflate(R.layout.main_grid_item, null);
			viewTag = new ItemViewTag((ImageView) view.findViewById(R.id.image_main_grid));
			view.setTag(viewTag);
		} else
			viewTag = (ItemViewTag) view.getTag();
		// Only the thumbnail is drawn; an item without one shows an empty cell.
		viewTag.imageView.setImageBitmap(dataList.get(position).getThumbnailImage());
		return view;
	}

	public static class ItemViewTag {
		protected ImageView imageView;

		public ItemViewTag(ImageView imageView) {
			this.imageView = imageView;
		}
	}
}
