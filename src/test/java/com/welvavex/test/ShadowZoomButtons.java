package com.welvavex.test;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/** osmdroid's MapView.setZoom enables zoom buttons that Robolectric's shadow leaves without controls. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
	@Implementation protected void setZoomInEnabled(boolean enabled) {}
	@Implementation protected void setZoomOutEnabled(boolean enabled) {}
	@Implementation protected void setVisible(boolean visible) {} // a tap on the map shows them
}
