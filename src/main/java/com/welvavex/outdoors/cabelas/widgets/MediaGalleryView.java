/*
 * Gallery view that adds nothing to CabelasView; both constructors only pass their arguments to
 * the superclass.
 */
package com.welvavex.outdoors.cabelas.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.outdoors.cabelas.CabelasView;

public class MediaGalleryView extends CabelasView {

    public MediaGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaGalleryView(Context context) {
        super(context);
    }
}
