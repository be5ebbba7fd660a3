/*
 * Lists albums, one row each, showing the bucket icon and the text "name(count)". Rows are
 * inflated once and reused, with a Holder in each row's tag so the views are not searched again on
 * every bind.
 */
package com.branovio.magic.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovio.magic.R;
import com.branovio.magic.data.ImageBucket;

import java.util.ArrayList;
import java.util.List;

public class ImageBucketAdapter extends BaseAdapter {

	private List<ImageBucket> dataList;
	private Activity act;

	public ImageBucketAdapter(Activity act) {
		this.act = act;
		dataList = new ArrayList<ImageBucket>();
	}

	public ImageBucketAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		// The caller's list is used as is, not copied, so it should only change on the main
		// thread, followed by notifyDataSetChanged.
		dataList = list;
	}

	public void addPicture(ImageBucket data) {
		dataList.add(data);
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list shows as empty.
		return dataList != null ? dataList.size() : 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.picture_list_item, null);
			holder.iv = (ImageView) convertView
					.findViewById(R.id.picture_list_item_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.picture_list_item_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageBucket item = dataList.get(position);
		holder.name.setText(item.bucketName + "(" + item.count + ")");
		// bucketIcon is set from the first thumbnail of a load run, so it can be null before that,
		// and then the icon view is left empty.
		holder.iv.setImageBitmap(item.bucketIcon);
		return convertView;
	}

	public static class Holder {
		public ImageView iv;
		public TextView name;
	}
}
