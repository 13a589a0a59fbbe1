/*
 * Shows one page inside the app. The caller passes a title and a URL as extras; the title goes
 * into the header text and the URL is loaded into a WebView with JavaScript turned on.
 */
package com.talvarex.wmie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

// A custom menu page: its title over a WebView showing its URL
public class ActivityCustomPage extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_page);

        ((TextView) findViewById(R.id.custom_page_title)).setText(getIntent().getStringExtra("page_title"));

        WebView webView = (WebView) findViewById(R.id.custom_page_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes the WebView load tapped links itself instead of handing them
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("destination_url"));
    }
}
