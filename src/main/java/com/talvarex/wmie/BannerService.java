/*
 * Each start stores the request URL, the advertising mode and the rotation interval, then restarts
 * a main-thread Runnable. That Runnable fetches on a background thread and reposts itself while
 * the interval is above 0. The fetch parses the campaign answer and picks the first filled asset
 * whose mediaType is BNR. It then broadcasts that asset's image, link, HTML and campaign id, or,
 * when none is found in SEQ mode, a flag sending the player back to the ad network.
 */
package com.talvarex.wmie;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * Fetches the player's station banner (ctype BNR) and broadcasts it to ActivityPlayer, again every
 * config_bannerRotationFqcy seconds when that is above 0.
 */
public class BannerService extends Service {

    private static final String TAG = "Securenet Systems G6";
    public static final String BANNER_REQUEST_RESULT = "com.talvarex.wmie.ActivityPlayer.BANNER_REQUEST_RESULT";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String requestUrl;
    private String playerAdvertisingMode;
    /**
     * Seconds between fetches; 0 or less means a single fetch.
     */
    private int rotationSeconds;

    private final Runnable requestBanner = new Runnable() {
        @Override
        public void run() {
            // The fields are copied before the thread starts, so a later onStartCommand that
            // changes them does not alter a request already under way.
            final String url = requestUrl;
            final String mode = playerAdvertisingMode;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchBanner(url, mode);
                }
            }).start();
            if (rotationSeconds > 0) {
                // Rescheduled at once rather than after the fetch answers, so the interval counts
                // from one start to the next. For example, 60 gives a request every 60,000 ms
                // whether or not the last one has finished.
                handler.postDelayed(this, rotationSeconds * 1000L);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestUrl = intent.getStringExtra("requestUrl");
        playerAdvertisingMode = intent.getStringExtra("playerAdvertisingMode");
        rotationSeconds = intent.getIntExtra("config_bannerRotationFqcy", 0);

        // Removing the pending run first keeps a second start from adding a second repeating
        // chain.
        handler.removeCallbacks(requestBanner);
        handler.post(requestBanner);
        return START_NOT_STICKY;
    }

    private void fetchBanner(String url, String mode) {
        try {
            JSONObject campaign = AdController.getAdCampaignJson(Utils.getJsonAsString(url));
            JSONObject banner = null;
            // filledAssetCount arrives as a string and is parsed to a number. A value that is not
            // a number throws, lands in the catch, and nothing is broadcast.
            if (Integer.valueOf(campaign.getString("filledAssetCount")) > 0) {
                JSONObject assets = campaign.getJSONObject("adCampaignAssets");
                // filledAssetTypes is a comma list of keys into adCampaignAssets, tried in order;
                // e.g. "a,b" looks at assets.a and then assets.b, and types with no object are
                // skipped.
                for (String assetType : campaign.getString("filledAssetTypes").split(",")) {
                    JSONObject asset = assets.optJSONObject(assetType);
                    if (asset != null && asset.optString("mediaType").equals("BNR")) {
                        banner = asset;
                        break;
                    }
                }
            }

            Intent result = new Intent(BANNER_REQUEST_RESULT);
            if (banner == null && "SEQ".equals(mode)) {
                Log.d(TAG, "No station banner, back to the ad network.");
                result.putExtra("seqResetToAdn", true);
            } else {
                // Outside SEQ mode a missing banner still broadcasts, with every field empty, so
                // the player gets an answer either way.
                if (banner == null) banner = new JSONObject();
                result.putExtra("bnrImageUrl", banner.optString("mediaSRC", ""));
                result.putExtra("bnrLinkUrl", banner.optString("link", ""));
                result.putExtra("bnrCodeHtml", banner.optString("codeHTML", ""));
                result.putExtra("bnrAdCampaignId", banner.optString("adCampaignId", ""));
            }
            sendBroadcast(result);
        } catch (Exception e) {
            Log.d(TAG, "Banner request failed: " + e);
        }
    }

    @Override
    public void onDestroy() {
        // Stops further runs; a fetch thread that has already started still finishes and may still
        // broadcast.
        handler.removeCallbacks(requestBanner);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
