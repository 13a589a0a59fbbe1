package com.talvarex.wmie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

// The on-demand covers row: a framework list that scrolls sideways
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

    /**
     * Used when the row is inflated from XML.
     */
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Bring the item at this pixel offset (index * item width) into view. The player calls this while
    // the row lays itself out, so the selection waits until that layout is done.
    public void scrollTo(final int x) {
        post(new Runnable() {
            @Override
            public void run() {
                // Before layout the width is 0. This check avoids dividing by it, and nothing is
                // selected then.
                if (getChildCount() > 0 && getChildAt(0).getWidth() > 0) {
                    // The first child's width stands for every item: x 600 with width 200 selects
                    // item 3.
                    setSelection(x / getChildAt(0).getWidth(), true);
                }
            }
        });
    }
}
