package com.welvavex.mobile.android.widgets;

/**
 * One entry of a PopupActionBar: an icon, an optional label and the action run on a tap.
 */
public class ActionBarItem {

	public static interface ItemAction {
		void action(PopupActionBar bar);
	}

	final int iconResId;
	final String label;
	final ItemAction action;

	public ActionBarItem(int iconResId, String label, ItemAction action) {
		this.iconResId = iconResId;
		this.label = label;
		this.action = action;
	}
}
