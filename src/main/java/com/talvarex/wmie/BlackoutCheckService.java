/*
 * Reads the check URL from the "stationConfig" preferences on each start, not from the intent, and
 * an empty URL stops the checks. A main-thread Runnable starts each request on its own thread and
 * reposts itself. The request is parsed with Jsoup, which reads the text of the blackoutStatus and
 * blackoutReturnTime elements.
 */
package com.talvarex.wmie;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Asks the station's blackout check URL every CHECK_INTERVAL_MS while it runs and broadcasts
 * whether a blackout is on and when it ends.
 */
public class BlackoutCheckService extends Service {

    private static final String TAG = "Securenet Systems G6";
    public static final String BLACKOUTCHECK_RESULT = "com.talvarex.wmie.BlackoutCheckService.BLACKOUTCHECK_RESULT";
    private static final long CHECK_INTERVAL_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String blackoutCheckUrl = "";

    private final Runnable checkBlackout = new Runnable() {
        @Override
        public void run() {
            final String url = blackoutCheckUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    check(url);
                }
            }).start();
            // Reposted 30 s after the last check started, not after it answered.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        blackoutCheckUrl = getSharedPreferences("stationConfig", Context.MODE_PRIVATE)
                .getString("config_blackoutCheckUrl", "");
        // Old runs are removed before any new one is posted, so a restart never doubles the
        // checks, and a start with no URL leaves none running.
        handler.removeCallbacks(checkBlackout);
        if (blackoutCheckUrl.length() > 0) {
            handler.post(checkBlackout);
        }
        return START_NOT_STICKY;
    }

    private void check(String url) {
        try {
            Document doc = Jsoup.connect(url).get();
            // Only the exact trimmed text "true" counts as a blackout; a missing element gives
            // empty text and so false.
            boolean blackoutStatus = doc.getElementsByTag("blackoutStatus").text().trim().equals("true");
            // Passed on as raw text, empty when the element is absent.
            String returnTime = doc.getElementsByTag("blackoutReturnTime").text();

            Intent result = new Intent(BLACKOUTCHECK_RESULT);
            result.putExtra("BLACKOUTCHECK_RESULT", blackoutStatus);
            result.putExtra("BLACKOUTCHECK_RETURN_TIME", returnTime);
            sendBroadcast(result);
        } catch (Exception e) {
            // A failed request sends no broadcast for that round; the next run still comes 30 s
            // later.
            Log.d(TAG, "Blackout check failed: " + e);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkBlackout);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
