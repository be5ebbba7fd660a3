/*
 * Builds a popup list from layouts that a subclass names, and reports picks and show or close
 * changes to one listener. The items list backs the ArrayAdapter, so addItem both grows the list
 * and refreshes what is shown. The same list turns a clicked position back into its Item. The
 * listener field is read at each event, so it may be set before or after items are added, and
 * events with no listener are dropped.
 */
package com.branovio.magic.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down menu: a list of titled items in a popup. Its listener hears when it shows or
 * closes, and which item was picked. A subclass gives the layouts.
 */
public abstract class PopMenu {

	/**
	 * The ArrayAdapter writes toString, and so title, into the textId TextView of each row; id
	 * travels with the item to the listener.
	 */
	public static class Item {
		public final String title;
		public final int id;

		public Item(String title, int id) {
			this.title = title;
			this.id = id;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	public interface OnItemSelectedListener {
		/**
		 * Called with true right after showAsDropDown, and with false whenever the popup closes,
		 * by any path.
		 */
		void OnDiss(boolean isShow);

		void selected(View v, Item item, int position);
	}

	private final PopupWindow popup;
	private final List<Item> items = new ArrayList<Item>();
	private final ArrayAdapter<Item> adapter;
	private OnItemSelectedListener listener;

	/**
	 * @param layout
	 *            the menu's layout, holding a ListView with id listId
	 * @param itemLayout
	 *            one item's layout, a TextView with id textId
	 */
	protected PopMenu(Context context, int layout, int listId, int itemLayout, int textId) {
		View view = LayoutInflater.from(context).inflate(layout, null);
		ListView list = (ListView) view.findViewById(listId);
		adapter = new ArrayAdapter<Item>(context, itemLayout, textId, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (listener != null)
					listener.selected(v, items.get(position), position);
			}
		});
		// Focusable and sized to its content; the transparent background drawable lets back or a
		// touch outside close it, which then reaches OnDiss(false).
		popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (listener != null)
					listener.OnDiss(false);
			}
		});
	}

	public void addItem(String title, int id) {
		items.add(new Item(title, id));
		adapter.notifyDataSetChanged();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View anchor, int xoff, int yoff) {
		popup.showAsDropDown(anchor, xoff, yoff);
		if (listener != null)
			listener.OnDiss(true);
	}

	public boolean isShowing() {
		return popup.isShowing();
	}

	public void dismiss() {
		popup.dismiss();
	}
}
