// Stand-in for the banner view of Google Play services ads (not served by any registry).
// Inflatable from a layout; once loadAd is called it shows a plain placeholder: "Ad" on a solid colour.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("Securenet Systems G6", "AdView placeholder loaded.");
        setBackgroundColor(Color.rgb(0x3a, 0x6e, 0xa5));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
        setText("Ad");
    }
}
