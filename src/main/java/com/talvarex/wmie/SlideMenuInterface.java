package com.talvarex.wmie;

/**
 * Holds only the nested listener type. The outer interface declares nothing to implement.
 */
public interface SlideMenuInterface {

    // Called with the id of the slide menu entry that was tapped
    public interface OnSlideMenuItemClickListener {
        void onSlideMenuItemClick(int itemId);
    }
}
