package com.welvavex.outdoors.cabelas.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.outdoors.cabelas.CabelasView;

/**
 * A CabelasView with no behaviour of its own; both constructors only pass their arguments to the
 * base.
 */
public class SearchResultsListView extends CabelasView {
    /**
     * Constructor called by the framework when this view is inflated from XML
     */
    public SearchResultsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResultsListView(Context context) {
        super(context);
    }
}
