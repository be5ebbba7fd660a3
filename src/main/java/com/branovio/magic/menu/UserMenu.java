/*
 * Binds PopMenu to the app's menu layouts; the menu stays empty until callers add items.
 */
package com.branovio.magic.menu;

import android.content.Context;

import com.branovio.magic.R;

/**
 * The app's drop-down menu.
 */
public class UserMenu extends PopMenu {

	public UserMenu(Context context) {
		super(context, R.layout.dg_menu_user, R.id.dg_menu_list, R.layout.menu_item,
				R.id.text_menuView);
	}
}
