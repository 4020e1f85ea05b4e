package com.welvavex.mobile.android.widgets;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Quick-action popup: a horizontal row of items shown below the anchor. A tap runs the item's
 * action; the action dismisses the bar itself when it wants to.
 */
public class PopupActionBar extends PopupWindow {

	private final View anchor;
	private final LinearLayout row;

	public PopupActionBar(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
		row = new LinearLayout(anchor.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackgroundColor(0xE0303030);
		setContentView(row);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void addActionItem(final ActionBarItem item) {
		TextView view = new TextView(anchor.getContext());
		view.setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0);
		view.setText(item.label);
		view.setTextColor(0xFFFFFFFF);
		view.setGravity(Gravity.CENTER);
		view.setPadding(12, 8, 12, 8);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item.action.action(PopupActionBar.this);
			}
		});
		row.addView(view);
	}

	/**
	 * Shows the bar below the anchor, kept horizontally within the given parent.
	 */
	public void show(View parent) {
		int[] a = new int[2];
		int[] p = new int[2];
		anchor.getLocationOnScreen(a);
		parent.getLocationOnScreen(p);
		row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int x = Math.max(p[0], Math.min(a[0], p[0] + parent.getWidth() - row.getMeasuredWidth()));
		showAtLocation(parent, Gravity.NO_GRAVITY, x, a[1] + anchor.getHeight());
	}
}
