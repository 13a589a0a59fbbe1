/*
 * Runs the app's launch screen. It works out the device type and orientation, stops any running
 * PlayerService, and starts a background AsyncTask that fetches the station's control document
 * with Jsoup. The task parses the document into config fields, builds the on-demand list, station
 * list and menu string, and asks the ad campaign service for preroll banner, video and audio
 * assets. Back on the main thread the results are saved to the "stationConfig" SharedPreferences.
 * After a fixed delay the screen either shows a station picker or plays the preroll stages in the
 * order banner, video, audio, then starts ActivityPlayer. The background task writes the fields
 * and the main-thread callbacks read them, so no preroll stage may start before onPostExecute has
 * run.
 */
package com.talvarex.wmie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity is itself the prepared, buffering, error and completion listener for the preroll
 * audio player, so playPrerollAudio can pass ActivitySplashScreen.this to each setter. The preroll
 * video player uses anonymous listeners instead.
 */
public class ActivitySplashScreen extends Activity
        implements OnPreparedListener, OnBufferingUpdateListener, OnErrorListener, OnCompletionListener {

    /**
     * Call sign of the station being loaded. doInBackground fills it from the "this_callsign"
     * intent extra or from the app's call_sign string resource. It is public and static, so its
     * value is visible outside the class and outlives this instance.
     */
    public static String config_myCallSign;
    /**
     * Delay in milliseconds between saving the config and showing the station picker or the first
     * preroll stage, so the splash layout stays up for four seconds.
     */
    private static final int SPLASH_TIME_OUT = 4000;

    /**
     * Set in onCreate. playPrerollAudio uses it to request focus, and the audio completion handler
     * uses it to abandon focus.
     */
    private static AudioManager audioManager;
    /**
     * Result of the last focus request. Both the audio runnable and onPrepared act only when it
     * equals AUDIOFOCUS_REQUEST_GRANTED, so a refused request means no preroll audio is heard.
     */
    private static int audioFocusRequest;

    /**
     * "p" for portrait and "l" for landscape, sent as deviceOrientation with every ad request.
     * Because the field is static, an orientation that is neither portrait nor landscape keeps the
     * value left by an earlier onCreate.
     */
    private static String config_deviceOrientation = "p";
    /**
     * "t" for screens of size class large or bigger and "p" otherwise, sent as deviceType with
     * every ad request.
     */
    private static String deviceType;

    private SharedPreferences sharedPrefs;

    /**
     * Built in doInBackground as comma-separated "label|id" entries, always ending with
     * "exit|106". It is saved under config_menuItems.
     */
    private String menuItems = "";

    /**
     * Token paired with config_myCallSign. It goes into the control URL and is saved to
     * preferences.
     */
    private static String config_myAuthToken;
    private boolean config_enableStream;
    private String config_enableRemark;
    private String config_playSessionId;
    private String config_googleAnalyticsId;
    /**
     * Read from the dspStationSelectMenu tag. The picker is shown only when this is true and
     * config_showMultiStationMenuIgnore is false.
     */
    private Boolean config_showMultiStationMenu;
    /**
     * True when this instance was started from the station picker with call sign and token extras.
     * This keeps the picker from opening again for the station just chosen.
     */
    private Boolean config_showMultiStationMenuIgnore = false;
    private String config_stationSlogan;
    private String config_stationInfo;
    private String config_stationEmail;
    private String config_stationPhone;
    private String config_facebookUrl;
    private String config_twitterUrl;
    private String config_youtubeUrl;
    private String config_stationUrl;
    private String config_logoUrl;
    private String config_iconUrl;
    private String config_streamUrl;
    private String config_streamStartMode;
    private String config_defaultAlbumArt;
    private int config_dcsTriggerDelay;
    /**
     * Device clock minus the server's UTC timestamp, in milliseconds. It is zero when the server
     * timestamp can't be parsed.
     */
    private long config_timeOffset;
    private String config_statusUrl;
    private int config_songChange_hf_check;
    private int config_songChange_hf_padding;
    private String config_playlistUrl;
    private int config_bannerRotationFqcy;
    private int config_prerollBannerDuration;
    private String config_blackoutCheckUrl;
    private String config_dspMediaRate;
    private String config_mediaRateUrl;
    private String config_showAlbumArt;
    private String config_showSongInfo;
    private boolean config_alarmClock;
    private String config_playerAdvertisingMode;
    private String config_adCampaignGetUrl;
    private String config_geoCtCode;
    private int config_geoDmaCode;
    private String config_sGenre;
    private boolean config_sLocaFillOnAdnFail;
    private boolean config_sTerrFillOnLocalFail;
    private boolean config_sBedFillOnAllFail;
    private String config_sBedFillFileName;
    private String config_rejoinPriority;
    /**
     * Port for preroll video URLs. When the value is neither "80" nor empty, it replaces the
     * "/media" part of the video URL.
     */
    private String config_prvPortNumber;
    private String config_impressionMarkUrl;


    private boolean config_showAds;
    private boolean config_buySong;
    private boolean config_sleepTimer;

    private boolean config_ondemandFill;
    private String config_localServerTsUtc;

    /**
     * Starts empty and grows by concatenation in doInBackground. Entries have seven "^"-separated
     * fields and are joined by "|".
     */
    private String config_odFileList = "";
    private String config_customMenuItems;
    private boolean config_odAutoStart;
    private String config_odPath;
    private String config_odCover;
    private String config_odStreamRoot;
    private String config_odXmlFeed;

    /**
     * Each entry is "callSign^authToken^slogan". showMultiStationMenu splits on "^" to read the
     * slogan for display and the call sign and token on selection.
     */
    private final ArrayList<String> config_arrayCallSigns = new ArrayList<String>();
    private boolean adReplacementStatus;
    /**
     * Set only as the last step of a fully successful parse. onPostExecute branches on it: true
     * saves the config and moves on, false shows the can't-connect alert.
     */
    private boolean didRetrieveConfig;

    /**
     * Created in onPostExecute only when the config was retrieved. Every exit from the preroll
     * chain starts it, so those exits depend on onPostExecute having run first.
     */
    private Intent playerIntent;

    /**
     * The one background fetch of config and preroll assets, started at the end of onCreate.
     */
    private PrefetchData prefetchData;

    private DisplayMetrics display;
    /**
     * Screen width in pixels. logoResize uses it as the bound for every loaded logo or banner.
     */
    private int displayWidth;
    private double newSize;

    // preroll banner vars
    private String prbImageUrl = "";
    /**
     * prb fields belong to the standalone preroll banner, prv to the preroll video, and pra to the
     * preroll audio and the banner shown with it. An empty string means no such asset, and the
     * chain after the splash delay tests length() > 0 on each.
     */
    private String prbLinkUrl = "";
    private String prvVideoUrl = "";
    private String praImageUrl = "";
    private String praLinkUrl = "";
    private String praAudioUrl = "";

    private ImageView ivPrbImage;
    private SurfaceView prvSurfaceView;
    private MediaPlayer prvMediaPlayer;
    private SurfaceHolder prvSurfaceHolder;
    private MediaPlayer praMediaPlayer;
    private Chronometer prerollTimer;
    /**
     * Set when a stage starts, so the banner close button and banner timeout don't start the same
     * stage a second time.
     */
    private boolean prvVideoPlaying = false;
    private boolean praAudioPlaying = false;

    /**
     * Claimed by the first banner (or, in getPrerollVa, video) asset taken from a response. Later
     * assets of those types in the same response are skipped.
     */
    private boolean prbFilled = false;

    /**
     * Value of the launching intent's "selectedOdFile" extra. It may be null, and then nothing is
     * written under that preference key.
     */
    private String selectedOdFile = "";

    /**
     * Filled in onCreate from the package info. versionName also feeds the codeBuild parameter of
     * the control URL, so it must be set before the fetch starts.
     */
    private String versionName;
    private String versionCode;

    /**
     * Only handlerPrerollBanner ever receives a delayed post. The video and audio runnables are
     * run directly by their play methods.
     */
    private Handler handlerPrerollBanner;
    private Handler handlerPrerollVideo;
    private Handler handlerPrerollAudio;
    private Runnable runnablePrerollBanner;
    private Runnable runnablePrerollVideo;
    private Runnable runnablePrerollAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Cached in the static field so playPrerollAudio and the audio completion handler can
        // reach it later.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Find the screen size
        int screenLayout = getResources().getConfiguration().screenLayout;
        // The mask keeps only the screen size bits.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        // large screens and up count as tablets
        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            deviceType = "t";
        } else {
            deviceType = "p";
        }


        // When the portrait_only resource is true, the screen is locked to portrait and reported
        // as "p", whatever the current configuration says.
        Configuration theConfig = this.getResources().getConfiguration();
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            config_deviceOrientation = "p";
        } else {
            if (theConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                config_deviceOrientation = "p";
            } else if (theConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                config_deviceOrientation = "l";
            }
        }

        // The splash layout must be set before the findViewById calls below. logoResize first
        // looks for imgLogo in whatever layout is current.
        setContentView(R.layout.activity_splash);

        display = getResources().getDisplayMetrics();
        displayWidth = display.widthPixels;
        // Uses the same 0.73125 width factor that logoResize applies. For example, a
        // 1080-pixel-wide screen gives 789.75.
        newSize = displayWidth * 0.73125;

        //stop the media player
        Intent audioIntent = new Intent(this, PlayerService.class);
        // Stopping PlayerService here ends any audio left from an earlier session before prerolls
        // play over it.
        stopService(audioIntent);

        // show version
        TextView appAboutLabel = (TextView) findViewById(R.id.appAboutLabel);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version shown on the splash comes from the app's own package info. versionCode is
        // turned into a String for the label.
        versionName = pInfo.versionName;
        versionCode = Integer.toString(pInfo.versionCode);

        appAboutLabel.setText("Cirrus® Mobile Player " + versionName + " / " + versionCode);

        // on demand selected
        selectedOdFile = getIntent().getStringExtra("selectedOdFile");

        // fetch the station config in the background
        int corePoolSize = 60;
        int maximumPoolSize = 80;
        int keepAliveTime = 10;
        BlockingQueue<Runnable> workQueue =
                new LinkedBlockingQueue<Runnable>(maximumPoolSize);
        // Pool with 60 core threads, at most 80, and a queue bounded at 80. Only the single
        // PrefetchData task is submitted to it.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                workQueue);

        if (prefetchData != null) {
            prefetchData.cancel(true);
            prefetchData = null;
        }
        // executeOnExecutor runs doInBackground on a pool thread and onPostExecute back on the
        // main thread.
        prefetchData = new PrefetchData();
        prefetchData.executeOnExecutor(threadPoolExecutor);
        // the pool ends its thread once the fetch is done
        threadPoolExecutor.shutdown();
    }

    /**
     * Requests a preroll banner (ctype "PRB") from the ad campaign service and stores its image
     * and link in prbImageUrl and prbLinkUrl. It returns true whether or not a banner was found or
     * an error was caught, so doInBackground always goes on to the video and audio queries.
     */
    private boolean getPrerollBanner() {
        // Every parameter comes from a config field parsed earlier in doInBackground, so this must
        // run after the control document has been read.
        String jsonPath = config_adCampaignGetUrl + "?stationCallSign=" + config_myCallSign +
                "&playerAdvertisingMode=" + config_playerAdvertisingMode +
                "&ctype=" + "PRB" +
                "&adTypePos=1%7C1" +
                "&externalProvider=&geoCTCode=" + config_geoCtCode +
                "&geoDMACode=" + config_geoDmaCode +
                "&sGenre=" + config_sGenre +
                "&deviceType=" + deviceType +
                "&deviceOrientation=" + config_deviceOrientation +
                "&playSessionID=" + config_playSessionId;
        try {
            // Adds the app's own version name, or "0.0" if the package lookup fails.
            jsonPath += "&appVer=" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            jsonPath += "&appVer=0.0";
        }

        try {
            String jsonAsString = Utils.getJsonAsString(jsonPath);
            JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonAsString).getJSONObject("adCampaignAssets");
            String filledAssetCount = AdController.getAdCampaignJson(jsonAsString).getString("filledAssetCount");
            // filledAssetCount is parsed as an integer. "0" means no asset, and a non-numeric
            // value throws and lands in the catch below.
            if (Integer.valueOf(filledAssetCount) > 0) {
                String filledAssetTypesObjectName = AdController.getAdCampaignJson(jsonAsString).getString("filledAssetTypes");
                // The whole filledAssetTypes string is the key. For example, "PRB" looks up
                // adCampaignAssets.PRB, and a key not present makes getJSONObject throw, which the
                // catch below handles.
                JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesObjectName);

                if (thisFilledAsset != null) {
                    Log.d("Securenet Systems G6", "Found a preroll banner.");

                    // get banner image
                    prbImageUrl = thisFilledAsset.getString("mediaSRC");
                    // get link URL
                    prbLinkUrl = thisFilledAsset.getString("link");

                } else {
                    // no prb
                    Log.d("Securenet Systems G6", "No preroll banner.");
                }
            } else {
                // no prb filled
                Log.d("Securenet Systems G6", "No preroll banner.");
            }

        } catch (Exception e) {
            // Network, JSON and number errors all end here. Any of prbImageUrl or prbLinkUrl set
            // before the error keep their values.
            Log.d("Securenet Systems G6", "Preroll banner error...");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Returns true if a "PRV" token in filledAssetTypes is an asset of type "VID". Any failure
     * returns false.
     */
    private boolean getPrerollVideo() {
        // Only the break after a matching "VID" asset keeps this true. Any later token would set
        // it back to false.
        boolean result = false;
        String jsonPath = config_adCampaignGetUrl + "?stationCallSign=" + config_myCallSign +
                "&playerAdvertisingMode=" + config_playerAdvertisingMode +
                "&ctype=" + "PRV" +
                "&adTypePos=1%7C1" +
                "&externalProvider=&geoCTCode=" + config_geoCtCode +
                "&geoDMACode=" + config_geoDmaCode +
                "&sGenre=" + config_sGenre +
                "&deviceType=" + deviceType +
                "&deviceOrientation=" + config_deviceOrientation +
                "&playSessionID=" + config_playSessionId;
        try {
            jsonPath += "&appVer=" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            jsonPath += "&appVer=0.0";
        }

        try {
            String jsonAsString = Utils.getJsonAsString(jsonPath);
            JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonAsString).getJSONObject("adCampaignAssets");
            String filledAssetCount = AdController.getAdCampaignJson(jsonAsString).getString("filledAssetCount");
            if (Integer.valueOf(filledAssetCount) > 0) {
                String filledAssetTypesObjectName = AdController.getAdCampaignJson(jsonAsString).getString("filledAssetTypes");
                // For example, "PRV,PRA" splits into ["PRV", "PRA"], and each token is checked in
                // order.
                String[] filledAssetTypesTokens = filledAssetTypesObjectName.split(",");
                if (filledAssetTypesTokens.length > 0) {

                    // a preroll video ends the search
                    for (int j = 0; j < filledAssetTypesTokens.length; j++) {

                        // Only a token exactly equal to "PRV" is looked up in adCampaignAssets, so
                        // other tokens never trigger a key lookup here.
                        if (filledAssetTypesTokens[j].equals("PRV")) {

                            JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[j]);

                            if (thisFilledAsset.getString("mediaType").equals("VID")) {
                                result = true;
                                Log.d("Securenet Systems G6", "Found preroll video.");
                                // get video URL
                                prvVideoUrl = thisFilledAsset.getString("mediaSRC");
                                // Alternate media port set?
                                if (!config_prvPortNumber.equals("80") && !config_prvPortNumber.equals("")) {
                                    Log.d("Securenet Systems G6", "PRV using alternate port");
                                    prvVideoUrl = prvVideoUrl.replace("/media", ":" + config_prvPortNumber);
                                }
                                Log.d("Securenet Systems G6", "prvVideoUrl = " + prvVideoUrl);
                                break;
                            } else {
                                // no prb
                                result = false;
                                Log.d("Securenet Systems G6", "No preroll video.");
                            }

                        } else {
                            // no prb
                            result = false;
                            Log.d("Securenet Systems G6", "No preroll video.");
                        }
                    }

                }
                // Reached only when filledAssetCount is above zero. result is true only if the
                // loop broke on a "PRV" token of type "VID".
                return result;
            } else {
                // no prb filled
                Log.d("Securenet Systems G6", "No preroll video.");
                return false;
            }

        } catch (Exception e) {
            Log.d("Securenet Systems G6", "Preroll video error...");
            e.printStackTrace();
            // Any error also leaves prvVideoUrl as set before the failure. The caller then tries
            // preroll audio.
            return false;
        }
    }


    /**
     * Requests ctype "PRA". The first "BNR" asset fills praImageUrl and praLinkUrl, and every
     * "AUD" asset writes praAudioUrl, so the last one wins. doInBackground calls this only outside
     * SEQ mode and only when getPrerollVideo returned false.
     */
    private void getPrerollAudio() {
        Log.d("Securenet Systems G6", "getPrerollAudio() called");
        String jsonPath = config_adCampaignGetUrl + "?stationCallSign=" + config_myCallSign +
                "&playerAdvertisingMode=" + config_playerAdvertisingMode +
                "&ctype=" + "PRA" +
                "&adTypePos=1%7C1" +
                "&externalProvider=&geoCTCode=" + config_geoCtCode +
                "&geoDMACode=" + config_geoDmaCode +
                "&sGenre=" + config_sGenre +
                "&deviceType=" + deviceType +
                "&deviceOrientation=" + config_deviceOrientation +
                "&playSessionID=" + config_playSessionId;
        try {
            jsonPath += "&appVer=" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            jsonPath += "&appVer=0.0";
        }

        try {
            String jsonAsString = Utils.getJsonAsString(jsonPath);
            JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonAsString).getJSONObject("adCampaignAssets");
            String filledAssetCount = AdController.getAdCampaignJson(jsonAsString).getString("filledAssetCount");
            if (Integer.valueOf(filledAssetCount) > 0) {
                String filledAssetTypesObjectName = AdController.getAdCampaignJson(jsonAsString).getString("filledAssetTypes");
                String[] filledAssetTypesTokens = filledAssetTypesObjectName.split(",");

                if (filledAssetTypesTokens.length > 0) {

                    Log.d("Securenet Systems G6", "Found preroll audio.");

                    for (int j = 0; j < filledAssetTypesTokens.length; j++) {

                        // Every token must name an object in adCampaignAssets. A token that
                        // doesn't throws, and the loop ends in the catch, keeping the fields set
                        // by earlier tokens.
                        JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[j]);

                        // For example, with tokens "A,B,C" typed BNR, BNR, AUD, only A supplies
                        // the image and link because prbFilled is true when B is reached, and C
                        // supplies the audio.
                        if (thisFilledAsset.getString("mediaType").equals("BNR") && !prbFilled) {
                            prbFilled = true;
                            // get banner image
                            praImageUrl = thisFilledAsset.getString("mediaSRC");
                            // use default album art?
                            if (praImageUrl.length() == 0) {
                                // An empty banner source falls back to the station's default album
                                // art, so playPrerollAudio still shows an image with its link.
                                praImageUrl = config_defaultAlbumArt;
                            }
                            // get link URL
                            praLinkUrl = thisFilledAsset.getString("link");
                        } else if (thisFilledAsset.getString("mediaType").equals("AUD")) {
                            // get audio link
                            praAudioUrl = thisFilledAsset.getString("mediaSRC");
                        }
                    }

                }
            } else {
                // no prb filled
                Log.d("Securenet Systems G6", "No preroll audio.");
            }

        } catch (Exception e) {
            Log.d("Securenet Systems G6", "Preroll audio error...");
            e.printStackTrace();
        }
    }

    /**
     * Used in SEQ advertising mode. It makes one request for ctype "PRV,PRA", and the first "VID"
     * or "BNR" asset claims prbFilled, so a response yields a video or a banner but not both.
     * "AUD" assets always set praAudioUrl. For example, tokens typed BNR, VID, AUD give a banner
     * and audio, and the video is skipped.
     */
    private void getPrerollVa() {
        Log.d("Securenet Systems G6", "getPrerollVa() called");
        String jsonPath = config_adCampaignGetUrl + "?stationCallSign=" + config_myCallSign +
                "&playerAdvertisingMode=" + config_playerAdvertisingMode +
                "&ctype=" + "PRV,PRA" +
                "&adTypePos=1%7C1" +
                "&externalProvider=&geoCTCode=" + config_geoCtCode +
                "&geoDMACode=" + config_geoDmaCode +
                "&sGenre=" + config_sGenre +
                "&deviceType=" + deviceType +
                "&deviceOrientation=" + config_deviceOrientation +
                "&playSessionID=" + config_playSessionId;
        try {
            jsonPath += "&appVer=" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            jsonPath += "&appVer=0.0";
        }

        try {
            String jsonAsString = Utils.getJsonAsString(jsonPath);
            JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonAsString).getJSONObject("adCampaignAssets");
            String filledAssetCount = AdController.getAdCampaignJson(jsonAsString).getString("filledAssetCount");
            if (Integer.valueOf(filledAssetCount) > 0) {
                String filledAssetTypesObjectName = AdController.getAdCampaignJson(jsonAsString).getString("filledAssetTypes");
                String[] filledAssetTypesTokens = filledAssetTypesObjectName.split(",");

                if (filledAssetTypesTokens.length > 0) {

                    Log.d("Securenet Systems G6", "Found preroll audio.");

                    for (int j = 0; j < filledAssetTypesTokens.length; j++) {

                        JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[j]);

                        if (thisFilledAsset.getString("mediaType").equals("VID") && !prbFilled) {
                            prbFilled = true;
                            // get video URL
                            prvVideoUrl = thisFilledAsset.getString("mediaSRC");
                            // Alternate media port set?
                            if (!config_prvPortNumber.equals("80") && !config_prvPortNumber.equals("")) {
                                Log.d("Securenet Systems G6", "PRV using alternate port");
                                // Same port rewrite as getPrerollVideo: a non-empty port other
                                // than "80" replaces "/media" with ":" and the port.
                                prvVideoUrl = prvVideoUrl.replace("/media", ":" + config_prvPortNumber);
                            }
                        } else if (thisFilledAsset.getString("mediaType").equals("BNR") && !prbFilled) {
                            prbFilled = true;
                            // get banner image
                            praImageUrl = thisFilledAsset.getString("mediaSRC");
                            // get link URL
                            praLinkUrl = thisFilledAsset.getString("link");
                        } else if (thisFilledAsset.getString("mediaType").equals("AUD")) {
                            // get audio link
                            praAudioUrl = thisFilledAsset.getString("mediaSRC");
                        }
                    }

                }
            } else {
                // no prb filled
                Log.d("Securenet Systems G6", "No preroll audio.");
            }

        } catch (Exception e) {
            Log.d("Securenet Systems G6", "Preroll audio error...");
            e.printStackTrace();
        }
    }

    /**
     * Shows the video stage in the prb_image area's place, using the prvVideoUrl field as the
     * source. When the video completes or fails, it moves to preroll audio if praAudioUrl is set
     * and not already playing, and otherwise starts the player and finishes the splash.
     */
    private void playPrerollVideo(final String url) {
        prvVideoPlaying = true;
        ivPrbImage = (ImageView) findViewById(R.id.prb_image);
        // hide image view
        ivPrbImage.setVisibility(View.GONE);

        handlerPrerollVideo = new Handler();
        runnablePrerollVideo = new Runnable() {

            @Override
            public void run() {

                prvSurfaceView = (SurfaceView) findViewById(R.id.video_surface);

                prvSurfaceView.setVisibility(View.VISIBLE);


                prvSurfaceHolder = prvSurfaceView.getHolder();
                // The player is created only in surfaceCreated, because setDisplay needs a holder
                // whose surface exists. The surface appears after the view is made visible above.
                prvSurfaceHolder.addCallback(new Callback() {
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
                            prvMediaPlayer = new MediaPlayer();
                            prvMediaPlayer.setDisplay(prvSurfaceHolder);
                            prvMediaPlayer.setDataSource(prvVideoUrl);
                            prvMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // Adjust the size of the video
                                    // so it fits on the screen
                                    int videoWidth = prvMediaPlayer.getVideoWidth();
                                    int videoHeight = prvMediaPlayer.getVideoHeight();
                                    int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                                    ViewGroup.LayoutParams lp = prvSurfaceView.getLayoutParams();

                                    // The video width will fill the screen
                                    lp.width = screenWidth;
                                    // The surface is scaled to full screen width at the video's
                                    // aspect ratio. A 1280x720 video on a 1080-pixel screen gives
                                    // 720 / 1280 * 1080 = 607.5, truncated to 607.
                                    lp.height = (int) ((float) videoHeight / (float) videoWidth * (float) screenWidth);


                                    prvSurfaceView.setLayoutParams(lp);

                                    // The timer starts only once the video is prepared and
                                    // playing, so its count matches playback rather than loading
                                    // time.
                                    prvMediaPlayer.start();
                                    // start timer
                                    prerollTimer = (Chronometer) findViewById(R.id.preroll_timer);
                                    prerollTimer.setVisibility(View.VISIBLE);
                                    prerollTimer.setBase(SystemClock.elapsedRealtime());
                                    prerollTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                        @Override
                                        public void onChronometerTick(Chronometer cArg) {
                                            long t = SystemClock.elapsedRealtime() - cArg.getBase();
                                            // formatElapsedTime takes whole seconds. After 75000
                                            // ms the text reads "01:15".
                                            cArg.setText(DateUtils.formatElapsedTime(t / 1000));
                                        }
                                    });
                                    prerollTimer.start();
                                }
                            });


                            // Set before prepareAsync, since MediaPlayer takes the stream type
                            // only before preparation.
                            prvMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            prvMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    // a video that fails to load ends before its timer starts
                                    if (prerollTimer != null) prerollTimer.stop();
                                    // The player is released here, so it must not be touched again
                                    // after completion.
                                    prvMediaPlayer.release();
                                    Log.d("Securenet Systems G6", "Preroll video completed.");
                                    handlerPrerollVideo.removeCallbacks(runnablePrerollVideo);
                                    // move on, check for preroll audio file
                                    if (praAudioUrl.length() > 0 && !praAudioPlaying) {
                                        prvVideoPlaying = false;
                                        playPrerollAudio(praAudioUrl);
                                    } else {
                                        // just get on with it
                                        if (prefetchData != null && (prefetchData.getStatus() == AsyncTask.Status.RUNNING)) {
                                            prefetchData.cancel(true);
                                            prefetchData = null;
                                        }

                                        // finish() removes the splash, so Back from the player
                                        // does not return to it.
                                        startActivity(playerIntent);
                                        finish();
                                    }
                                }
                            });
                            // prepareAsync keeps the main thread free. onPrepared sizes and starts the video.
                            prvMediaPlayer.prepareAsync();

                        } catch (Exception e) {
                            Log.d("Securenet Systems G6", "Preroll video playback error...");
                            e.printStackTrace();
                            // Error path: it cleans up as completion does, then runs the same
                            // audio-or-player choice so a bad video never stalls the splash.
                            prvMediaPlayer.release();
                            handlerPrerollVideo.removeCallbacks(runnablePrerollVideo);
                            // stop the timer, if one was started
                            if (prerollTimer != null) {
                                prerollTimer.stop();
                            }
                            // move on, check for preroll audio file
                            if (praAudioUrl.length() > 0 && !praAudioPlaying) {
                                prvVideoPlaying = false;
                                playPrerollAudio(praAudioUrl);
                            } else {
                                // just get on with it
                                if (prefetchData != null && (prefetchData.getStatus() == AsyncTask.Status.RUNNING)) {
                                    prefetchData.cancel(true);
                                    prefetchData = null;
                                }

                                startActivity(playerIntent);
                                finish();
                            }
                        }
                    }

                    // No action is taken when the surface changes size or is destroyed. Sizing is
                    // done once in onPrepared.
                    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
                    }

                    public void surfaceDestroyed(SurfaceHolder surfaceholder) {

                    }
                });
            }
        };
        // The runnable runs directly on the calling main thread rather than being posted to its
        // handler.
        runnablePrerollVideo.run();

    }

    /**
     * Plays the audio stage. It requests music focus, shows the pra banner (or the station icon)
     * with its link, prepares the audio asynchronously and starts an elapsed-time display.
     * Completion, an error with no handler override, or a source that can't be set all lead to
     * moveOn, which releases the player, abandons focus, starts ActivityPlayer and finishes the
     * splash.
     */
    private void playPrerollAudio(final String url) {
        // set audio focus
        audioFocusRequest = audioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC, // for apps playing music
                AudioManager.AUDIOFOCUS_GAIN);

        praAudioPlaying = true;

        ivPrbImage = (ImageView) findViewById(R.id.prb_image);
        // Hides the video surface in case a video stage ran just before this one.
        prvSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
        // hide surface view
        prvSurfaceView.setVisibility(View.GONE);

        // set click listener for image
        if (praImageUrl.length() > 0) {
            ivPrbImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // open link in new intent
                    if (praLinkUrl.length() > 0) {
                        try {
                            // If no app can handle the link, a short toast is shown instead and
                            // playback continues.
                            Intent prbLinkIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(praLinkUrl));
                            startActivity(prbLinkIntent);

                        } catch (android.content.ActivityNotFoundException ex) {
                            ex.printStackTrace();
                            Toast.makeText(ActivitySplashScreen.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
                        }
                    }


                }
            });

            Log.d("Securenet Systems G6", "this");

            // skipMemoryCache makes Picasso load the image again rather than reuse a cached copy.
            // logoResize sizes it to the screen.
            Picasso.with(this).load(praImageUrl).skipMemoryCache().into(logoResize);

        } else {
            Picasso.with(this).load(config_iconUrl).skipMemoryCache().into(logoResize);
        }

        handlerPrerollAudio = new Handler();

        runnablePrerollAudio = new Runnable() {

            @Override
            public void run() {
                // A new player is made for each call, and moveOn releases it.
                praMediaPlayer = new MediaPlayer();
                // Without audio focus the player is never given a source, and the splash moves on
                // at once, as it does when the source can't be set.
                boolean willPlay = false;
                if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    try {
                        praMediaPlayer.setDataSource(url);
                        praMediaPlayer.setOnPreparedListener(ActivitySplashScreen.this);

                        praMediaPlayer.setOnBufferingUpdateListener(ActivitySplashScreen.this);

                        praMediaPlayer.setOnErrorListener(ActivitySplashScreen.this);

                        praMediaPlayer.setOnCompletionListener(ActivitySplashScreen.this);
                        // onPrepared on the activity starts playback once buffering allows, and
                        // checks focus again.
                        praMediaPlayer.prepareAsync();
                        willPlay = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                try {
                    // start timer
                    prerollTimer = (Chronometer) findViewById(R.id.preroll_timer);
                    prerollTimer.setVisibility(View.VISIBLE);
                    prerollTimer.setBase(SystemClock.elapsedRealtime());
                    prerollTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer cArg) {
                            long t = SystemClock.elapsedRealtime() - cArg.getBase();
                            cArg.setText(DateUtils.formatElapsedTime(t / 1000));
                        }
                    });
                    prerollTimer.start();
                    // Shared exit for this stage: it stops the timer, clears praAudioPlaying,
                    // releases the player, drops focus, then launches the player activity and
                    // finishes.
                    OnCompletionListener moveOn = new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            prerollTimer.stop();
                            praAudioPlaying = false;
                            praMediaPlayer.release();
                            audioManager.abandonAudioFocus(afChangeListener);
                            Log.d("Securenet Systems G6", "Preroll audio completed.");
                            handlerPrerollAudio.removeCallbacks(runnablePrerollAudio);
                            // just get on with it
                            if (prefetchData != null && (prefetchData.getStatus() == AsyncTask.Status.RUNNING)) {
                                prefetchData.cancel(true);
                                prefetchData = null;
                            }

                            startActivity(playerIntent);
                            finish();
                        }
                    };
                    // This replaces the activity as completion listener, so the end of the audio,
                    // or an error that onError leaves unhandled, reaches moveOn rather than
                    // stop().
                    praMediaPlayer.setOnCompletionListener(moveOn);
                    // Without a data source, moveOn runs at once, so refused focus or a bad URL
                    // sends the user straight to the player.
                    if (!willPlay) moveOn.onCompletion(praMediaPlayer);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        runnablePrerollAudio.run();
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process rather than only this activity. Any pending splash delay,
        // preroll playback or background fetch goes with it.
        System.exit(0);
    }

    /**
     * Shows the station list as a bottom-anchored, full-width dialog. Choosing a station restarts
     * this activity with that station's call sign and token, and the new instance then skips the
     * picker.
     */
    private void showMultiStationMenu() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_station_list, null);
        ListView lv = (ListView) dialogLayout.findViewById(R.id.listview_stations);

        ArrayList<String> config_arrayStationSlogans = new ArrayList<String>();

        for (int i = 0; i < config_arrayCallSigns.size(); i++) {
            // Index 2 is the slogan. doInBackground replaces an empty slogan with the call sign.
            config_arrayStationSlogans.add(config_arrayCallSigns.get(i).split("\\^")[2]);
        }

        // create an array adapter for text
        TextAdapterStationList adapter = new TextAdapterStationList(this, //  Context
                config_arrayStationSlogans
        );

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent newStationIntent = new Intent(ActivitySplashScreen.this, ActivitySplashScreen.class);
                // Index 0 is the call sign and index 1 is the auth token. Both are passed as
                // extras so doInBackground in the new instance uses them instead of the resource
                // defaults.
                String myCallSign = config_arrayCallSigns.get(position).split("\\^")[0];
                String myAuthToken = config_arrayCallSigns.get(position).split("\\^")[1];
                newStationIntent.putExtra("this_callsign", myCallSign);
                newStationIntent.putExtra("this_authtoken", myAuthToken);
                startActivity(newStationIntent);
                finish();
            }
        });
        // The translucent no-title theme keeps the splash visible around the list.
        final Dialog dialog = new Dialog(ActivitySplashScreen.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(dialogLayout);
        dialog.show();
        // The attributes are applied after show(), when the dialog window exists. The dialog sits
        // at the bottom, fills the width and wraps its height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog undimmed.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);

        Button btnCancel = (Button) dialogLayout.findViewById(R.id.button_cancel);
        Button btnSelectStation = (Button) dialogLayout.findViewById(R.id.button_select_station);

        // Only the select button is shown, so the dialog offers no cancel button.
        btnCancel.setVisibility(View.GONE);
        btnSelectStation.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the config and preroll assets on a pool thread in doInBackground. onPostExecute then
     * saves everything and runs the splash sequence on the main thread.
     */
    private class PrefetchData extends AsyncTask<Void, Void, Void> {

        /**
         * A cancelled task runs this empty method instead of onPostExecute, so nothing is saved
         * and the splash sequence never starts.
         */
        @Override
        protected void onCancelled() {
        }

        protected Void doInBackground(Void... voids) {

            // Both extras must be present to load a picked station. Otherwise the call sign and
            // token come from string resources and the picker may show.
            if (getIntent().getStringExtra("this_callsign") != null && getIntent().getStringExtra("this_authtoken") != null) {
                config_myCallSign = getIntent().getStringExtra("this_callsign");
                config_myAuthToken = getIntent().getStringExtra("this_authtoken");
                config_showMultiStationMenuIgnore = true;
            } else {
                config_myCallSign = getResources().getString(R.string.call_sign);
                config_myAuthToken = getResources().getString(R.string.auth_token);
                config_showMultiStationMenuIgnore = false;
            }

            // The control URL is the control_url resource with the call sign appended, followed by
            // the token, a build tag of "a_" plus the version name, and the app version.
            String controlUrl = getResources().getString(R.string.control_url) + config_myCallSign +
                    "&authToken=" + config_myAuthToken + "&codeBuild=a_" + versionName;
            try {
                controlUrl += "&appVer=" + ActivitySplashScreen.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
                controlUrl += "&appVer=0.0";
            }
            try {
                // Any failure from here to the end of the parse is caught below and marks the
                // config as not retrieved, so every tag read in this block can stop the whole
                // load.
                Document myDoc = Jsoup.connect(controlUrl).get();

                // Elements.text() of an empty match is an empty string, so a missing boolean tag
                // reads as false and a missing string tag as empty.
                config_enableStream = myDoc.getElementsByTag("enableStream").text().equals("true");
                config_enableRemark = myDoc.getElementsByTag("enableRemarks").text();
                config_playSessionId = myDoc.getElementsByTag("playSessionID").text();
                config_googleAnalyticsId = myDoc.getElementsByTag("appGoogleAnalyticsAndroidId").text();
                config_showMultiStationMenu = myDoc.getElementsByTag("dspStationSelectMenu").text().equals("true");
                // first() takes only the document's first stationSlogan, since station-list
                // entries carry their own. With no such tag, first() returns null and the config
                // load fails.
                config_stationSlogan = myDoc.getElementsByTag("stationSlogan").first().text();
                config_stationInfo = myDoc.getElementsByTag("stationInfo").text();
                config_stationEmail = myDoc.getElementsByTag("stationEmail").text();
                config_stationPhone = myDoc.getElementsByTag("stationPhone").text();
                config_facebookUrl = myDoc.getElementsByTag("socURLFacebook").text();
                config_twitterUrl = myDoc.getElementsByTag("socURLTwitter").text();
                config_youtubeUrl = myDoc.getElementsByTag("socURLYouTube").text();
                config_stationUrl = myDoc.getElementsByTag("stationUrl").text();
                config_logoUrl = myDoc.getElementsByTag("logoUrl").text();
                config_iconUrl = myDoc.getElementsByTag("iconUrl").text();
                config_streamUrl = myDoc.getElementsByTag("streamUrl").text();
                config_showAds = myDoc.getElementsByTag("showAds").text().equals("true");
                config_statusUrl = myDoc.getElementsByTag("statusUrl").text();
                // These Integer.valueOf reads throw on an empty or non-numeric value.
                // songChangeHfCheck, songChangeHfPadding, dcsTriggerDelay, bannerRotationFqcy,
                // prerollBannerDuration and geoDMACode must all hold numbers for the config to
                // load.
                config_songChange_hf_check = Integer.valueOf(myDoc.getElementsByTag("songChangeHfCheck").text());
                config_songChange_hf_padding = Integer.valueOf(myDoc.getElementsByTag("songChangeHfPadding").text());
                config_blackoutCheckUrl = myDoc.getElementsByTag("blackoutCheckUrl").text();
                config_dspMediaRate = myDoc.getElementsByTag("dspMediaRate").text();
                config_mediaRateUrl = myDoc.getElementsByTag("mediaRateURL").text();
                config_showAlbumArt = myDoc.getElementsByTag("dspAlbumArt").text();
                config_showSongInfo = myDoc.getElementsByTag("dspSongData").text();
                config_playlistUrl = myDoc.getElementsByTag("playlistUrl").text();
                config_streamStartMode = myDoc.getElementsByTag("streamStartMode").text();
                config_defaultAlbumArt = myDoc.getElementsByTag("dftAlbumArt").text();
                config_dcsTriggerDelay = Integer.valueOf(myDoc.getElementsByTag("dcsTriggerDelay").text());
                config_buySong = myDoc.getElementsByTag("dspBuySong").text().equals("true");
                config_sleepTimer = myDoc.getElementsByTag("dspSleepTimer").text().equals("true");
                config_localServerTsUtc = myDoc.getElementsByTag("localServerTSUTC").text();
                config_alarmClock = myDoc.getElementsByTag("dspAlarmClock").text().equals("true");
                config_bannerRotationFqcy = Integer.valueOf(myDoc.getElementsByTag("bannerRotationFqcy").text());
                config_prerollBannerDuration = Integer.valueOf(myDoc.getElementsByTag("prerollBannerDuration").text());
                config_playerAdvertisingMode = myDoc.getElementsByTag("playerAdvertisingMode").text();
                config_adCampaignGetUrl = myDoc.getElementsByTag("adCampaignGetUrl").text();
                config_geoCtCode = myDoc.getElementsByTag("geoCtCode").text();
                config_geoDmaCode = Integer.valueOf(myDoc.getElementsByTag("geoDMACode").text());
                config_sGenre = myDoc.getElementsByTag("sGenre").text();
                config_sLocaFillOnAdnFail = myDoc.getElementsByTag("sLocaFillOnAdnFail").text().equals("true");
                config_sTerrFillOnLocalFail = myDoc.getElementsByTag("sTerrFillOnLocalFail").text().equals("true");
                config_sBedFillOnAllFail = myDoc.getElementsByTag("sBedFillOnAllFail").text().equals("true");
                config_sBedFillFileName = myDoc.getElementsByTag("sBedFillFileName").text();
                config_rejoinPriority = myDoc.getElementsByTag("rejoinPriority").text();
                adReplacementStatus = myDoc.getElementsByTag("adReplacementStatus").text().equals("true");
                config_prvPortNumber = myDoc.getElementsByTag("prvPortNumber").text();
                config_impressionMarkUrl = myDoc.getElementsByTag("impressionMarkURL").text();
                // ondemand options
                Elements ondemandAttributes = myDoc.getElementsByTag("ondemand");
                // get(0) throws when the document has no ondemand element, so that element is
                // required. autostart, path and cover come from its attributes.
                config_odAutoStart = ondemandAttributes.get(0).attr("autostart").equals("true");
                config_ondemandFill = myDoc.getElementsByTag("onDemandFill").text().equals("true");
                config_odPath = ondemandAttributes.get(0).attr("path");
                config_odCover = ondemandAttributes.get(0).attr("cover");
                config_odStreamRoot = myDoc.getElementsByTag("streamRoot").text();
                config_odXmlFeed = myDoc.getElementsByTag("pOnDemandRssSrc").text();


                // A non-empty RSS feed address takes priority over the inline file tags for the
                // on-demand list.
                if (config_odXmlFeed.length() > 0) {
                    // build the on demand list from the RSS feed
                    try {
                        // The feed is a separate fetch with its own catch. If it fails, the list
                        // keeps whatever was appended so far and the config load still succeeds.
                        Document myXmlDoc = Jsoup.connect(config_odXmlFeed).get();

                        Elements filelistElements = myXmlDoc.getElementsByTag("item");

                        for (int i = 0; i < filelistElements.size(); i++) {
                            Element e = filelistElements.get(i);

                            Elements ondemandXmlAttributes = e.getElementsByTag("enclosure");

                            // The first enclosure's url is the playable link. Feed items carry no
                            // duration, so 0 is stored.
                            String thisUrl = ondemandXmlAttributes.get(0).attr("url");
                            String thisFiledspname = e.getElementsByTag("title").text();


                            config_odFileList += thisFiledspname
                                    + "^" + "^"
                                    + config_odCover
                                    + "^" + "^" + 0 + "^" + thisUrl
                                    + "^" + i
                            ;

                            // The "|" separator goes between entries only, so the last entry has
                            // none.
                            if (i < filelistElements.size() - 1) {
                                config_odFileList = config_odFileList + "|";
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Elements filelistElements = myDoc.getElementsByTag("file");
                    // ondemand file list

                    for (int i = 0; i < filelistElements.size(); i++) {
                        Element e = filelistElements.get(i);
                        // URLEncoder turns spaces into "+", which the replaceAll turns into "%20".
                        // For example, "My Show.mp3" becomes "My%20Show.mp3".
                        String thisFilename = URLEncoder.encode(e.getElementsByTag("fileName").text(), "utf-8").replaceAll("\\+", "%20");
                        String thisFiledspname = e.getElementsByTag("fileDspName").text();
                        String thisDuration = e.getElementsByTag("duration").text();
                        config_odFileList += thisFiledspname
                                + "^" + "^"
                                + config_odCover
                                + "^" + "^" + thisDuration + "^" + thisFilename
                                + "^" + i
                        ;

                        if (i < filelistElements.size() - 1) {
                            config_odFileList = config_odFileList + "|";
                        }
                    }
                }


                // station list
                Elements stationListElements = myDoc.getElementsByTag("stGstation");

                for (int i = 0; i < stationListElements.size(); i++) {
                    Element e = stationListElements.get(i);
                    String thisCallsign = e.getElementsByTag("callSign").text();
                    String thisAuthtoken = e.getElementsByTag("authToken").text();
                    String thisSlogan = "";
                    // An empty slogan falls back to the call sign, so the picker always has some
                    // text for each station.
                    if (e.getElementsByTag("stationSlogan").text().length() > 0) {
                        thisSlogan = e.getElementsByTag("stationSlogan").text();
                    } else {
                        thisSlogan = thisCallsign;
                    }

                    config_arrayCallSigns.add(thisCallsign + "^" + thisAuthtoken + "^" + thisSlogan);


                }

                // custom menu items
                config_customMenuItems = "";
                Elements customMenuElements = myDoc.getElementsByTag("menuItem");

                for (int i = 0; i < customMenuElements.size(); i++) {
                    Element e = customMenuElements.get(i);
                    String thisLabel = e.getElementsByTag("label").text();
                    String thisUrl = e.getElementsByTag("url").text();
                    String thisShouldPause = e.getElementsByTag("shouldPause").text();
                    // Each custom item becomes "custom^label^url^shouldPause^index", and items are
                    // joined by "|".
                    config_customMenuItems += "custom" + "^" + thisLabel + "^" + thisUrl + "^" + thisShouldPause
                            + "^" + i;

                    if (i < customMenuElements.size() - 1) {
                        config_customMenuItems = config_customMenuItems + "|";
                    }
                }


                // 1, 2, 3 options etc
                if (config_enableStream) {
                    if (config_streamUrl.length() > 0) {
                        if (config_streamStartMode.equals("live")) {
                            menuItems += "live stream" + "|" + 1 + ",";
                        }

                    }
                    if (config_odFileList.length() > 0 || config_odXmlFeed.length() > 0) {
                        menuItems += "on demand" + "|" + 2 + ",";
                    }
                }
                if (config_sleepTimer) {
                    menuItems += "sleep timer" + "|" + 3 + ",";
                }
                if (config_alarmClock) {
                    menuItems += "alarm clock" + "|" + 4 + ",";
                }
                // "swap stations" appears only when the document lists at least two stations.
                if (config_arrayCallSigns.size() > 1) {
                    menuItems += "swap stations" + "|" + 5 + ",";
                }
                if (config_customMenuItems.length() > 0) {
                    //add custom menu items
                    String[] customMenuTokens = config_customMenuItems.split("\\|");
                    for (int i = 0; i < customMenuTokens.length; i++) {
                        // Custom ids count down from 105. With two items, menuItems gains
                        // "custom^News^...^0|105," and "custom^Shop^...^1|104,".
                        menuItems += customMenuTokens[i] + "|" + (105 - i) + ",";
                    }
                }
                // "exit" is always last and has no trailing comma. For example, "live
                // stream|1,sleep timer|3,exit|106".
                menuItems += "exit" + "|" + 106;

                // try getting preroll banner
                if (getPrerollBanner()) {
                    // check playerMode
                    if (config_playerAdvertisingMode.equals("SEQ")) {
                        getPrerollVa();

                    } else {
                        if (!getPrerollVideo()) {
                            // no preroll, try audio
                            getPrerollAudio();
                        }
                    }


                }

                // Reached only when every read above succeeded, including the ad queries, which
                // catch their own errors.
                didRetrieveConfig = true;


            } catch (Exception e) {
                didRetrieveConfig = false;
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The station icon goes through logoResize whether or not the config loaded.
            Picasso.with(ActivitySplashScreen.this).load(config_iconUrl).into(logoResize);

            if (didRetrieveConfig) {

                playerIntent = new Intent(ActivitySplashScreen.this, ActivityPlayer.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing ActivityPlayer
                // instead of stacking a second one.
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // save to shared prefs
                sharedPrefs = getSharedPreferences("stationConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

                sharedPrefsEditor.putString("config_myCallSign", config_myCallSign);
                sharedPrefsEditor.putString("config_myAuthToken", config_myAuthToken);
                sharedPrefsEditor.putBoolean("config_enableStream", config_enableStream);
                sharedPrefsEditor.putString("config_enableRemark", config_enableRemark);
                sharedPrefsEditor.putString("config_playSessionId", config_playSessionId);
                sharedPrefsEditor.putString("config_googleAnalyticsId", config_googleAnalyticsId);
                sharedPrefsEditor.putString("config_stationSlogan", config_stationSlogan);
                sharedPrefsEditor.putString("config_stationInfo", config_stationInfo);
                sharedPrefsEditor.putString("config_stationEmail", config_stationEmail);
                sharedPrefsEditor.putString("config_stationPhone", config_stationPhone);
                sharedPrefsEditor.putString("config_facebookUrl", config_facebookUrl);
                sharedPrefsEditor.putString("config_twitterUrl", config_twitterUrl);
                sharedPrefsEditor.putString("config_youtubeUrl", config_youtubeUrl);
                sharedPrefsEditor.putString("config_stationUrl", config_stationUrl);
                sharedPrefsEditor.putString("config_logoUrl", config_logoUrl);
                sharedPrefsEditor.putString("config_iconUrl", config_iconUrl);
                sharedPrefsEditor.putString("config_streamUrl", config_streamUrl);
                sharedPrefsEditor.putString("config_streamStartMode", config_streamStartMode);
                sharedPrefsEditor.putString("config_defaultAlbumArt", config_defaultAlbumArt);
                sharedPrefsEditor.putInt("config_dcsTriggerDelay", config_dcsTriggerDelay);
                sharedPrefsEditor.putString("config_statusUrl", config_statusUrl);
                sharedPrefsEditor.putInt("config_songChange_hf_check", config_songChange_hf_check);
                sharedPrefsEditor.putInt("config_songChange_hf_padding", config_songChange_hf_padding);
                sharedPrefsEditor.putString("config_playlistUrl", config_playlistUrl);
                sharedPrefsEditor.putBoolean("config_buySong", config_buySong);
                sharedPrefsEditor.putString("config_blackoutCheckUrl", config_blackoutCheckUrl);
                sharedPrefsEditor.putString("config_dspMediaRate", config_dspMediaRate);
                sharedPrefsEditor.putString("config_mediaRateUrl", config_mediaRateUrl);
                sharedPrefsEditor.putString("config_showAlbumArt", config_showAlbumArt);
                sharedPrefsEditor.putString("config_showSongInfo", config_showSongInfo);

                // time stamp
                try {
                    // The server timestamp is read as "dd MMM yyyy HH:mm:ss" in UTC with English
                    // month names. Non-lenient parsing rejects out-of-range values.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
                    formatter.setLenient(false);
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date curDate = new Date();
                    Date serverDate = formatter.parse(config_localServerTsUtc);

                    long curMillis = curDate.getTime();
                    long serverMillis = serverDate.getTime();

                    // If the device clock reads 3000 ms past the server's timestamp, the offset is
                    // 3000. A negative value means the device is behind.
                    config_timeOffset = curMillis - serverMillis;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing or malformed server timestamp gives a zero offset rather than
                    // failing the load.
                    config_timeOffset = 0;
                }

                sharedPrefsEditor.putLong("config_timeOffset", config_timeOffset);
                sharedPrefsEditor.putBoolean("config_showAds", config_showAds);
                sharedPrefsEditor.putInt("config_bannerRotationFqcy", config_bannerRotationFqcy);
                sharedPrefsEditor.putInt("config_prerollBannerDuration", config_prerollBannerDuration);
                sharedPrefsEditor.putString("config_playerAdvertisingMode", config_playerAdvertisingMode);
                sharedPrefsEditor.putString("config_adCampaignGetUrl", config_adCampaignGetUrl);
                sharedPrefsEditor.putString("config_geoCtCode", config_geoCtCode);
                sharedPrefsEditor.putInt("config_geoDmaCode", config_geoDmaCode);
                sharedPrefsEditor.putString("config_sGenre", config_sGenre);
                sharedPrefsEditor.putBoolean("config_sLocaFillOnAdnFail", config_sLocaFillOnAdnFail);
                sharedPrefsEditor.putBoolean("config_sTerrFillOnLocalFail", config_sTerrFillOnLocalFail);
                sharedPrefsEditor.putBoolean("config_sBedFillOnAllFail", config_sBedFillOnAllFail);
                sharedPrefsEditor.putString("config_sBedFillFileName", config_sBedFillFileName);
                sharedPrefsEditor.putString("config_rejoinPriority", config_rejoinPriority);
                sharedPrefsEditor.putBoolean("adReplacementStatus", adReplacementStatus);
                // prv port #
                sharedPrefsEditor.putString("config_prvPortNumber", config_prvPortNumber);
                // impression mark URL
                sharedPrefsEditor.putString("config_impressionMarkUrl", config_impressionMarkUrl);
                sharedPrefsEditor.putString("config_odFileList", config_odFileList);
                sharedPrefsEditor.putBoolean("config_odAutoStart", config_odAutoStart);
                sharedPrefsEditor.putBoolean("config_ondemandFill", config_ondemandFill);
                sharedPrefsEditor.putString("config_odPath", config_odPath);
                sharedPrefsEditor.putString("config_odCover", config_odCover);
                sharedPrefsEditor.putString("config_odStreamRoot", config_odStreamRoot);
                sharedPrefsEditor.putString("config_odXmlFeed", config_odXmlFeed);

                // A Set keeps neither order nor duplicates, so two identical station entries are
                // stored once and the list order is lost.
                Set<String> setCallSigns = new HashSet<String>();
                // Make a copy
                setCallSigns.addAll(config_arrayCallSigns);
                sharedPrefsEditor.putStringSet("config_arrayCallSigns", setCallSigns);
                sharedPrefsEditor.putString("config_customMenuItems", config_customMenuItems);
                sharedPrefsEditor.putString("config_menuItems", menuItems);

                // A null selection leaves any value saved by an earlier launch in place.
                if (selectedOdFile != null) {
                    sharedPrefsEditor.putString("selectedOdFile", selectedOdFile);
                }

                // commit() writes synchronously, so the values are on disk before ActivityPlayer
                // starts.
                sharedPrefsEditor.commit();

                // check whether to show multi station menu

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The picker shows only when stations exist, the config asks for the menu,
                        // and this launch did not come from the picker.
                        if (config_arrayCallSigns.size() > 0 && config_showMultiStationMenu && !config_showMultiStationMenuIgnore) {
                            Log.d("Securenet Systems G6", "Showing multistation menu.");
                            showMultiStationMenu();
                        } else {

                            // check for preroll banner
                            if (prbImageUrl.length() > 0 || prvVideoUrl.length() > 0 || praAudioUrl.length() > 0) {
                                // load PRB layout
                                setContentView(R.layout.activity_preroll_banner);
                            }
                            // The preroll layout replaces the splash when any of the three stages
                            // has an asset. The banner stage then runs first, and the video or
                            // audio stage only when there is no banner.
                            if (prbImageUrl.length() > 0) {

                                // The timer counts elapsed seconds from now, in the same "MM:SS"
                                // form as the other stages.
                                prerollTimer = (Chronometer) findViewById(R.id.preroll_timer);
                                prerollTimer.setVisibility(View.VISIBLE);
                                prerollTimer.setBase(SystemClock.elapsedRealtime());
                                prerollTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                    @Override
                                    public void onChronometerTick(Chronometer cArg) {
                                        long t = SystemClock.elapsedRealtime() - cArg.getBase();
                                        cArg.setText(DateUtils.formatElapsedTime(t / 1000));
                                    }
                                });
                                prerollTimer.start();


                                // Tapping the banner stops the timer and opens its link, but the
                                // banner timeout stays queued and still advances the chain when it
                                // fires.
                                ivPrbImage = (ImageView) findViewById(R.id.prb_image);
                                // set click listener
                                ivPrbImage.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        prerollTimer.stop();
                                        // open link in new intent
                                        if (prbLinkUrl.length() > 0) {
                                            try {
                                                Intent prbLinkIntent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(prbLinkUrl));
                                                startActivity(prbLinkIntent);

                                            } catch (android.content.ActivityNotFoundException ex) {
                                                ex.printStackTrace();
                                                Toast.makeText(ActivitySplashScreen.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    }
                                });


                                // logoResize puts the image into imgLogo if the current layout has
                                // one, and otherwise into prb_image.
                                Picasso.with(ActivitySplashScreen.this).load(prbImageUrl).into(logoResize);
                                // now setup close button
                                Button btnPrbClose = (Button) findViewById(R.id.btnClose);

                                btnPrbClose.setVisibility(View.VISIBLE);

                                btnPrbClose.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Closing the banner cancels its timeout first, so only
                                        // the close button moves to the next stage. It then plays
                                        // video, else audio, else the player.
                                        prerollTimer.stop();
                                        ivPrbImage.setVisibility(View.GONE);

                                        // remove the banner timeout
                                        handlerPrerollBanner.removeCallbacks(runnablePrerollBanner);
                                        // check for preroll video
                                        if (prvVideoUrl.length() > 0 && !prvVideoPlaying) {
                                            playPrerollVideo(prvVideoUrl);
                                        } else if (praAudioUrl.length() > 0 && !praAudioPlaying) {
                                            playPrerollAudio(praAudioUrl);
                                        } else {
                                            // just get on with it

                                            if (prefetchData != null && (prefetchData.getStatus() == AsyncTask.Status.RUNNING)) {
                                                prefetchData.cancel(true);
                                                prefetchData = null;
                                            }

                                            startActivity(playerIntent);
                                            finish();
                                        }
                                    }
                                });

                                // executed only one time
                                runnablePrerollBanner = new Runnable() {

                                    // The timeout does the same as the close button. Because the
                                    // close button removes this runnable, the stage advances once.
                                    @Override
                                    public void run() {

                                        prerollTimer.stop();
                                        ivPrbImage.setVisibility(View.GONE);

                                        // check for preroll video
                                        if (prvVideoUrl.length() > 0 && !prvVideoPlaying) {
                                            playPrerollVideo(prvVideoUrl);
                                        } else if (praAudioUrl.length() > 0 && !praAudioPlaying) {
                                            playPrerollAudio(praAudioUrl);
                                        } else {
                                            // just get on with it

                                            if (prefetchData != null && (prefetchData.getStatus() == AsyncTask.Status.RUNNING)) {
                                                prefetchData.cancel(true);
                                                prefetchData = null;
                                            }

                                            startActivity(playerIntent);
                                            finish();
                                        }


                                    }
                                };
                                handlerPrerollBanner = new Handler();
                                // config_prerollBannerDuration is in seconds. For example, 8 posts
                                // the timeout 8000 ms from now.
                                handlerPrerollBanner.postDelayed(runnablePrerollBanner, config_prerollBannerDuration * 1000);
                            } else if (prvVideoUrl.length() > 0) {
                                // With no banner, the chain starts at video, then audio, then goes
                                // straight to the player.
                                playPrerollVideo(prvVideoUrl);
                            } else if (praAudioUrl.length() > 0) {
                                playPrerollAudio(praAudioUrl);
                            } else {
                                // just get on with it
                                if (prefetchData != null && (prefetchData.getStatus() == AsyncTask.Status.RUNNING)) {
                                    prefetchData.cancel(true);
                                    prefetchData = null;
                                }

                                startActivity(playerIntent);
                                finish();
                            }
                        }
                    }
                }, SPLASH_TIME_OUT);


            } else {
                // A failed config load stops here: no player intent is built and the splash stays
                // with the alert.
                Utils.showAlert(ActivitySplashScreen.this, getResources().getString(R.string.text_cant_connect_2), true);
            }

        }
    }

    /**
     * Kept in a final field because Picasso holds a Target only weakly. A local Target could be
     * collected before the image arrives.
     */
    private final Target logoResize = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ImageView theLogo = (ImageView) findViewById(R.id.imgLogo);
            // The preroll layout may replace the splash layout, so prb_image is used when imgLogo
            // is not found.
            if (theLogo == null) {
                theLogo = (ImageView) findViewById(R.id.prb_image);
            }


            float originalWidth = bitmap.getWidth();
            float originalHeight = bitmap.getHeight();

            //Use the screen size as max bound
            double newWidth = displayWidth * 0.73125;

            // Height keeps the bitmap's aspect ratio. A 400x200 bitmap on a 1080-pixel screen gets
            // width 789.75, rounded to 790, and height 394.875, rounded to 395.
            double newHeight = originalHeight / originalWidth * newWidth;

            theLogo.getLayoutParams().width = (int) Math.round(newWidth);
            theLogo.getLayoutParams().height = (int) Math.round(newHeight);

            Log.d("Securenet Systems G6", "newWidth = " + newWidth);
            Log.d("Securenet Systems G6", "newHeight = " + newHeight);

            theLogo.setImageBitmap(bitmap);
        }

        // A failed load leaves the image view as it was.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    // used to listen audio focus changes
    private final OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener() {
        // Focus changes are ignored, so preroll audio keeps playing even if focus is lost.
        public void onAudioFocusChange(int focusChange) {

        }
    };

    /**
     * Called when MediaPlayer is ready
     */
    public void onPrepared(MediaPlayer player) {
        // Playback starts only if focus was granted when playPrerollAudio asked for it.
        if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
        }
    }

    /**
     * Stops playing the audio source.
     */
    private void stop() {

        // Stops only a player that is currently playing. The preroll audio path replaces this
        // activity as completion listener with moveOn, so it does not call this.
        if (praMediaPlayer.isPlaying()) praMediaPlayer.stop();
    }

    /**
     * Indicates the player has finished playing
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Calls stop() on praMediaPlayer, whichever player reports completion.
        stop();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
    }

    /**
     * Notifies when an error occurred
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only logs the error and does not inspect what or extra.
        Log.d("Securenet Systems G6", "MediaPlayer onError");
        // Returning false lets MediaPlayer call the completion listener, which moves on to the
        // player.
        return false;
    }

}
