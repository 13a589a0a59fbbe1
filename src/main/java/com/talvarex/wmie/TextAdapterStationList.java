package com.talvarex.wmie;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The list of station names in the station dialogs.
 */
public class TextAdapterStationList extends ArrayAdapter<String> {

    public TextAdapterStationList(Context context, ArrayList<String> stationNames) {
        // Each name becomes one row in the platform's single-line text layout, in list order.
        super(context, android.R.layout.simple_list_item_1, stationNames);
    }
}
