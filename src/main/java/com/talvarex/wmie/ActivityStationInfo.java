/*
 * Fills the station screen from intent extras. The logo is loaded with Picasso only when a URL is
 * given; then come the slogan and info text, and up to six contact buttons. setUpLink and
 * setUpContact share one rule: a button whose value is null or empty is hidden. Otherwise it shows
 * its label, and a tap starts an activity for the given action and URI.
 */
package com.talvarex.wmie;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

// The station's logo, slogan and info, and a button for each contact the station has
public class ActivityStationInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_info);

        String logoUrl = getIntent().getStringExtra("config_logoUrl");
        if (logoUrl != null && logoUrl.length() > 0) {
            Picasso.with(this).load(logoUrl).into((ImageView) findViewById(R.id.station_info_logo));
        }
        ((TextView) findViewById(R.id.station_info_slogan)).setText(getIntent().getStringExtra("config_stationSlogan"));
        ((TextView) findViewById(R.id.station_info_text)).setText(getIntent().getStringExtra("config_stationInfo"));

        String email = getIntent().getStringExtra("config_stationEmail");
        String phone = getIntent().getStringExtra("config_stationPhone");
        // The label is built from a format resource with the address. The tap URI puts the address
        // after "mailto:", so ACTION_SENDTO opens a mail app addressed to it. The phone button
        // does the same with "tel:" and the dialer.
        setUpContact(R.id.station_info_email, email, getString(R.string.label_email, email),
                Intent.ACTION_SENDTO, "mailto:" + email);
        setUpContact(R.id.station_info_phone, phone, getString(R.string.label_phone, phone),
                Intent.ACTION_DIAL, "tel:" + phone);
        setUpLink(R.id.station_info_link1, getIntent().getStringExtra("config_facebookUrl"));
        setUpLink(R.id.station_info_link2, getIntent().getStringExtra("config_twitterUrl"));
        setUpLink(R.id.station_info_link3, getIntent().getStringExtra("config_youtubeUrl"));
        setUpLink(R.id.station_info_website, getIntent().getStringExtra("config_stationUrl"));
    }

    private void setUpLink(int buttonId, String url) {
        // For a web link the URL serves as both the button label and the target opened with
        // ACTION_VIEW.
        setUpContact(buttonId, url, url, Intent.ACTION_VIEW, url);
    }

    // Show the button when the contact is set; a tap opens it with the given action
    private void setUpContact(int buttonId, String value, String label, final String action, final String uri) {
        Button button = (Button) findViewById(buttonId);
        // Checks the raw value, not the label or URI, because those always carry the format text
        // or the "mailto:"/"tel:" prefix even when the value is empty.
        if (value == null || value.length() == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // action and uri are final so this listener can still use them after setUpContact
                // has returned.
                startActivity(new Intent(action, Uri.parse(uri)));
            }
        });
    }
}
