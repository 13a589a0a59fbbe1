/*
 * Shows a pick list built from the "fileList" extra and hands the chosen entry back to the caller
 * as the activity result. The list string is split once into entries. Each row splits its entry
 * again on "^" to fill the title, artist and cover. A tap returns the whole unsplit entry, so the
 * caller gets every field back.
 */
package com.talvarex.wmie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

// Lists "|"-separated entries (title^artist^cover^...) and returns the one picked as "selectedOdFile"
public class ActivitySelectFile extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);

        TextView listTitle = (TextView) findViewById(R.id.select_file_title);
        // "list_type" carries a string resource id rather than text, so setText(int) loads that
        // resource's text for the header.
        listTitle.setText(getIntent().getIntExtra("list_type", 0));

        String fileList = getIntent().getStringExtra("fileList");
        // An empty list string gives no rows; split on "" would otherwise give one empty entry.
        final String[] entries = (fileList.length() > 0) ? fileList.split("\\|") : new String[0];

        ListView listView = (ListView) findViewById(R.id.select_file_list);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.select_file_item, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused when the list recycles a view, so every field below is set on
                // each call, including the cover.
                View row = (convertView != null) ? convertView
                        : getLayoutInflater().inflate(R.layout.select_file_item, parent, false);
                String[] fields = entries[position].split("\\^");
                ((TextView) row.findViewById(R.id.select_file_item_title)).setText(fields[0]);
                ((TextView) row.findViewById(R.id.select_file_item_artist)).setText(fields.length > 1 ? fields[1] : "");
                ImageView cover = (ImageView) row.findViewById(R.id.select_file_item_cover);
                // The cover URL is the third field. With no URL the image is cleared, so a
                // recycled row does not keep another entry's cover.
                if (fields.length > 2 && fields[2].length() > 0) {
                    Picasso.with(ActivitySelectFile.this).load(fields[2]).into(cover);
                } else {
                    cover.setImageDrawable(null);
                }
                return row;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The full entry is returned as it came, e.g. "Show^Host^cover" stays
                // "Show^Host^cover", not just the title.
                result.putExtra("selectedOdFile", entries[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
