/*
 * Draws five bars of rising height across the view. Bars whose index is below the level from
 * setGpsLevel are green and the rest grey, and each new level asks for a redraw.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the GPS quality as five rising bars; the first <level> bars are lit.
 */
public class GPSIndicator extends View {

	private int level;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GPSIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGpsLevel(int level) {
		this.level = level;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: for a 100 by 50 view, w is 20, so bar 2 spans x 41 to 59 with its top at 50 -
		// 30 = 20; a level of 0 or less leaves every bar grey.
		float w = getWidth() / 5f, h = getHeight();
		for (int i = 0; i < 5; i++) {
			paint.setColor(i < level ? Color.GREEN : Color.GRAY);
			canvas.drawRect(i * w + 1, h - h * (i + 1) / 5f, (i + 1) * w - 1, h, paint);
		}
	}
}
