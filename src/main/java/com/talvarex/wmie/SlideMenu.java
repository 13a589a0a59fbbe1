/*
 * Builds its item list once, in the constructor, from a menu XML resource, plus any items added
 * later. On show() it inflates the panel into the activity's content view, one row per item, and
 * slides it in from the left. A tap on a row hides the panel and then passes that item's id to the
 * callback; a tap beside the panel or Back only hides it. The panel is rebuilt on each show, so
 * items and font set in between take effect then.
 */
package com.talvarex.wmie;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

// A panel that slides in from the left over the activity's content
public class SlideMenu {

    private static final String TAG = "Securenet Systems G6";
    /**
     * Menu XML attributes are looked up in this namespace, so android:id, android:icon and
     * android:title are the ones read.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Activity act;
    private final SlideMenuInterface.OnSlideMenuItemClickListener callback;
    private final int slideDuration;
    /**
     * Filled in resource order, then in the order of addMenuItem calls; rows are shown in this
     * order.
     */
    private final ArrayList<SlideMenuItem> menuItems = new ArrayList<SlideMenuItem>();
    private Typeface font;
    private View menuView;

    public static class SlideMenuItem {
        public int id;
        public Drawable icon;
        public String label;
    }

    public SlideMenu(Activity act, int menuResource, SlideMenuInterface.OnSlideMenuItemClickListener cb, int slideDurationMs) {
        this.act = act;
        this.callback = cb;
        this.slideDuration = slideDurationMs;
        parseMenu(menuResource);
    }

    // Read the <item>s of the menu resource (id, icon, title)
    private void parseMenu(int menuResource) {
        XmlResourceParser xpp = act.getResources().getXml(menuResource);
        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("item")) {
                    SlideMenuItem item = new SlideMenuItem();
                    // An item without android:id gets id 0, and that is what the callback receives
                    // for it.
                    item.id = xpp.getAttributeResourceValue(ANDROID_NS, "id", 0);
                    int iconRes = xpp.getAttributeResourceValue(ANDROID_NS, "icon", 0);
                    if (iconRes != 0) item.icon = act.getResources().getDrawable(iconRes);
                    int titleRes = xpp.getAttributeResourceValue(ANDROID_NS, "title", 0);
                    // A title given as a string resource is looked up; otherwise the literal
                    // attribute text is used, which is null when there is none.
                    item.label = (titleRes != 0) ? act.getString(titleRes) : xpp.getAttributeValue(ANDROID_NS, "title");
                    menuItems.add(item);
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // A parse error keeps the items read up to that point.
            Log.e(TAG, "Error reading the slide menu resource.", e);
        } finally {
            // The parser is closed on every path, including after an error.
            xpp.close();
        }
    }

    public void setFont(Typeface font) {
        this.font = font;
    }

    public void addMenuItem(SlideMenuItem item) {
        menuItems.add(item);
    }

    public void show() {
        // Returns while the panel is still attached, so a second show() does not add a second
        // panel. Once the panel is hidden, menuView is rebuilt from scratch.
        if (menuView != null && menuView.getParent() != null) return;
        LayoutInflater inflater = act.getLayoutInflater();
        ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
        // Inflated against the content for its layout params but not attached yet; it is added
        // below once the rows are in.
        menuView = inflater.inflate(R.layout.slide_menu, content, false);

        // A tap beside the panel closes it
        menuView.findViewById(R.id.slide_menu_scrim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        LinearLayout itemList = (LinearLayout) menuView.findViewById(R.id.slide_menu_items);
        for (final SlideMenuItem item : menuItems) {
            View row = inflater.inflate(R.layout.slide_menu_item, itemList, false);
            ((ImageView) row.findViewById(R.id.slide_menu_item_icon)).setImageDrawable(item.icon);
            TextView label = (TextView) row.findViewById(R.id.slide_menu_item_label);
            label.setText(item.label);
            if (font != null) label.setTypeface(font);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel is removed before the callback runs, so whatever the callback
                    // opens, the menu is already gone.
                    hide();
                    callback.onSlideMenuItemClick(item.id);
                }
            });
            itemList.addView(row);
        }

        // Back closes the menu while it has the focus
        menuView.setFocusableInTouchMode(true);
        menuView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // Both down and up are consumed, so Back does not reach the activity, but only the
                // up hides the panel.
                if (event.getAction() == KeyEvent.ACTION_UP) hide();
                return true;
            }
        });

        content.addView(menuView);
        // Focus moves to the panel so its key listener receives the Back key.
        menuView.requestFocus();

        View panel = menuView.findViewById(R.id.slide_menu_panel);
        // Moves from -1 to 0 of its own width on X: the panel starts one full panel width to the
        // left and ends in place, with Y unchanged.
        TranslateAnimation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        slideIn.setDuration(slideDuration);
        panel.startAnimation(slideIn);
    }

    private void hide() {
        ViewGroup parent = (ViewGroup) menuView.getParent();
        // A null parent means the panel is already hidden, so a second hide does nothing.
        if (parent != null) parent.removeView(menuView);
    }
}
