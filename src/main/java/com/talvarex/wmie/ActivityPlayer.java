/*
 * Drives the station's main player screen. It loads station settings from shared preferences,
 * builds the live or on-demand UI, and starts and stops playback by sending intents to
 * PlayerService, while a SongTimerTask ticks the progress bar once a second. For live audio,
 * UpdateSongInfoTask polls the status URL. A program change updates the title, cover, notification
 * and lock-screen metadata through the updateAllMeta Picasso target, and an ad segment can start a
 * GetAdReplacementTask that plays audio on its own MediaPlayer. Broadcast receivers bring back
 * service errors, blackout results, banner choices and media-button actions, and most of their
 * handlers end in streamPlay or streamStop. Nearly all state lives in fields shared by these
 * callbacks, so the order of calls decides which stream, position and UI are current.
 */
package com.talvarex.wmie;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ActivityPlayer extends Activity implements SlideMenuInterface.OnSlideMenuItemClickListener{
	// Configuration fields
	private DisplayMetrics display;
	/**
	 * Screen density from DisplayMetrics; at 2.0 or more the cover takes a larger share of the
	 * screen width.
	 */
	private float density = 0.0f;
	/**
	 * Short side of the screen in pixels: the width in portrait, the height in landscape. It is
	 * static and is also part of the banner transformation's cache key.
	 */
	private static int displayWidth = 0;

    private Tracker mTracker;
		
	// User settings are stored in these
	private String config_enableRemark;
	/**
	 * Orientation code sent with ad requests: "p" for portrait, "l" for landscape. onCreate sets
	 * it from the layout it chose.
	 */
	public static String config_deviceOrientation = "p";
	private String config_showSongInfo;
	public static String config_myCallSign;
	private String config_playlistUrl;
	private String config_streamUrl;
	/**
	 * Now-playing values shared by the live status poll, on-demand playback and the metadata
	 * target. songTitle starts as null, and updateAllMeta checks for null before using these
	 * values.
	 */
	public static String songTitle = null;
	public static String songArtist;
	private static String songAlbum;
	public static String songCover;
	/**
	 * Program start timestamp text from the status feed, sent back with a vote.
	 */
	private static String songProgramStartTs;
	private String config_statusUrl;
	private String config_defaultAlbumArt;
	private String config_blackoutCheckUrl;
	private ArrayList<String> config_arrayCallSigns;
	public static boolean config_showAds;
	private boolean config_enableStream;
	private String config_stationInfo;
	private String config_stationEmail;
	private String config_stationPhone;
	private String config_facebookUrl;
	private String config_twitterUrl;
	private String config_youtubeUrl;
	private String config_stationUrl;
	private String config_logoUrl;
	private String config_menuItems;
	private String config_customMenuItems;
	private String config_stationSlogan;
	/**
	 * Seconds to wait between status polls while an ad segment is running; the default is 2.
	 */
	private int config_songChange_hf_check;
	/**
	 * Seconds before the end of a live song at which the timer starts asking for fresh song info;
	 * the default is 10.
	 */
	private int config_songChange_hf_padding;
	/**
	 * Start mode from settings: "ondemand" or "live". Any other value shows the live UI without
	 * starting playback.
	 */
	private String config_streamStartMode;
	private String config_dspMediaRate;
	private String config_mediaRateUrl;
	private String config_showAlbumArt;
	private String config_playSessionId;
	private String config_googleAnalyticsId;
	public static String config_adCampaignGetUrl;
	public static int config_bannerRotationFqcy;
	public static String config_playerAdvertisingMode = "";
	/**
	 * Milliseconds subtracted from the device clock before it is compared with the program start
	 * time, so the computed play position lines up with the feed.
	 */
	private long config_timeOffset;
	private boolean config_buySong;
	/**
	 * When this is "PGM", a program change in the status feed stops any ara audio and rejoins the
	 * live stream.
	 */
	private String config_rejoinPriority;
	/**
	 * Whether the first on-demand file plays at start when the start mode is on-demand.
	 */
	private boolean config_odAutoStart = true;
	/**
	 * When true and the file list is not empty, a PlayerService error switches to on-demand file 0
	 * instead of showing the error.
	 */
	private boolean config_ondemandFill;
	private String config_odStreamRoot;
	private String config_odXmlFeed;
	private String config_odPath;
	private String config_odCover;
	private String config_odFileList;
	public static String config_geoCtCode;
	public static int config_geoDmaCode;
	public static String config_sGenre;
	private String config_impressionMarkUrl;

	private String[] menuTokens;
	/**
	 * Text returned by the blackout check for when the stream may resume; it is shown in the
	 * blackout alert.
	 */
	private String blackoutResumeTime = "";
	/**
	 * Latest blackout result. While it is true, streamPlay refuses to start the live stream.
	 */
	private boolean blackoutActive = false;
	/**
	 * Set when the user, a media button or a service error stopped playback. Automatic restarts
	 * check it and stay stopped while it is set.
	 */
	public static boolean intentionalStop = false;
	/**
	 * Set once a live stream has been stopped because of a blackout, so the end of the blackout
	 * may restart it.
	 */
	private boolean blackedOut = false;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private ComponentName mMediaButtonReceiverComponent;
	private RemoteControlClientCompat mRemoteControlClientCompat = null;
	private Configuration theConfig;
	/**
	 * Title of the current item, taken from the status feed or from the on-demand record.
	 */
	private String curTitle = "";
	private Picasso mPicasso;
	private SlideMenu menu;
	public static final String TAG = "Station Player G6";
	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on the sleep timer and
	 * file selection results.
	 */
	private static final int REQUEST_CODE_SHOW_STATION_INFO = 1;
	private static final int REQUEST_CODE_SHOW_SLEEP_TIMER = 2;
	private static final int REQUEST_CODE_SHOW_ALARM_CLOCK = 3;
	private static final int REQUEST_CODE_SELECT_ONDEMAND_FILE = 4;

	/**
	 * Live position and length in seconds, kept as strings from the status feed. On-demand
	 * playback sets the position to "0" and takes the length from the file record.
	 */
	private String songPos = "0";
	private String songDuration = "0";
	/**
	 * Cover edge in pixels. For example, 1080 px at density 3.0 gives 1080 × 0.73125 = 789.75,
	 * which is rounded to 790 wherever it is used.
	 */
	private double coverSize;
	private SharedPreferences sharedPrefs;

	/**
	 * Latest banner data from BannerService. The image click handler reads bnrLinkUrl and
	 * bnrAdCampaignId at tap time, so a newer broadcast changes what an older listener opens.
	 */
	private String bnrImageUrl = "";
	private String bnrLinkUrl = "";
	private String bnrCodeHtml = "";
	private String bnrAdCampaignId = "";
	private EngagementLogTask engagementLog;

	/**
	 * Device class for ad requests: "t" for large or bigger screen layouts, "p" otherwise.
	 */
	public static String deviceType;
	/**
	 * Content type added to ad campaign requests: "BNR" for banners, "ARA" for the ara audio
	 * lookup.
	 */
	private String cType;
	/**
	 * True while araMediaPlayer plays instead of the live stream. While it is set, streamPlay
	 * leaves the service alone, and streamStop stops araMediaPlayer.
	 */
	private boolean isPlayingAra = false;
	/**
	 * Set by a banner broadcast to force the ad network banner once; initializeBanners clears it
	 * after use.
	 */
	private boolean seqResetToAdn = false;
	private String araAudioUrl;
	private MediaPlayer araMediaPlayer;
	/**
	 * From settings. When false, an ad segment in the status feed only restarts a stopped stream.
	 */
	private boolean adReplacementStatus = false;
	private String requestUrl;

	private UpdateSongInfoTask updateSongInfo;
	private SongTimerTask songTimer;
	private SongRateTask songRate;
	private GetPlaylistTask getPlaylist;
	private GetAdReplacementTask getAdReplacement;
	/**
	 * Source handed to PlayerService: the live stream URL, or the on-demand file URL built in
	 * playThisFile.
	 */
	private String thisStreamUrl;
	/**
	 * Either "live" or "ondemand"; it decides the timer's end behaviour, seeking and which media
	 * keys act.
	 */
	private String thisStreamType;
	/**
	 * Resume position passed as streamPos. For on-demand it is in milliseconds and comes from the
	 * seek bar in streamStop or from the seek listener.
	 */
	private int thisSongPos = 0;
	/**
	 * Cleared on each new live song. While it is set, the vote buttons only show a toast.
	 */
	public static boolean voteWasCast;
	public static boolean currentRemoteBroadcastStatus = false;
	public static boolean newRemoteBroadcastStatus = false;
	/**
	 * True between onPause and onResume; only then does a metadata update re-post the
	 * notification.
	 */
	private boolean isRunningBackground = false;

	// For banner and song info
	private AudioManager audioManager;
	private Intent audioIntent;
	private ImageView theCover;
	private WebView customScriptBanner;
	private ImageView customBanner;
	private AdView mAdView;
	private Intent bannerRequestIntent;
	private Intent blackoutCheckIntent;

	// For the On-demand UI
	private HAdapter odListViewAdapter;
	private TextView streamType;
	private TextView theTitle;
	private TextView theArtist;
	private ImageButton btnSongAction;
	private HorizontalListView ondemandCover;
	private ImageButton btnRepeat;
	private ImageButton btnShuffle;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageButton btnVoteUp;
	private ImageButton btnVoteDown;
	private ImageView btnTransport;
	private ImageButton playlistDisplay;
	/**
	 * Set by a prev, next or cover click. HAdapter then scrolls once to the playing cover and
	 * clears it, and showUi skips its auto-start of file 0 while it is set.
	 */
	private boolean somethingClicked = false;
	/**
	 * Index of the current on-demand file; the timer's repeat and shuffle logic moves on from it.
	 */
	private int currentOdFile;
	/**
	 * Either "on" or "off"; it is checked before repeatMode when a file ends.
	 */
	private String shuffleMode = "off";
	/**
	 * One of "off", "one" or "all"; the repeat button cycles through them in that order.
	 */
	private String repeatMode = "off";
	/**
	 * On-demand file records split from config_odFileList; HAdapter shows one cover per entry.
	 */
	private String[] dataObjects;
	/**
	 * Saved selection string whose seventh ^ field is a file index. When it is not empty, onCreate
	 * plays that file.
	 */
	private String selectedOdFile = "";
	/**
	 * Index of the file that is playing, or -1 for live; HAdapter shows the on-air image at that
	 * position.
	 */
	public static int odFilePlaying = -1;
	/**
	 * Neighbours of the current file, with wrap-around. playThisFile sets them for the prev/next
	 * buttons and media keys.
	 */
	private int odFilePrev = 0;
	private int odFileNext = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getApplication();
		// The screen view hit is sent once each time the activity is created.
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Android App Main Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		theConfig = getResources().getConfiguration();

		// Settings must be loaded first, because the rest of onCreate reads many of the config
		// fields.
		doGetPrefs();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	
		mPicasso = new Picasso.Builder(this).build();
		
		// Pick the layout for the current orientation
		if (getResources().getBoolean(R.bool.portrait_only)){
			// Devices flagged portrait-only are locked to the portrait layout whatever their
			// current orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.activity_player);
			config_deviceOrientation = "p";
		} else {
			// Otherwise the layout follows the orientation at creation. If it is neither portrait
			// nor landscape, no layout is set and config_deviceOrientation keeps its last value.
			if (theConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_player);
				config_deviceOrientation = "p";
			} else if (theConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setContentView(R.layout.activity_player_land);
				config_deviceOrientation = "l";
			}
		}

		// A missing action bar makes getActionBar return null, and the resulting
		// NullPointerException is caught so the screen still builds.
		try {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.action_bar);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// PlayerService results are listened for before any playback is started below.
		registerReceiver(playerserviceReceiver, new IntentFilter("com.talvarex.wmie.PlayerService.PLAYERSERVICE_RESULT"));

		// Large and extra-large screen layouts count as "t" for ad targeting.
		deviceType = ( (getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE) ? "t" : "p";

		// Get screen dimensions and density
		display = getResources().getDisplayMetrics();
		density = display.density;

		// Set cover size based on device dimensions
		if (config_deviceOrientation.equals("p")) {
			displayWidth = display.widthPixels;
		} else if (config_deviceOrientation.equals("l")) {
			displayWidth = display.heightPixels;
		}

		// Larger cover share on high-density screens
		if (density >= 2.0f) {
			// Example: a 720 px wide portrait screen at density 2.0 gives 526.5; at density 1.5 it
			// would give 720 × 0.60 = 432.
			coverSize = displayWidth * 0.73125;
		} else {
			coverSize = displayWidth * 0.60;
		}

		// Receive media button presses
		mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(
				audioManager, mMediaButtonReceiverComponent);

		// Build the PendingIntent for the remote control client
		if (mRemoteControlClientCompat == null) {
			// The client is built only once per instance. Its media-button PendingIntent targets
			// the same receiver component, and blank metadata is written so the lock screen starts
			// empty.
			Intent remoteControlClientIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			remoteControlClientIntent.setComponent(mMediaButtonReceiverComponent);
			mRemoteControlClientCompat = new RemoteControlClientCompat(
					PendingIntent.getBroadcast(this, /*requestCode*/ 0, remoteControlClientIntent, /*flags*/ 0)
					);
			RemoteControlHelper.registerRemoteControlClient(audioManager,
					mRemoteControlClientCompat);

			mRemoteControlClientCompat.editMetadata(true)
			.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
			.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
			.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "")
			.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
			.apply();
		}

		// Receiver for remote control commands
		registerReceiver(mediabuttonReceiver, new IntentFilter("com.talvarex.wmie.mediapressevent"));

		// Notification builder
		Intent notificationIntent = new Intent(this, ActivityPlayer.class);
		// Tapping the notification brings this activity back. The builder is posted in onPause and
		// refreshed from updateAllMeta.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.ic_launcher)
		.setTicker(getString(getApplicationInfo().labelRes))
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle(getString(getApplicationInfo().labelRes));

		// A forceExit extra ends the app at once through exitApp, which also ends the process.
		if (getIntent().getBooleanExtra("forceExit", false)) {
			exitApp();
		}

		// Blackout receiver & service
		blackoutCheckIntent = new Intent(this, BlackoutCheckService.class);
		// The blackout check service runs while the activity lives; its results arrive through
		// blackoutCheckReceiver.
		startService(blackoutCheckIntent);
		registerReceiver(blackoutCheckReceiver, new IntentFilter("com.talvarex.wmie.BlackoutCheckService.BLACKOUTCHECK_RESULT"));

		// Determine mode(s)
		if (!selectedOdFile.equals("")) {
			// Play selected file
			thisStreamType = "ondemand";
			// A saved selection takes priority over the start mode. Its seventh ^ field is the
			// file index, so a value of "3" there plays file 3.
			playThisFile(Integer.valueOf(selectedOdFile.split("\\^")[6]));
		} else if (config_streamStartMode.equals("ondemand")) {
			// Play first file @ 0
			thisStreamType = "ondemand";
			if (config_odAutoStart) {
				playThisFile(0);
			}
		} else if (config_streamStartMode.equals("live")) {
			thisStreamType = "live";
			thisStreamUrl = config_streamUrl;
			// A live start goes through doSongInfoUpdate. With song info enabled, playback begins
			// when the first status poll ends; otherwise streamPlay is called directly.
			doSongInfoUpdate();
		}  else {
			thisStreamType = "live";
		}
		
		// showUi looks up the views and attaches handlers. It runs after the mode is decided, so
		// it shows the matching controls.
		showUi(thisStreamType);

		// Create slide menu
		menu = new SlideMenu(this, R.menu.slide, this, 200);
		menu.setFont(Typeface.SANS_SERIF);

		// Add menu items
		Scanner scnr = new Scanner(config_menuItems);
		// config_menuItems is a comma list of name|id entries, for example "Live
		// Stream|1,custom^News|6".
		scnr.useDelimiter(",");
		while (scnr.hasNext()) {
        	SlideMenu.SlideMenuItem item = new SlideMenu.SlideMenuItem();
        	menuTokens = scnr.next().split("\\|");		// Parse menu items
        	// The id after | selects the action in onSlideMenuItemClick.
        	item.id = Integer.valueOf(menuTokens[1]);	// Item ID
        	String iconName;				// Icon
        	// Custom entries carry their label after ^ and share one icon. "custom^News" gives
        	// icon_custom and the label NEWS, while "Live Stream" gives icon_live_stream and LIVE
        	// STREAM.
        	if (menuTokens[0].split("\\^")[0].equals("custom")) {
        		iconName = "custom";
        	} else {
        		iconName = menuTokens[0].toLowerCase(Locale.US).replace(" ", "_");	
        	}
        	// getIdentifier returns 0 when no drawable has that name, so each menu name needs a
        	// matching icon_ drawable.
        	int iconRes = getResources().getIdentifier("icon_" + iconName, "drawable", getPackageName());
        	item.icon = getResources().getDrawable(iconRes);
        	if (menuTokens[0].split("\\^")[0].equals("custom")) {
        		item.label = menuTokens[0].split("\\^")[1].toUpperCase(Locale.US);
        	} else {
        		item.label = menuTokens[0].toUpperCase(Locale.US);
        	}
        	menu.addMenuItem(item);

        }
        scnr.close();

        // Menu icon onclick
		ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
		iconMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.show();
			}
		}); 
		// Info icon onclick
		ImageView iconInfo = (ImageView) findViewById(R.id.icon_info);
		iconInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Station details are passed as extras; onActivityResult ignores the result for
				// this request code.
				Intent showStationInfoIntent = new Intent(ActivityPlayer.this, ActivityStationInfo.class);
				showStationInfoIntent.putExtra("config_logoUrl", config_logoUrl);
				showStationInfoIntent.putExtra("config_stationSlogan", config_stationSlogan);
				showStationInfoIntent.putExtra("config_stationInfo", config_stationInfo);
				showStationInfoIntent.putExtra("config_stationEmail", config_stationEmail);
				showStationInfoIntent.putExtra("config_stationPhone", config_stationPhone);
				showStationInfoIntent.putExtra("config_facebookUrl", config_facebookUrl);
				showStationInfoIntent.putExtra("config_twitterUrl", config_twitterUrl);
				showStationInfoIntent.putExtra("config_youtubeUrl", config_youtubeUrl);
				showStationInfoIntent.putExtra("config_stationUrl", config_stationUrl);
				startActivityForResult(showStationInfoIntent, REQUEST_CODE_SHOW_STATION_INFO );
			}
		});
		TextView stationSlogan = (TextView) findViewById(R.id.actionbar_text_station_slogan);
		// The slogan is cut to the length in R.integer.length_slogan. With a limit of 20, only its
		// first 20 characters are kept.
		if (config_stationSlogan.length() > getResources().getInteger(R.integer.length_slogan)) {
			stationSlogan.setText(config_stationSlogan.substring(0, getResources().getInteger(R.integer.length_slogan)));
		} else {
			stationSlogan.setText(config_stationSlogan);
		}
		
		// Set up advertising
        initializeBanners();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout choice uses theConfig, the Configuration read in onCreate, not newConfig. The
		// new layout replaces every view, so showUi and initializeBanners look the views up again
		// and reattach their handlers.
		if (theConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (!getResources().getBoolean(R.bool.portrait_only)) setContentView(R.layout.activity_player);
		} else if (theConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!getResources().getBoolean(R.bool.portrait_only)) setContentView(R.layout.activity_player_land);
		}
		showUi(thisStreamType);
		
		// Set up advertising
        initializeBanners();
		
		// Call super
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Chooses the banner for the current layout: the ad network AdView for mode ADN or after a
	 * reset request, BannerService for STN and SEQ, and none otherwise. It runs again after each
	 * layout change, and on live song changes in STN mode or when the rotation setting is 0.
	 */
	private void initializeBanners() {
		mAdView = (AdView) findViewById(R.id.adView);
		customBanner = (ImageView) findViewById(R.id.custom_banner);
		customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);
		
		if (config_showAds) {
			// seqResetToAdn is used only once; clearing it here makes the next call follow the
			// configured mode again.
			if (config_playerAdvertisingMode.equals("ADN") || seqResetToAdn) {
				seqResetToAdn = false;
				mAdView.setVisibility(View.VISIBLE);
				customBanner.setVisibility(View.GONE);
				customScriptBanner.setVisibility(View.GONE);
				// Emulators are marked as test devices, so they get test ads.
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
				mAdView.loadAd(adRequest);
			} else if (config_playerAdvertisingMode.equals("STN") || config_playerAdvertisingMode.equals("SEQ")) {
				mAdView.setVisibility(View.GONE);
				customBanner.setVisibility(View.GONE);
				customScriptBanner.setVisibility(View.GONE);
				cType = "BNR";
				// The query carries the station, content type BNR, geo and genre targeting, device
				// class, orientation and play session; externalProvider is left empty.
				requestUrl = config_adCampaignGetUrl + 
						"?stationCallSign=" + config_myCallSign + 
						"&ctype=" + cType + 
						"&externalProvider=" +				// <-- Sent empty
						"&geoCTCode=" + config_geoCtCode + 
						"&geoDMACode=" + config_geoDmaCode + 
						"&sGenre=" + config_sGenre + 
						"&deviceType=" + deviceType + 
						"&deviceOrientation=" + config_deviceOrientation + 
						"&playSessionID=" + config_playSessionId;
				try {
					// The app version is appended, or 0.0 when the package info cannot be read.
					requestUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					requestUrl += "&appVer=0.0";
				}
				try {
					// Any earlier banner service is stopped first, so only the new request URL
					// rotates. A failure, such as on a first call before any intent exists, is
					// logged and ignored.
					stopService(bannerRequestIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error stopping BannerService. No worries.");
				}
				bannerRequestIntent = new Intent(ActivityPlayer.this, BannerService.class);
				bannerRequestIntent.putExtra("requestUrl", requestUrl);
				bannerRequestIntent.putExtra("playerAdvertisingMode", config_playerAdvertisingMode);
				bannerRequestIntent.putExtra("config_bannerRotationFqcy", config_bannerRotationFqcy);
				startService(bannerRequestIntent);
				// Results come back through bannerReceiver. The overridden registerReceiver drops
				// an earlier registration, so repeated calls do not stack listeners.
				registerReceiver(bannerReceiver, new IntentFilter("com.talvarex.wmie.ActivityPlayer.BANNER_REQUEST_RESULT"));
			} else {
				mAdView.setVisibility(View.GONE);
				customBanner.setVisibility(View.GONE);
				customScriptBanner.setVisibility(View.GONE);
			}
			
		} else {
			mAdView.setVisibility(View.GONE);
			customBanner.setVisibility(View.GONE);
			customScriptBanner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSlideMenuItemClick(int itemId) {
		// Custom menu items (6-105) share one case
		int switchId = (itemId >= 6 && itemId < 106) ? 105 : itemId;
        switch (switchId) {
            case 1:
            	// Switch to the live stream
				if (thisStreamType.equals("live")) {
					// In live mode the stream is restarted only when it is stopped and a different
					// URL was set; otherwise only the UI is refreshed.
					if (!PlayerService.isPlaying && !thisStreamUrl.equals(config_streamUrl)) {
						thisStreamUrl = config_streamUrl;
						songPos = "0";
						songDuration = "0";
						streamPlay();
					}
				} else if (thisStreamType.equals("ondemand")) {
					// Leaving on-demand resets the position fields, so the timer starts from zero
					// for the live stream.
					if (PlayerService.isPlaying) streamStop();
					songPos = "0";
					songDuration = "0";
					thisStreamUrl = config_streamUrl;
					thisStreamType = "live";
					streamPlay();
				}
				// Update the UI
				showUi("live");
        		break;
            case 2:
            	// Update the UI
            	showUi("ondemand");
        		break;
            case 3:
            	// Sleep timer
				Intent showSleepTimerIntent = new Intent(ActivityPlayer.this, ActivitySleepTimer.class);
		    	// The sleep timer and alarm clock receive the on-demand list settings. A RESULT_OK
		    	// coming back from the sleep timer exits the app.
		    	showSleepTimerIntent.putExtra("config_odFileList", config_odFileList);
		    	showSleepTimerIntent.putExtra("config_odCover", config_odCover);
		    	showSleepTimerIntent.putExtra("config_odStreamRoot", config_odStreamRoot);
		    	showSleepTimerIntent.putExtra("config_odPath", config_odPath);
				startActivityForResult(showSleepTimerIntent, REQUEST_CODE_SHOW_SLEEP_TIMER);
        		break;
            case 4:
            	// Alarm clock
				Intent showAlarmClockIntent = new Intent(ActivityPlayer.this, ActivityAlarmClock.class);
				showAlarmClockIntent.putExtra("config_odFileList", config_odFileList);
				showAlarmClockIntent.putExtra("config_odCover", config_odCover);
				showAlarmClockIntent.putExtra("config_odStreamRoot", config_odStreamRoot);
				showAlarmClockIntent.putExtra("config_odPath", config_odPath);
				startActivityForResult(showAlarmClockIntent, REQUEST_CODE_SHOW_ALARM_CLOCK);
        		break;
        	// The station switch dialog opens only when settings hold other stations. Each entry
        	// is callsign^token^slogan.
        	case 5:
        		// Switch station
        		if (config_arrayCallSigns.size() > 0) {
					// Create, instantiate and show launch dialog
			    	final LayoutInflater inflater = getLayoutInflater();
					final View dialogLayout = inflater.inflate(R.layout.dialog_station_list, null);
					ListView lv = (ListView) dialogLayout.findViewById(R.id.listview_stations);
					ArrayList<String> config_arrayStationSlogans = new ArrayList<String>();					
					for (int i = 0; i < config_arrayCallSigns.size(); i++) {
						// Slogans fill the list in the same order as config_arrayCallSigns, so a
						// click position indexes both lists.
						config_arrayStationSlogans.add(config_arrayCallSigns.get(i).split("\\^")[2]);
					}
					TextAdapterStationList adapter = new TextAdapterStationList(this, config_arrayStationSlogans);
					lv.setAdapter(adapter);
					// Handle clicks
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					    public void onItemClick(AdapterView<?> parent, View view,
					            int position, long id) {
					    	// Before restarting through the splash screen, playback, the banner
					    	// service and the receivers are stopped; failures are logged and
					    	// ignored.
					    	streamStop();
					    	try {
					        	stopService(bannerRequestIntent);
					        	unregisterReceiver(bannerReceiver);
					        	unregisterReceiver(mediabuttonReceiver);
					    	} catch (Exception e) {
					    		Log.e(TAG, "Error stopping BannerService or unregistering receiver.  No worries.");
					    	}
					    	String myCallSign = config_arrayCallSigns.get(position).split("\\^")[0];
					    	String myAuthToken = config_arrayCallSigns.get(position).split("\\^")[1];
							Intent newStationIntent = new Intent(ActivityPlayer.this, ActivitySplashScreen.class);
							newStationIntent.putExtra("this_callsign", myCallSign);
							newStationIntent.putExtra("this_authtoken", myAuthToken);
							// The notification is removed and this activity finishes, leaving the
							// splash screen to load the chosen station.
							notificationManager.cancel(0);
							startActivity(newStationIntent);
							ActivityPlayer.this.finish();
					    }
					});
					// Launch dialog
					final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
					dialog.setContentView(dialogLayout);
					dialog.show();
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					Window window = dialog.getWindow();
					lp.gravity = Gravity.BOTTOM;
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					// The dialog sits at the bottom, full width, without dimming the player behind
					// it.
					lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					window.setAttributes(lp);
					
					// Handle click on cancel button
					Button btnSelectStation = (Button) dialogLayout.findViewById(R.id.button_select_station);
					// A station is chosen by tapping its row, so the select button is hidden.
					btnSelectStation.setVisibility(View.GONE);
			    	Button btnCancel = (Button) dialogLayout.findViewById(R.id.button_cancel);
			    	btnCancel.setOnClickListener(new View.OnClickListener() {
			        	@Override public void onClick(View v) {	dialog.dismiss(); }
			    	});
        		}
        		break;
            case 105:
            	// Custom menu entries
            	Intent showCustomPageIntent = new Intent(ActivityPlayer.this, ActivityCustomPage.class);
            	// config_customMenuItems is a | list of entries with the label at ^ field 1, the
            	// URL at field 2 and a stop flag at field 3. The entry index is 105 − itemId, so
            	// itemId 105 reads entry 0 and 104 reads entry 1.
            	showCustomPageIntent.putExtra("destination_url", config_customMenuItems.split("\\|")[105 - itemId].split("\\^")[2]);
            	showCustomPageIntent.putExtra("page_title", config_customMenuItems.split("\\|")[105 - itemId].split("\\^")[1]);
        		// Determine if stream should be stopped
        		if (config_customMenuItems.split("\\|")[105 - itemId].split("\\^")[3].equals("true")) streamStop();
				// When the entry's stop flag is "true", playback stops before the page opens.
				startActivity(showCustomPageIntent);
            	break;
            case 106:
            	exitApp();
            	break;
        }	// Menu switch
        
	}	// Menu click listener
	
	/**
	 * Starts playback of thisStreamUrl as thisStreamType through PlayerService, unless ara audio
	 * is playing, and starts the song timer. A live start during a blackout stops playback instead
	 * and shows when the stream resumes.
	 */
	private void streamPlay() {
		if (!isPlayingAra) {
			// Start/restart service
			if (blackoutActive && thisStreamType.equals("live")) {
				streamStop();

		        if (blackoutActive && !isFinishing()) {
		        	Utils.showAlert(this, getResources().getString(R.string.text_blackout_mode) + " " + Utils.changeDateFormat(blackoutResumeTime), false);
		        }
			} else {
				audioIntent = new Intent(this, PlayerService.class);
				audioIntent.putExtra("streamSrc", thisStreamUrl);
				audioIntent.putExtra("streamType", thisStreamType);
				audioIntent.putExtra("streamPos", thisSongPos);
				Log.w(TAG, "streamPlay: streamSrc=" + thisStreamUrl);
				Log.w(TAG, "streamPlay: streamType=" + thisStreamType);
				Log.w(TAG, "streamPlay: streamPos=" + thisSongPos);
				// Any running service is stopped first, so the start below begins with these
				// extras.
				stopService(audioIntent);
	
				// Handle timer for song progress
				if ((config_statusUrl.length() > 0 && config_showSongInfo.equals("true")) 
						|| thisStreamType.equals("ondemand")) {
					if (thisStreamType.equals("ondemand")) {
						songTimerController("start", String.valueOf(thisSongPos / 1000), songDuration);
					} else if (thisStreamType.equals("live")) {
						songTimerController("start", songPos, songDuration);
					}
				}

				// With the stream disabled in settings, the timer and UI still run but no audio
				// service starts; onResume shows the disabled remark.
				if (config_enableStream) {
					// The service receiver is registered again here because onPause drops it.
					registerReceiver(playerserviceReceiver, new IntentFilter("com.talvarex.wmie.PlayerService.PLAYERSERVICE_RESULT"));
					startService(audioIntent);
				}
				
				// Remote control client
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				// The lock-screen client shows the playing state and accepts the previous, next,
				// play, pause and stop keys.
				mRemoteControlClientCompat.setTransportControlFlags(
						RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
	                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
	                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
		                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
		                RemoteControlClient.FLAG_KEY_MEDIA_STOP);
			}
		}

		// Update UI
		ImageButton btnTransport = (ImageButton) findViewById(R.id.button_transport);
		// The transport button shows pause in every path, including a blackout or ara playback.
		btnTransport.setImageResource(R.drawable.button_pause);
		btnTransport.setEnabled(true);
		
	} // streamPlay()

	/**
	 * Stops the service and any ara audio, saves the resume position and stops the song timer; the
	 * transport button switches to play.
	 */
	private void streamStop() {
        // Update UI
        ImageButton btnTransport = (ImageButton) findViewById(R.id.button_transport);
        btnTransport.setImageResource(R.drawable.button_play);
        Log.w(TAG, "Stopping stream");
        
        Intent theIntent = new Intent(this, PlayerService.class);
		// stopService is called only while PlayerService reports that it is playing.
		if (PlayerService.isPlaying) {
			try {
				stopService(theIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		if (isPlayingAra && (araMediaPlayer != null)) {
			araMediaPlayer.stop();
		}
		

		SeekBar songProgress = (SeekBar) findViewById(R.id.song_progress);
		if ("ondemand".equals(thisStreamType)) {
			// For on-demand the seek bar holds seconds, so 95 becomes 95000 ms for the next
			// streamPlay. Live keeps the position from the status feed.
			thisSongPos = songProgress.getProgress() * 1000;
		} else {
			thisSongPos = Integer.valueOf(songPos);
		}
		// Cancelling a running timer also keeps its onPostExecute from running, so a stop does not
		// trigger repeat or shuffle.
		songTimerController("stop", "0", "0");

		// Remote control client
		mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

	} // streamStop()

	/**
	 * Restarts or stops the single SongTimerTask. "start" cancels a running timer before launching
	 * a new one, with position and total in seconds as strings; "stop" only cancels a timer that
	 * is running.
	 */
	private void songTimerController(String action, String startPos, String endPos) {
		// Handle song/on-demand timer(s)
		if (action.equals("start")) {
			Log.d(TAG, "Starting song timer with: " + startPos + "," + endPos);
			if (songTimer != null && songTimer.getStatus() == AsyncTask.Status.RUNNING) {
				Log.d(TAG, "Trying to stop songTimer");
				songTimer.cancel(true);
				songTimer = null;
			}
			songTimer = new SongTimerTask();		
			if (songTimer.getStatus() == AsyncTask.Status.PENDING || songTimer.getStatus() == AsyncTask.Status.FINISHED) {
				try {
					// The timer runs on the thread pool, so it does not wait behind other tasks on
					// AsyncTask's default serial executor.
					songTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startPos, endPos);
				} catch (Exception e) {}
			}
		} else if (action.equals("stop")) {
			Log.d(TAG, "Stopping song timer.");
			if (songTimer != null && songTimer.getStatus() == AsyncTask.Status.RUNNING) {
				songTimer.cancel(true);
				songTimer = null;
			}
		}
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
    	// Handle stuff on return from other activities
    	if (requestCode == REQUEST_CODE_SHOW_STATION_INFO) {
    		// Nothing happens here
    	} else if (requestCode == REQUEST_CODE_SHOW_SLEEP_TIMER) {
    		if (resultCode == Activity.RESULT_OK) {
    			// Exit app
    			exitApp();
    		}
    	} else if (requestCode == REQUEST_CODE_SELECT_ONDEMAND_FILE) {
    		if (resultCode == Activity.RESULT_OK) {
        		// Only records with more than six ^ fields carry a file index, so rows from the
        		// live playlist, which have four fields, start nothing.
        		if (data.getStringExtra("selectedOdFile").split("\\^").length > 6) {
        			playThisFile(Integer.valueOf(data.getStringExtra("selectedOdFile").split("\\^")[6]));
        		}
    		}
    	}
    }

	/**
	 * Looks up the controls of the current layout and shows either the live set (cover, title,
	 * votes, playlist) or the on-demand set (cover strip, prev, next, repeat, shuffle). It must
	 * run after every setContentView, because the view fields point into the inflated layout.
	 */
	private void showUi(String uiToShow) {
		// Show the appropriate UI based on stream type
    	streamType = (TextView) findViewById(R.id.stream_type);
    	theTitle = (TextView) findViewById(R.id.song_title);
    	theArtist = (TextView) findViewById(R.id.song_artist);
    	btnSongAction = (ImageButton) findViewById(R.id.button_song_action);
    	btnSongAction.setOnClickListener(clickListenerSongAction);
    	playlistDisplay = (ImageButton) findViewById(R.id.playlist_display);
    	theCover = (ImageView) findViewById(R.id.song_cover);
    	ondemandCover = (HorizontalListView) findViewById(R.id.od_song_cover);
    	btnRepeat = (ImageButton) findViewById(R.id.button_repeat);
    	btnShuffle = (ImageButton) findViewById(R.id.button_shuffle);
    	btnPrev = (ImageButton) findViewById(R.id.button_prev);
    	btnNext = (ImageButton) findViewById(R.id.button_next);
    	btnVoteUp = (ImageButton) findViewById(R.id.button_voteup);
    	btnVoteDown = (ImageButton) findViewById(R.id.button_votedown);
    	
		btnTransport = (ImageView) findViewById(R.id.button_transport);
        // One transport handler serves both modes. It plays when neither PlayerService nor ara
        // audio is active and stops otherwise, recording in intentionalStop whether the user
        // stopped playback.
        btnTransport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	              if (!PlayerService.isPlaying && !isPlayingAra) {      	  
	            	  intentionalStop = false;
	            	  streamPlay();
	            	  btnTransport.setImageDrawable(getResources().getDrawable(R.drawable.button_pause));
	              } else {
	            	  intentionalStop = true;
	            	  streamStop();
	            	  if (isPlayingAra) isPlayingAra = false;
	            	  btnTransport.setImageDrawable(getResources().getDrawable(R.drawable.button_play));
			  }
			}        	  
        });
		
		if (uiToShow.equals("live")) {
			// Live stream UI
			streamType.setText(getResources().getString(R.string.label_live_stream).toUpperCase(Locale.US));

			theCover.setVisibility(View.VISIBLE);
			ondemandCover.setVisibility(View.GONE);
			// Live mode clears odFilePlaying, so no on-demand cover is marked on air.
			odFilePlaying = -1;
			theTitle.setVisibility(View.VISIBLE);
			theArtist.setVisibility(View.VISIBLE);
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			btnRepeat.setVisibility(View.GONE);
			btnShuffle.setVisibility(View.GONE);

			btnSongAction.setVisibility(View.VISIBLE);
			
			// Votes, the playlist and album art from the feed need a status URL; without one, the
			// default art is used.
			if (config_statusUrl.length() > 0) {
				// Voting is shown when config_dspMediaRate is "1".
				if (config_dspMediaRate.equals("1")) {
					btnVoteUp.setVisibility(View.VISIBLE);
					// A listener is set only while no vote has been cast. Otherwise showing the
					// live UI only gives a toast, and any earlier listener stays attached.
					if (!voteWasCast) {
						btnVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.button_voteup));
						btnVoteUp.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (!voteWasCast) {
									// The vote request appends the session, station, direction and
									// the URI-encoded title, artist and album to
									// config_mediaRateUrl, which already holds a query.
									String voteUrl = config_mediaRateUrl + 
											"&playSessionID=" + config_playSessionId + 
											"&stationCallSign=" + config_myCallSign + 
											"&mediaRateVote=" + "up" + 
											"&mediaRateTitle=" + Uri.encode(songTitle) + 
											"&mediaRateArtist=" + Uri.encode(songArtist) + 
											"&mediaRateAlbum=" + Uri.encode(songAlbum) + 
											"&mediaRateDuration=" + songDuration + 
											"&mediaRateStartTS=" + songProgramStartTs;
									// A new vote task starts only when none exists or the last one
									// has finished. A tap during a running vote sends nothing,
									// though the button still turns on.
									if (songRate == null) {
										songRate = new SongRateTask();
										try {
											songRate.execute(voteUrl);
										} catch (Exception e) {}
									} else if (songRate.getStatus() == AsyncTask.Status.FINISHED) {
										songRate = new SongRateTask();
										try {
											songRate.execute(voteUrl);
										} catch (Exception e) {}
									}
									btnVoteUp.setImageDrawable(getResources().getDrawable(R.drawable.button_voteup_on));
								} else {
									Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
					}
					// Mirrors the up-vote setup, with the direction "down" and the down-vote
					// icons.
					btnVoteDown.setVisibility(View.VISIBLE);
					if (!voteWasCast) {
						btnVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.button_votedown));
						btnVoteDown.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (!voteWasCast) {
									String voteUrl = config_mediaRateUrl + 
											"&playSessionID=" + config_playSessionId + 
											"&stationCallSign=" + config_myCallSign + 
											"&mediaRateVote=" + "down" + 
											"&mediaRateTitle=" + Uri.encode(songTitle) + 
											"&mediaRateArtist=" + Uri.encode(songArtist) + 
											"&mediaRateAlbum=" + Uri.encode(songAlbum) + 
											"&mediaRateDuration=" + songDuration + 
											"&mediaRateStartTS=" + songProgramStartTs;
									if (songRate == null) {
										songRate = new SongRateTask();
										try {
											songRate.execute(voteUrl);
										} catch (Exception e) {}
									} else if (songRate.getStatus() == AsyncTask.Status.FINISHED) {
										songRate = new SongRateTask();
										try {
											songRate.execute(voteUrl);
										} catch (Exception e) {}
									}
									btnVoteDown.setImageDrawable(getResources().getDrawable(R.drawable.button_votedown_on));
								} else {
									Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_rating_already_submitted), Toast.LENGTH_SHORT).show();
					}
				} else {
					btnVoteUp.setVisibility(View.GONE);
					btnVoteDown.setVisibility(View.GONE);
				}
				// While ara audio plays, the song action and playlist buttons are hidden.
				if (!isPlayingAra) { 
					btnSongAction.setVisibility(View.VISIBLE);
		    		playlistDisplay.setImageResource(R.drawable.live_track_list);
		    		playlistDisplay.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				// A running playlist fetch is cancelled, so each tap loads a fresh
		    				// list.
		    				if (getPlaylist != null && getPlaylist.getStatus() == AsyncTask.Status.RUNNING) {
								getPlaylist.cancel(true);
								getPlaylist = null;
		    				}
		    				getPlaylist = new GetPlaylistTask();
		    				if (getPlaylist.getStatus() == AsyncTask.Status.PENDING || getPlaylist.getStatus() == AsyncTask.Status.FINISHED) {
		    					try {
		    						getPlaylist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config_playlistUrl);
		    					} catch (Exception e) {}
		    				}
		    			}
		    		});
	    		} else {
	    			btnSongAction.setVisibility(View.GONE);
		    		playlistDisplay.setVisibility(View.GONE);
	    		}
				
				// Feed art is replaced by the default when it is empty or when album art is turned
				// off.
				if (songCover == null || songCover.equals("") || config_showAlbumArt.equals("false")) {
					songCover = config_defaultAlbumArt;
				}
                
			} else {
				btnVoteUp.setVisibility(View.GONE);
				btnVoteDown.setVisibility(View.GONE);
				songCover = config_defaultAlbumArt;
			}
			
			// The cover goes through updateAllMeta, which also refreshes the title, artist,
			// notification and lock screen. skipMemoryCache makes each cover load again.
			mPicasso.load(songCover)
				.skipMemoryCache()
				.resize((int) Math.round(coverSize), (int) Math.round(coverSize))
				.into(updateAllMeta);
			
			// If blurry cover exists, load as background 
			ImageView theBackground = (ImageView) findViewById(R.id.image_background);
			// A background image sits next to the cover with _BG before the extension, so
			// cover.jpg becomes cover_BG.jpg. Other extensions load no background.
			if (!songCover.equals("")) {
				String blurryCover = "";
				if (songCover.endsWith(".jpg")) {
					blurryCover = songCover.replace(".jpg", "_BG.jpg");
				} else if (songCover.endsWith(".png")) {
					blurryCover = songCover.replace(".png", "_BG.png");
				}
				Log.d(TAG, "blurryCover = " + blurryCover);
				if (blurryCover.length() != 0) {
					mPicasso.load(blurryCover)
						.into(theBackground);
				}
			}

		} else if (uiToShow.equals("ondemand")) {
			// On-demand stream UI
			streamType.setText(getResources().getString(R.string.label_on_demand_stream).toUpperCase(Locale.US));

			theCover.setVisibility(View.GONE);
			ondemandCover.setVisibility(View.VISIBLE);
			theTitle.setVisibility(View.GONE);
			theArtist.setVisibility(View.GONE);

			btnVoteUp.setVisibility(View.GONE);
			btnVoteDown.setVisibility(View.GONE);

			btnPrev.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			btnRepeat.setVisibility(View.VISIBLE);
			btnShuffle.setVisibility(View.VISIBLE);
			playlistDisplay.setVisibility(View.VISIBLE);
			
    		playlistDisplay.setImageResource(R.drawable.od_track_list);
			// config_odFileList is a | list of ^ records: the title is at field 0, the cover at 2,
			// the duration at 4 and the file at 5.
			String[] odFileTokens = config_odFileList.split("\\|");
			
       		dataObjects = new String[odFileTokens.length];
       		System.arraycopy(odFileTokens, 0, dataObjects, 0, odFileTokens.length);
			// A new adapter is made on each call, so the strip reflects the list read in
			// doGetPrefs.
			odListViewAdapter = new HAdapter();
       		ondemandCover.setAdapter(odListViewAdapter);
			
    		playlistDisplay.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
					Intent selectOndemandFileIntent = new Intent(ActivityPlayer.this, ActivitySelectFile.class);
					selectOndemandFileIntent.putExtra("fileList", config_odFileList);
					selectOndemandFileIntent.putExtra("list_type", R.string.text_ondemand_title);
					// Picked files return through onActivityResult under this request code.
					startActivityForResult(selectOndemandFileIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);    				
    			}
    		});
    		
    		btnRepeat.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Repeat cycles off → one → all → off. Only the shuffle icon changes here;
    				// shuffleMode keeps its value, and onPostExecute tests shuffle first.
    				if (repeatMode.equals("off")) {
    					repeatMode = "one";
    					btnRepeat.setImageResource(R.drawable.button_repeat_1_on);
    					btnShuffle.setImageResource(R.drawable.button_shuffle_off);
    				} else if (repeatMode.equals("one")) {
    					repeatMode = "all";
    					btnRepeat.setImageResource(R.drawable.button_repeat_all_on);
    					btnShuffle.setImageResource(R.drawable.button_shuffle_off);
    				} else if (repeatMode.equals("all")) {
    					repeatMode = "off";
    					btnRepeat.setImageResource(R.drawable.button_repeat_off);
    				}
    			}
    		});
    		
    		btnShuffle.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Shuffle toggles between on and off. While it is on, the end of a file picks
    				// a random file whatever the repeat mode.
    				if (shuffleMode.equals("off")) {
    					shuffleMode = "on";
    					btnShuffle.setImageResource(R.drawable.button_shuffle_on);
    					btnRepeat.setImageResource(R.drawable.button_repeat_off);
    				} else if (shuffleMode.equals("on")) {
    					shuffleMode = "off";
    					btnShuffle.setImageResource(R.drawable.button_shuffle_off);
    				} 
    			}
    		});
			
			// Prev/next buttons and horizontal ListView clicks
    		btnPrev.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// somethingClicked makes HAdapter scroll to the new file once and keeps showUi
    				// from restarting file 0.
    				somethingClicked = true;
   					playThisFile(odFilePrev);
    			}
    		});
    		btnNext.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				somethingClicked = true;
    				playThisFile(odFileNext);
    			}
    		});
    		ondemandCover.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// Perform action on click
    				somethingClicked = true;
    				currentOdFile = position;
    				playThisFile(currentOdFile);
    			}
    		});

			// In on-demand start mode, each on-demand showUi call restarts file 0 until something
			// has been clicked.
			if (config_streamStartMode.equals("ondemand") && !somethingClicked) {
				playThisFile(0);
			}
			
		}	// On-demand
	} // showui

	/**
	 * Opens the bottom song-action dialog, with buy and share buttons for the current song.
	 */
	private final View.OnClickListener clickListenerSongAction = new View.OnClickListener()  {
		@Override
		public void onClick(View v) {
			final LayoutInflater inflater = getLayoutInflater();
			final View dialogLayout = inflater.inflate(R.layout.dialog_song_action, null);				
			final Dialog dialog = new Dialog(ActivityPlayer.this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(dialogLayout);
			dialog.show();
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			Window window = dialog.getWindow();
			lp.gravity = Gravity.BOTTOM;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(lp);
			
			// Handle click on cancel button
	    	Button btnCancel = (Button) dialogLayout.findViewById(R.id.button_cancel);
	    	btnCancel.setOnClickListener(new View.OnClickListener() {
	        	@Override public void onClick(View v) {	dialog.dismiss(); }
	    	});
	    	
	    	// Handle click on buy button
	    	final Button btnBuy = (Button) dialogLayout.findViewById(R.id.button_buy_song);
	    	// The buy button appears only when config_buySong is set; it opens a web search URL
	    	// built from the artist and title.
	    	if (config_buySong) {
		    	btnBuy.setOnClickListener(new View.OnClickListener() {
		    		@Override public void onClick(View v) {
		    			final Intent buyIntent = new Intent(Intent.ACTION_VIEW);
		    			buyIntent.setData(Uri.parse("https://market.android.com/search?q=" + songArtist + "+" + songTitle + "&c=music"));
		    			startActivity(buyIntent);
		    		}
		    	});
	    	} else {
	    		btnBuy.setVisibility(View.GONE);
	    	}
	    	
	    	// Handle click on Share button
	    	final Button btnShare = (Button) dialogLayout.findViewById(R.id.button_share_song);
	    	// Without a status URL there is no song info, so the button is relabelled to share the
	    	// station.
	    	if (config_statusUrl.length() <= 0) {
	    		btnShare.setText(getResources().getString(R.string.text_share_station));
	    	}
	    	btnShare.setOnClickListener(new View.OnClickListener() {
	    		@Override public void onClick(View v) {
	    			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    			sharingIntent.setType("text/plain");
	    			String shareSubjectString = getResources().getString(R.string.text_share) + " " + config_myCallSign;
	    			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubjectString);
					String shareTextString = getResources().getString(R.string.text_share) + " " + config_myCallSign;
					try {
		    			// The text becomes "<share> CALL: Artist - Title" followed by the station
		    			// link. An empty artist drops the artist and the dash, and a null field
		    			// stops the song parts from being added.
		    			if (songArtist.length() > 0 || songTitle.length() > 0) shareTextString += ": ";
						if (songArtist.length() > 0) shareTextString += " " + songArtist;
						if (songArtist.length() > 0 && songTitle.length() > 0) shareTextString += " - ";
						if (songTitle.length() > 0) shareTextString += songTitle;
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					shareTextString += " http://station-links.example/" + config_myCallSign;
	    			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTextString);
	    			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_share_select_app)));				
	    		}
	    	});
		}	
	};

	/**
	 * Plays on-demand file fileIndex from config_odFileList, wrapping an out-of-range index to the
	 * other end, and updates prev/next, the now-playing fields and the cover strip. An empty list
	 * does nothing beyond labelling the stream type.
	 */
	private void playThisFile(int fileIndex) {
		streamType = (TextView) findViewById(R.id.stream_type);
    	streamType.setText(getResources().getString(R.string.label_on_demand_stream).toUpperCase(Locale.US));
		Log.d(TAG, "playThisFile(" + fileIndex + ")");
		
		// Update UI and play
    	if (config_odFileList.length() > 0) {
    		String [] fileTokens = config_odFileList.split("\\|");
    		// Any negative index plays the last file and any index past the end plays the first;
    		// with 5 files, -1 gives 4 and 5 gives 0.
    		if (fileIndex < 0) fileIndex = fileTokens.length - 1;
    		else if (fileIndex > fileTokens.length - 1) fileIndex = 0;
    		String [] thisToken = fileTokens[fileIndex].split("\\^");
    		odFilePlaying = fileIndex;
    		currentOdFile = fileIndex;
    		
    		// Set prev, current and next bounds
    		odFilePrev = (fileIndex==0) ? fileTokens.length - 1 : fileIndex - 1;
    		// With 5 files, file 0 has prev 4 and next 1, and file 4 has prev 3 and next 0.
    		odFileNext = (fileIndex==fileTokens.length - 1) ? 0 : fileIndex + 1;
    		
        	// Set up player
    		streamStop();
    		// The previous file was stopped just before this, which saved its position; the
    		// position fields are reset to zero below.
    		thisStreamType = "ondemand";
			// Media-button handling is registered again, replacing any earlier registration.
			registerReceiver(mediabuttonReceiver, new IntentFilter("com.talvarex.wmie.mediapressevent"));
			// Handle local/remote
			if (config_odXmlFeed.length() > 0) {
				// Remote odFiles
	    		thisStreamUrl = thisToken[5];
			} else {
				// Local odFiles
				thisStreamUrl = config_odStreamRoot + "/" + config_odPath + "/" + thisToken[5];
			}
			
			// Update curTitle, Now Playing, notification and remote control
    		curTitle = thisToken[0];
    		// The artist is cleared for on-demand files, whose records carry no artist.
    		songTitle = curTitle;
    		songArtist = "";
    		songCover = thisToken[2];
    		// The shared on-demand cover, not the file's own cover, feeds updateAllMeta, so the
    		// notification and lock screen show config_odCover.
    		mPicasso.load(config_odCover)
    			.into(updateAllMeta);

    		// Set ondemand offsets/duration
    		songPos = "0";
    		thisSongPos = 0;
    		// The duration field is rounded to whole seconds, so "215.6" becomes "216".
    		songDuration = String.valueOf(Math.round(Double.valueOf(thisToken[4])));
    		// Play
			streamPlay();
			// Refreshing the adapter moves the on-air image to the new file.
			if (odListViewAdapter != null) {
				odListViewAdapter.notifyDataSetChanged();
			}
    	}
	}

	// Init remote AsyncTask for song info update
	private void doSongInfoUpdate() {
		// When song info is shown, this restarts the status poll, cancelling any running poll so
		// only one checks at a time. Without song info, it just plays the stream.
		if((config_statusUrl.length() > 0 && config_showSongInfo.equals("true"))) {
			// Restart the status check
			if (updateSongInfo != null && updateSongInfo.getStatus() == AsyncTask.Status.RUNNING) {
				updateSongInfo.cancel(true);
				updateSongInfo = null;
			}
		
			updateSongInfo = new UpdateSongInfoTask();		
			if (updateSongInfo.getStatus() == AsyncTask.Status.PENDING || updateSongInfo.getStatus() == AsyncTask.Status.FINISHED) {
				try {
					updateSongInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config_statusUrl);
				} catch (Exception e) {}
			}
		} else {
			streamPlay();
		}
	}

	/**
	 * Stops playback, removes the notification and blanks the lock-screen metadata, then finishes
	 * and ends the process with System.exit(0), which stops every thread and task in it.
	 */
	private void exitApp() {
		streamStop();
		notificationManager.cancel(0);
		mRemoteControlClientCompat.editMetadata(true)
		.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
		.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "")
		.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "")
		.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
		.apply();
    	finish();
    	System.exit(0);
	}

	@Override
	public void onPause() {	
		// isRunningBackground lets updateAllMeta re-post the notification while the screen is
		// hidden.
		isRunningBackground = true;
		super.onPause();
		
		// Show notification
		notificationManager.notify(0, notificationBuilder.build());
		// The three result receivers are dropped while the activity is paused, and onResume
		// registers them again; bannerReceiver stays registered.
		try {
			unregisterReceiver(playerserviceReceiver);
			unregisterReceiver(blackoutCheckReceiver);
			unregisterReceiver(mediabuttonReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Error unregistering receiver... No worries.");
		}
	} // onpause
	
	@Override
	public void onResume() {
		isRunningBackground = false;
		super.onResume();
		// Settings are read again on every resume, so changes saved elsewhere take effect. If the
		// stream is disabled, the stored remark is shown with its literal \n pairs turned into
		// line breaks.
		doGetPrefs();
		// Handle a disabled stream
		if (!config_enableStream) Utils.showAlert(this, config_enableRemark.replace("\\n", "\n"), false);
		// Re-register receivers on resume
		try {
			registerReceiver(mediabuttonReceiver, new IntentFilter("com.talvarex.wmie.mediapressevent"));
			registerReceiver(playerserviceReceiver, new IntentFilter("com.talvarex.wmie.PlayerService.PLAYERSERVICE_RESULT"));
			registerReceiver(blackoutCheckReceiver, new IntentFilter("com.talvarex.wmie.BlackoutCheckService.BLACKOUTCHECK_RESULT"));
			// The notification posted in onPause is removed once the screen is back.
			notificationManager.cancel(0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
    
	@Override
	public void onBackPressed() {
		// Back ends the app and its playback instead of leaving it in the background.
		exitApp();
	}

	/**
	 * Every receiver registration in this class, from onCreate, initializeBanners, streamPlay,
	 * playThisFile and onResume, passes through this override.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// A receiver registered again replaces its earlier registration, so it hears each broadcast once
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// not registered yet
		}
		// Only this app's own broadcasts reach it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		// Before API 33, senders must hold the package's BROADCAST permission; the null handler
		// runs onReceive on the main thread.
		return super.registerReceiver(receiver, filter, getPackageName() + ".permission.BROADCAST", null);
	}
    
    /**
     * Handles each blackout check result. An active blackout stops a playing live stream and shows
     * an alert. When the blackout ends, a stream it stopped restarts unless the user stopped
     * playback or ara audio is playing.
     */
    private final BroadcastReceiver blackoutCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	blackoutActive = intent.getBooleanExtra("BLACKOUTCHECK_RESULT", false);
        	// The resume time is kept so streamPlay can show it if the user tries to play during
        	// the blackout.
        	blackoutResumeTime = intent.getStringExtra("BLACKOUTCHECK_RETURN_TIME");

        	if (blackoutActive) {
        		if (PlayerService.isPlaying && thisStreamType.equals("live")) {
        			blackedOut = true;
        	        Log.w(TAG, "Blackout active. Stopping Stream.");
            		
            		streamStop();

			        if (!isFinishing()) Utils.showAlert(context, getResources().getString(R.string.text_blackout_mode) + " " + Utils.changeDateFormat(blackoutResumeTime), false);
        		}
        	} else if (!blackoutActive && !PlayerService.isPlaying && !ActivityPlayer.intentionalStop && !isPlayingAra && blackedOut) {
        		Log.w(TAG, "Blackout expired. Starting Stream.");
        		streamPlay();
        	}
        }
    };
	    
    /**
     * Shows the banner chosen by BannerService, or falls back to the ad network banner when the
     * broadcast asks for a reset. JavaScript is enabled for HTML banners.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private final BroadcastReceiver bannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The flag stays set until initializeBanners uses and clears it.
        	seqResetToAdn = intent.getBooleanExtra("seqResetToAdn", false);
        	if (seqResetToAdn) {
        		Log.e(TAG, "Going to show AdNet banner");
        		seqResetToAdn = true;
        		initializeBanners();
        	} else {
        		Log.e(TAG, "Going to show STN banner");
        		// Initialize player banner area
            	customBanner = (ImageView) findViewById(R.id.custom_banner);
            	customScriptBanner = (WebView) findViewById(R.id.custom_script_banner);
            	mAdView = (AdView) findViewById(R.id.adView);
            	mAdView.setVisibility(View.GONE);

            	// Get custom banner info
            	bnrImageUrl = intent.getStringExtra("bnrImageUrl");
            	bnrLinkUrl = intent.getStringExtra("bnrLinkUrl");
            	bnrCodeHtml = intent.getStringExtra("bnrCodeHtml");
            	bnrAdCampaignId = intent.getStringExtra("bnrAdCampaignId");
            	
            	// HTML code is used only when there is no image URL. With both empty, nothing new
            	// is shown and the AdView stays hidden.
            	if (bnrCodeHtml.length() > 0 && bnrImageUrl.length() == 0) {
    	        	// Load HTML banner
        			customBanner.setVisibility(View.GONE);
        			customScriptBanner.setVisibility(View.VISIBLE);
        			customScriptBanner.setWebViewClient(new WebViewClient() {
        			    @Override
        			   public boolean shouldOverrideUrlLoading(WebView view, String url) { 
        			           // Links inside the HTML banner open in an external viewer instead
        			           // of the banner's WebView.
        			           Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			           startActivity(i);
        			           return true;
        			    }
        			    });
        			customScriptBanner.getSettings().setJavaScriptEnabled(true);
        			customScriptBanner.setBackgroundColor(Color.TRANSPARENT);
        			customScriptBanner.loadData(bnrCodeHtml, "text/html", "utf-8");
        			Log.d(TAG, "bnrCodeHtml = " + bnrCodeHtml);
            	} else if (bnrImageUrl.length() > 0) {
	            	// Load image banner
	            	customBanner.setVisibility(View.VISIBLE);
	            	customScriptBanner.setVisibility(View.GONE);
	            	customBanner.setOnClickListener(new View.OnClickListener() {
	    		    	@Override public void onClick(View v) {
	    		    		// Handle click on bnrImage
	    		    		if (bnrLinkUrl.length() > 0) {
	    		    			// A tap logs an engagement hit for the campaign in the background,
	    		    			// then opens the link; a link that cannot be opened shows an alert
	    		    			// with the URL.
	    		    			String engagementLogUrl = config_impressionMarkUrl + "?stationCallSign=" + config_myCallSign + "&sfyProgramType=ADV&sfyMediaType=BNR&adCampaignId=" + bnrAdCampaignId + "&updateScope=listened&externalProvider=";
	    		    			engagementLog = new EngagementLogTask();
								try {
	    		    			if (engagementLog.getStatus() == AsyncTask.Status.PENDING || engagementLog.getStatus() == AsyncTask.Status.FINISHED) {
	    		    				try {
										engagementLog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, engagementLogUrl);
	    		    				} catch (Exception e) {}
								}
	    		    			
									final Intent bnrLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bnrLinkUrl));
									startActivity(bnrLinkIntent);
								} catch (Exception e) {
									e.printStackTrace();
									Utils.showAlert(ActivityPlayer.this, getResources().getString(R.string.text_banner_bad_url) + ": " + bnrLinkUrl, false);
								}
	    		        	}
	    		    	}	
	            	});
	            	// The image is scaled to 150 px high, keeping its ratio, so 600×100 becomes
	            	// 900×150. The source bitmap is recycled when a new one was made.
	            	mPicasso.load(bnrImageUrl)
            		.skipMemoryCache()
            		.transform(new Transformation() {
					 	// Scales the image to the banner height,
					 	// keeping its aspect ratio
            			public Bitmap transform(Bitmap source) {
            		        // Size the banner to fit image
            		        int targetHeight = 150;
            		        double aspectRatio = (double) source.getWidth() / (double) source.getHeight();
            		        int targetWidth = (int) (targetHeight * aspectRatio);
            		        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
            		        if (result != source) {
            		            source.recycle();
            		        }
            		        return result;
            		    }
            			public String key() {
            		        // Picasso uses this key to tell transformed results apart in its
            		        // cache; it includes displayWidth.
            		        return "cropPosterTransformation" + displayWidth;
            		    }
            		})
            		.into(customBanner);
            	}
        	} // HTML or image banner
        } // onReceive()
    };
	    
	// BroadcastReceiver for PlayerService results
	private final BroadcastReceiver playerserviceReceiver = new BroadcastReceiver() {
		// Every message other than needs_restart is handled as a playback failure.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "playerserviceReceiver message = " + intent.getStringExtra("PLAYERSERVICE_MESSAGE"));

			// needs_restart asks for a fresh start with the current source and position.
			if (intent.getStringExtra("PLAYERSERVICE_MESSAGE").equals("needs_restart")) {
				Log.d(TAG, "restarting");
				streamPlay();
				
			} else {
				
				boolean odReplace = false;
				// On a failure, config_ondemandFill with a non-empty file list switches to
				// on-demand file 0 instead of stopping.
				if (config_ondemandFill) {
					if (config_odFileList != null) {
						if (config_odFileList.length() > 0) odReplace = true;
					}
				}
				if (odReplace) {
					Log.d(TAG, "Live stream error... Playing ondemand file.");
					thisStreamType = "ondemand";
					playThisFile(0);
					showUi(thisStreamType);
				} else {
					if (!isFinishing()) {
						String messageToDisplay = intent.getStringExtra("PLAYERSERVICE_MESSAGE");
						Utils.showAlert(ActivityPlayer.this, messageToDisplay, false);
					}
					// Marking the stop as intentional keeps the status poll and the blackout
					// handler from restarting a failing stream.
					ActivityPlayer.intentionalStop = true;
					streamStop();
				}
			}
		} // onReceive()
	};

	// BroadcastReceiver for handling audio com.talvarex.wmie.mediapressevent intent
	private final BroadcastReceiver mediabuttonReceiver = new BroadcastReceiver() {
		// Actions arrive in the "action" extra. Play, pause and stop set intentionalStop so
		// automatic restarts respect them, and next/prev act only in on-demand mode.
		@Override
		public void onReceive(Context context, Intent intent) {

			String myAction = intent.getStringExtra("action");
			
			if (myAction != null) {

				if (myAction.equals("togglePlayPause")) {
					if (!PlayerService.isPlaying) {
						ActivityPlayer.intentionalStop = false;
						streamPlay();
					} else {
						ActivityPlayer.intentionalStop = true;
						streamStop();
					}
				} else if (myAction.equals("play")) {	
					ActivityPlayer.intentionalStop = false;
					streamPlay();
				} else if (myAction.equals("pause")) {
					ActivityPlayer.intentionalStop = true;
					streamStop();
				} else if (myAction.equals("stop")) {
					ActivityPlayer.intentionalStop = true;
					streamStop();
				} else if (myAction.equals("next")) {
					if (thisStreamType.equals("ondemand")) {
						ActivityPlayer.intentionalStop = false;
						playThisFile(odFileNext); }
				} else if (myAction.equals("prev")) {
					if (thisStreamType.equals("ondemand")) {
						ActivityPlayer.intentionalStop = false;
						playThisFile(odFilePrev); }	
				}
			}
			
		} // onReceive()
	};

	// Get preferences from config file
	private void doGetPrefs(){
		Log.d(TAG, "doGetPrefs called");
		// All settings come from the private "stationConfig" file, and defaults apply to missing
		// keys, for example 30 for banner rotation and true for showing ads.
		sharedPrefs = getSharedPreferences("stationConfig", Context.MODE_PRIVATE);
		config_menuItems = sharedPrefs.getString("config_menuItems", "");
		config_customMenuItems = sharedPrefs.getString("config_customMenuItems", "");
		config_myCallSign = sharedPrefs.getString("config_myCallSign", "");
        Set<String> setCallSigns = sharedPrefs.getStringSet("config_arrayCallSigns", null);
        // A missing set leaves the previous list in place. The list order follows the set's
        // iteration, not any stored order.
        if (setCallSigns != null) {
        	config_arrayCallSigns = new ArrayList<String>(setCallSigns);
        }
		config_enableStream = sharedPrefs.getBoolean("config_enableStream", true);
		config_enableRemark = sharedPrefs.getString("config_enableRemark", "");
		config_stationSlogan = sharedPrefs.getString("config_stationSlogan", "");
		config_stationInfo = sharedPrefs.getString("config_stationInfo", "");
		config_stationEmail = sharedPrefs.getString("config_stationEmail", "");
		config_stationPhone = sharedPrefs.getString("config_stationPhone", "");
		config_facebookUrl = sharedPrefs.getString("config_facebookUrl", "");
		config_twitterUrl = sharedPrefs.getString("config_twitterUrl", "");
		config_youtubeUrl = sharedPrefs.getString("config_youtubeUrl", "");
		config_stationUrl = sharedPrefs.getString("config_stationUrl", "");
		config_logoUrl = sharedPrefs.getString("config_logoUrl", "");

		config_streamUrl = sharedPrefs.getString("config_streamUrl", "");
		config_showAds = sharedPrefs.getBoolean("config_showAds", true);
		config_statusUrl = sharedPrefs.getString("config_statusUrl", "");
		config_songChange_hf_check = sharedPrefs.getInt("config_songChange_hf_check", 2);
		config_songChange_hf_padding = sharedPrefs.getInt("config_songChange_hf_padding", 10);
		config_playlistUrl = sharedPrefs.getString("config_playlistUrl", "");
		config_streamStartMode = sharedPrefs.getString("config_streamStartMode", "");
		config_defaultAlbumArt = sharedPrefs.getString("config_defaultAlbumArt", "");
		config_blackoutCheckUrl = sharedPrefs.getString("config_blackoutCheckUrl", "");
		config_dspMediaRate = sharedPrefs.getString("config_dspMediaRate", "");
		config_mediaRateUrl = sharedPrefs.getString("config_mediaRateUrl", "");
		config_showAlbumArt = sharedPrefs.getString("config_showAlbumArt", "");
		config_showSongInfo = sharedPrefs.getString("config_showSongInfo", "");
		
		config_playSessionId = sharedPrefs.getString("config_playSessionId", "");
		config_googleAnalyticsId = sharedPrefs.getString("config_googleAnalyticsId", "");
		config_timeOffset = sharedPrefs.getLong("config_timeOffset", 0);
		config_buySong = sharedPrefs.getBoolean("config_buySong", true);
		config_bannerRotationFqcy = sharedPrefs.getInt("config_bannerRotationFqcy", 30);
		config_playerAdvertisingMode = sharedPrefs.getString("config_playerAdvertisingMode", "");
		config_adCampaignGetUrl = sharedPrefs.getString("config_adCampaignGetUrl", "");
		config_geoCtCode = sharedPrefs.getString("config_geoCtCode", "");
		config_geoDmaCode = sharedPrefs.getInt("config_geoDmaCode", 0);
		config_sGenre = sharedPrefs.getString("config_sGenre", "");
		config_rejoinPriority = sharedPrefs.getString("config_rejoinPriority", "");
		config_odAutoStart = sharedPrefs.getBoolean("config_odAutoStart", true);
		config_ondemandFill = sharedPrefs.getBoolean("config_ondemandFill", false);
		config_odStreamRoot = sharedPrefs.getString("config_odStreamRoot", "");
		config_odXmlFeed = sharedPrefs.getString("config_odXmlFeed", "");
		config_odPath = sharedPrefs.getString("config_odPath", "");
		config_odCover = sharedPrefs.getString("config_odCover", "");
		config_odFileList = sharedPrefs.getString("config_odFileList", "");
		// A stored selection makes onCreate play that file.
		selectedOdFile =  sharedPrefs.getString("selectedOdFile", "");
		adReplacementStatus = sharedPrefs.getBoolean("adReplacementStatus", false);
		config_impressionMarkUrl = sharedPrefs.getString("config_impressionMarkUrl", "");
	}
	
	/**
	 * Polls the status URL in the background and reports each result through onProgressUpdate;
	 * during an ad it keeps polling every config_songChange_hf_check seconds. When it ends,
	 * onPostExecute rejoins the live stream unless something stopped it.
	 */
	private class UpdateSongInfoTask extends AsyncTask<String, String, String> {
		@SuppressLint("SimpleDateFormat")
		@Override
		protected String doInBackground(String... params) {
			boolean stopIt = false;
			while (!stopIt) {
				Log.d(TAG, "Checking for song info update.");
				try {
					// The status document gives programType, title, artist, album, programStartTS,
					// cover and duration as tags.
					Document myDoc = Jsoup.connect(params[0]).get();
					if (myDoc != null) {
						String	thisContentMode = myDoc.getElementsByTag("programType").text();
		                String thisSongTitle = myDoc.getElementsByTag("title").text();
		                String thisSongArtist = myDoc.getElementsByTag("artist").text();
		                String thisSongAlbum = myDoc.getElementsByTag("album").text();
		                String thisProgramStartTs = myDoc.getElementsByTag("programStartTS").text();
		                String thisSongCover = myDoc.getElementsByTag("cover").text();
		                String thisSongDuration = myDoc.getElementsByTag("duration").text();
		                
		                // Determine the play-position
		                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
		                formatter.setLenient(false);
		        		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		        		Date curDate = new Date();
			            long curMillis = curDate.getTime();
                		Date startDate = formatter.parse(myDoc.getElementsByTag("programStartTS").text());
                		long startMillis = startDate.getTime();
                		// The play position in seconds is (now − offset − start) / 1000, so a
                		// start 30 000 ms before the adjusted clock gives "30".
                		String thisSongPos = String.valueOf((curMillis - config_timeOffset - startMillis)/1000);
                		
                		// Progress values are mode, title, artist, cover, duration and position,
                		// followed by album and start time for PGM only.
                		if (thisContentMode.equals("ADV")) {
                			// Current content is an ad; keep polling
                			publishProgress("ADV", "", "", "", "0", "0");
                			// The loop continues without setting stopIt, so ads are polled
                			// repeatedly until the mode changes or a cancel interrupts the sleep.
                			Thread.sleep(config_songChange_hf_check * 1000);
                			continue;
                		} else if (thisContentMode.equals("PGM")) {
                			// Current content is a program
                			if (!thisSongTitle.equals(songTitle)) {
                				// A program update is reported only for a new title; the same
                				// title publishes an empty mode, which onProgressUpdate ignores.
                				publishProgress("PGM", thisSongTitle, thisSongArtist, thisSongCover, thisSongDuration, thisSongPos,
                						thisSongAlbum, thisProgramStartTs);
                			} else {
                				publishProgress("", "", "", "", "0", "0");
                			}
                		} else {
                			publishProgress(thisContentMode, "", "", "", "0", "0");
                		}
					} else {
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress("", "", "", "", "0", "0");
				}
				// Any outcome other than ADV ends the loop after one pass.
				stopIt = true;
			} // end while
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			if (progress[0] != null) {
				if (progress[0].equals("ADV")) {
                	// With ara enabled, an ad segment requests replacement audio once.
                	// isPlayingAra is set before the request, so later polls during the same ad
                	// skip it.
                	if (adReplacementStatus) {
                		Log.w(TAG, "Ad mode detected.");
                		if (!isPlayingAra && !intentionalStop) {
                			// Set ara status and determine audio asset
                			isPlayingAra = true;
                    		cType = "ARA";
                    		// The ara request asks for content type ARA at position 1|1,
                    		// URL-encoded as 1%7C1, with the same targeting fields as banners.
                    		requestUrl = config_adCampaignGetUrl +
                    				"?stationCallSign=" + config_myCallSign +
                    				"&playerAdvertisingMode=" + config_playerAdvertisingMode +
                    				"&ctype=" + cType +
                    				"&adTypePos=1%7C1" +
                    				"&externalProvider=" +			// Sent empty
                    				"&geoCTCode=" + config_geoCtCode +
                    				"&geoDMACode=" + config_geoDmaCode +
                    				"&sGenre=" + config_sGenre +
                    				"&deviceType=" + deviceType +
                    				"&deviceOrientation=" + config_deviceOrientation +
                    				"&playSessionID=" + config_playSessionId;
                    		try {
								requestUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
								requestUrl += "&appVer=0.0";
							}
                    		Log.d(TAG, "requestUrl = " + requestUrl);
                    		getAdReplacement = new GetAdReplacementTask();
                    		if (getAdReplacement.getStatus() == AsyncTask.Status.PENDING || getAdReplacement.getStatus() == AsyncTask.Status.FINISHED) {
                    			try {
                    				getAdReplacement.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
                    			} catch (Exception e) {
                    			}
                    		}
                		} else {
                			// Already playing an ad replacement audio
                			Log.d(TAG, "Ad replacement audio already playing...will check again.");
                		}

                	} else {
                		Log.d(TAG, "Ad replacement disabled... ignoring.");
                		
						// If stream was killed by an ad with ara disabled,
						// restart it
						if (!PlayerService.isPlaying && !intentionalStop) {
							// With ara disabled, a stream that stopped during the ad is restarted
							// unless the user stopped it.
							streamPlay();
						}
                	}
				} else if (progress[0].equals("PGM")) {
					// Clean up if we have been playing an ad replacement...
					if (isPlayingAra && config_rejoinPriority.equals("PGM")) {
						// Rejoining on PGM needs config_rejoinPriority "PGM"; otherwise the ara
						// audio plays to its end first.
						Log.w(TAG, "Returning to live stream.");
						// Stop and Release MediaPlayer
						if (araMediaPlayer != null) {
							try {
								araMediaPlayer.stop();
								araMediaPlayer.reset();
								isPlayingAra = false;
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}

                		streamPlay();
					}
					// A new song allows a new vote.
					voteWasCast = false;
					
	                // Song has changed
					Log.w(TAG, "New song info found. [ " + progress[1] + " - " + progress[2] + " ]");
					// STN banners, or a rotation setting of 0, refresh on each song change.
					if (config_playerAdvertisingMode.equals("STN") || config_bannerRotationFqcy == 0) initializeBanners();
	            	curTitle = progress[1];
	        		songTitle = progress[1];
	        		songArtist = progress[2];
	        		songCover = progress[3];
                    songDuration = progress[4];
	        		songPos = progress[5];
                    songAlbum = progress[6];
                    songProgramStartTs = progress[7];
					// The timer restarts from the feed position, and showUi reloads the cover,
					// which in turn updates the text and metadata.
					songTimerController("start", songPos, songDuration);
	        		showUi("live");
				}
			}
		}
		
		/**
		 * Runs after the poll loop ends. Live playback restarts with the live URL unless ara audio
		 * is playing, the user stopped playback or the stream is already playing.
		 */
		@Override
		protected void onPostExecute(final String result) {
			// If NOT playing ara, return to live stream
    		if (!isPlayingAra) {
    			thisStreamUrl = config_streamUrl;
				// Only rejoin live stream if user did not manually
				// disconnect it
		        if (!intentionalStop && !PlayerService.isPlaying) {
		        	streamPlay();
		        }
    		}
        }
	}	// end UpdateSongInfoTask
	
	/**
	 * Fetches the ad campaign JSON for an ad segment. For each filled asset whose mediaType is
	 * AUD, it stops the live stream and plays its mediaSRC on araMediaPlayer; when that audio
	 * completes, the status poll restarts. An empty fill or any error clears isPlayingAra.
	 */
	private class GetAdReplacementTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(final String... params) {
			try {
				String jsonString = Utils.getJsonAsString(params[0]);
				// The campaign has filledAssetCount, a comma list filledAssetTypes, and
				// adCampaignAssets keyed by those types, so "BNR,AUD" reads two assets.
				JSONObject adCampaignAssets = AdController.getAdCampaignJson(jsonString).getJSONObject("adCampaignAssets");
				String filledAssetCount = AdController.getAdCampaignJson(jsonString).getString("filledAssetCount");
				
				if (Integer.valueOf(filledAssetCount) > 0) {
					String[] filledAssetTypesTokens = AdController.getAdCampaignJson(jsonString).getString("filledAssetTypes").split(",");
					if (filledAssetTypesTokens.length > 0) {
						for (int i = 0; i < filledAssetTypesTokens.length; i++) {
						    JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);
                			
                			// Check for audio replacement
                			if (thisFilledAsset.getString("mediaType").equals("AUD")) {
                				
                				// Stop live stream on UI thread
        						Handler mainHandler = new Handler(getMainLooper());
        						// Views and the service are driven on the main thread.
        						// isPlayingAra is false only during streamStop, so it stops the
        						// live service but not araMediaPlayer.
        						Runnable myRunnable = new Runnable() {
        						    @Override
        						    public void run() {
        						        // Stop the live stream only, not the replacement audio that may already play
        						        isPlayingAra = false;
        						        streamStop();
        						        isPlayingAra = true;
        						    }
        						};
        						mainHandler.post(myRunnable);
                				
                    			araAudioUrl = thisFilledAsset.getString("mediaSRC");
	                    		if (!araAudioUrl.equals("")) {
	                    			Log.d(TAG, "Playing ad replacement audio.");
		                    		// An earlier player is released before a new one is made.
		                    		if (araMediaPlayer != null) araMediaPlayer.release();
		                    		araMediaPlayer = new MediaPlayer();
		                    		try {
			                    		araMediaPlayer.setDataSource(araAudioUrl);
										// prepare blocks this background thread until the audio is
										// ready to start.
										araMediaPlayer.prepare();
		                    		    araMediaPlayer.start();
		                    		    // publishProgress clears the title and artist and shows
		                    		    // the default cover on the main thread.
		                    		    publishProgress();
			                    		araMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                    		    		@Override
	                    		    		public void onCompletion(MediaPlayer mp) {
	                    		    			isPlayingAra = false;
	                    		    			Log.d(TAG, "Ad replacement audio completed, return to checking...");
				                	    		// doSongInfoUpdate polls again, so the app can
				                	    		// rejoin the live stream.
				                	    		doSongInfoUpdate();
	                    		    		}
			                    		});
		                    		} catch (Exception e) {
		                    			e.printStackTrace();
		                    		}
	                    		}
                			}
						}
					}
				} else {
            		Log.d(TAG, "No ad replacement audio.");
            		araAudioUrl = "";
            		isPlayingAra = false;
            	}
				
				return null;
			} catch (Exception e) {
				Log.e(TAG, "Error getting ARA.");
				araAudioUrl = "";
				isPlayingAra = false;
				return null;
			}
		}
		
		@Override
        protected void onProgressUpdate(String... result) {
			songTitle = "";
    		songArtist = "";
    		mPicasso.load(config_defaultAlbumArt)
    			.skipMemoryCache()
    			.into(updateAllMeta);
		}
		
	}	// Get ara
	
	/**
	 * Fetches the live playlist while a progress dialog is shown, then opens ActivitySelectFile
	 * with one title^artist^cover^start record per song, joined by |.
	 */
	private class GetPlaylistTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String outputString = "";
        
        @Override
        protected void onPreExecute() {
			progressDialog = new ProgressDialog(ActivityPlayer.this);
	        progressDialog.setTitle(getResources().getString(R.string.text_plaease_wait));
	        progressDialog.setMessage(getResources().getString(R.string.text_playlist_loading));
	        progressDialog.setIndeterminate(true);
	        progressDialog.show();
        }
		
		@Override
		protected String doInBackground(final String... params) {
			try {
				Document theDoc = Jsoup.connect(params[0]).get();
				Elements playlistElements = theDoc.getElementsByTag("song");
				for (int i = 0; i < playlistElements.size(); i++) {
					Element e = playlistElements.get(i);
					// CDATA markers left in the text are stripped from the title and artist.
					String thisTitle = e.getElementsByTag("title").text().replace("<!--// <![CDATA[", "").replace("// ]]> -->", "");
					String thisArtist = e.getElementsByTag("artist").text().replace("<!--// <![CDATA[", "").replace("// ]]> -->", "");
					String thisCover = e.getElementsByTag("cover").text();
					if (thisCover == null || thisCover.equals("")) thisCover = config_defaultAlbumArt;
                    String thisProgramStartTs = e.getElementsByTag("programStartTS").text();
                    outputString += thisTitle + "^" + thisArtist + "^" + thisCover + "^" + thisProgramStartTs;
                    // Records are joined by |, so two songs give "A^B^c.jpg^T1|C^D^e.jpg^T2". A
                    // failure returns whatever was built so far.
                    if (i < playlistElements.size() - 1) outputString += "|";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, "outputString = " + outputString);
			return outputString;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			progressDialog.dismiss();
			Intent showPlaylistIntent = new Intent(ActivityPlayer.this, ActivitySelectFile.class);
			// The same request code as the on-demand picker is used, so a result passes through
			// onActivityResult's field-count check.
			showPlaylistIntent.putExtra("fileList", result);
			showPlaylistIntent.putExtra("list_type", R.string.text_playlist_title);
			showPlaylistIntent.putExtra("config_adCampaignGetUrl", config_adCampaignGetUrl);
			showPlaylistIntent.putExtra("config_showAds", config_showAds);
			showPlaylistIntent.putExtra("config_playerAdvertisingMode", config_playerAdvertisingMode);
			showPlaylistIntent.putExtra("deviceType", deviceType);
			showPlaylistIntent.putExtra("config_bannerRotationFqcy", config_bannerRotationFqcy);
			showPlaylistIntent.putExtra("config_myCallSign", config_myCallSign);
			showPlaylistIntent.putExtra("config_geoCtCode", config_geoCtCode);
			showPlaylistIntent.putExtra("config_geoDmaCode", config_geoDmaCode);
			startActivityForResult(showPlaylistIntent, REQUEST_CODE_SELECT_ONDEMAND_FILE);
		}
	}	// playlist fetch task

	/**
	 * Counts the song position once a second from a start and a total in seconds, drives the time
	 * labels and seek bar, and near the end of a live song asks for new song info. Only an
	 * uncancelled on-demand file that runs past its total reaches onPostExecute, which applies
	 * repeat and shuffle; a cancelled task ends through onCancelled.
	 */
	private class SongTimerTask extends AsyncTask<String, String, Integer> {
		TextView theSongTime;
		TextView theSongDuration;
		SeekBar theSongProgress;
		int songTime;
		int songTot;
		@Override
		protected void onPreExecute() {
			songTime = 0;
			songTot = 0;
			theSongTime = (TextView) findViewById(R.id.text_songTime);
			theSongDuration = (TextView) findViewById(R.id.text_songDuration);
			theSongProgress = (SeekBar) findViewById(R.id.song_progress);
			// Seeking is allowed only for on-demand; live shows a disabled bar at zero.
			if (thisStreamType.equals("ondemand")) {
				theSongProgress.setEnabled(true);
			} else {
				theSongProgress.setEnabled(false);
				theSongProgress.setProgress(0);
			}
			theSongTime.setText("--:--");
			theSongDuration.setText("--:--");
		}
		
		@Override
		protected Integer doInBackground(final String... params) {
			songTime = 0;
			songTot = 0;
			try {
				// Values that are not numbers fall back to 0, so an empty duration gives a total
				// of 0.
				songTime = Integer.parseInt(params[0]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				songTime = 0;
			}
			try {
				songTot = (int) Math.round(Double.valueOf(params[1]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				songTot = 0;
			}
			
			// For remote on-demand files without a duration, the total is read from PlayerService
			// in milliseconds and turned into seconds, so 215000 gives 215.
			if (songTot == 0 && config_odXmlFeed.length() > 0) {
				songTot = (int) Math.round(PlayerService.getFileDuration() / 1000);
			}			
			
			boolean stopIt = false;
			while (stopIt == false) {
				// Check for finished
				if (songTime > songTot) {
					// Handle overshoot
					if (!thisStreamType.equals("ondemand")) {
						// Live streams keep counting past the expected total until cancelled, so
						// the padding check keeps asking for the next song.
						if (isCancelled()) return 1;
						try {
							Thread.sleep(1000);
							publishProgress(String.valueOf(songTime), String.valueOf(songTot));
							songTime++;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
					} else {
					    // An on-demand file ends once the count passes its total; with start 0 and
					    // total 215 it publishes 0 to 215 and then returns.
					    return 1;
					}
				} else if (isCancelled()) {
					stopIt = true;
				} else {
					try {
						Thread.sleep(1000);
						publishProgress(String.valueOf(songTime), String.valueOf(songTot));
						songTime++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			} // while
			return 1;
		}

		@Override
		protected void onProgressUpdate(final String... values) {
			// A cancelled task shows no further updates.
			if (isCancelled()) return;
			// Update TextView(s) and seekbar
			String curTime = "";
			String totTime = "";
			// Times show as mm:ss in UTC, so 125 shows as 02:05 and 3725 shows as 02:05 as well.
			// Negative positions show 00:00.
			SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// Catch negative progress for wrappers; display zero instead
			if (Integer.valueOf(values[0]) < 0) {
				curTime = formatter.format(new Date(0));
			} else {
				curTime = formatter.format(new Date(Integer.valueOf(values[0]) * 1000L));
			}
			totTime = formatter.format(new Date(Integer.valueOf(values[1]) * 1000L));
			
			theSongProgress.setMax(Integer.valueOf(values[1]));
			theSongProgress.setProgress(Integer.valueOf(values[0]));
			// The seek listener is set again on every tick. A user drag stops the on-demand stream
			// and stores the new position in milliseconds, and releasing the bar restarts playback
			// there.
			theSongProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (thisStreamType.equals("ondemand")) streamPlay();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (thisStreamType.equals("ondemand") && fromUser) {
						streamStop();
						thisSongPos = progress * 1000;
					}	
				}
			});

			theSongTime.setText(curTime);
			theSongDuration.setText(totTime);			

			// Check for padding
			if (((Integer.valueOf(values[0]) >= Integer.valueOf(values[1]) - config_songChange_hf_padding) ||
					Integer.valueOf(values[0]) <= 0) && (!thisStreamType.equals("ondemand"))) {
				// Live only: within config_songChange_hf_padding seconds of the end, or at
				// position 0 or below, each tick restarts the status poll. With a total of 200 and
				// padding of 10, polling runs from 190 on.
				doSongInfoUpdate();
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// If shuffle is off
			if (shuffleMode.equals("off")) {
				// Repeat one replays the same file. Repeat off stops local files and leaves remote
				// ones alone. Repeat all moves to the next file, wrapping from the last one to 0.
				if (repeatMode.equals("one")) {
					// Play THIS file again
					playThisFile(currentOdFile);
				} else if (repeatMode.equals("off")) {
					// Stop if local ondemand stream
					if (thisStreamType.equals("ondemand") && config_odXmlFeed.length() == 0) {
						streamStop();
					}
				} else if (repeatMode.equals("all")) {
					// Play next file, loop to first
					int odNumFiles = config_odFileList.split("\\|").length;
					if (currentOdFile + 1 < odNumFiles) {
						currentOdFile++;
					} else {
						currentOdFile = 0;
					}
					playThisFile(currentOdFile);
				}
			} else if (shuffleMode.equals("on")) {
				// Play a file at random
				int odNumFiles = config_odFileList.split("\\|").length;
				Random rand = new Random();
				// Shuffle may pick any file, including the one that just ended.
				currentOdFile = rand.nextInt(odNumFiles); 
				playThisFile(currentOdFile);
			}
			// Clear timer
			theSongTime.setText("--:--");
			theSongDuration.setText("--:--");
		}	// on post
		
		@Override 
		protected void onCancelled() {}	// on cancelled
	
	}	// class songTimerTask
	
	/**
	 * Sends a vote through Utils.castVote and shows the returned text as a toast.
	 */
	private class SongRateTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(final String... params) {
			String voteResponse = Utils.castVote(ActivityPlayer.this, params[0]);
			publishProgress(voteResponse);
			return voteResponse;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			Toast.makeText(ActivityPlayer.this, progress[0], Toast.LENGTH_SHORT).show();
		}
	}	// Vote task
	
	/**
	 * Feeds the on-demand cover strip from dataObjects: one view per file, with the on-air image
	 * at odFilePlaying and each cover sized coverSize square.
	 */
	private class HAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataObjects.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call, so convertView is never reused.
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.ondemand_item, parent, false);
        	TextView title = (TextView) retval.findViewById(R.id.od_title);
        	ImageView odCover = (ImageView) retval.findViewById(R.id.od_cover);
        	
        	if (somethingClicked) {
        		// After a click the strip scrolls once to the playing file, so file 3 with a 790
        		// px cover scrolls to 2370 px.
        		ondemandCover.scrollTo(odFilePlaying * (int) Math.round(coverSize));
        		somethingClicked = false;
        	}

        	String[] thisFileToken = dataObjects[position].split("\\^");
        	
			if (odFilePlaying == position) {
				mPicasso.load(R.drawable.on_air)
				.resize((int) Math.round(coverSize), (int) Math.round(coverSize))
				.into(odCover);
			} else {
                mPicasso.load(thisFileToken[2])
                .resize((int) Math.round(coverSize), (int) Math.round(coverSize))
                .into(odCover);
			}
			
        	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) Math.round(coverSize), (int) Math.round(coverSize));
        	odCover.setLayoutParams(layoutParams);
			
        	title.setText(thisFileToken[0]);
        	TextView theTitle = (TextView) findViewById(R.id.song_title);
        	TextView theArtist = (TextView) findViewById(R.id.song_artist);
    		// The title and artist views stay hidden while the on-demand strip is shown.
    		theTitle.setVisibility(View.GONE);
    		theArtist.setVisibility(View.GONE);
        	return retval;
        }
	}

	/**
	 * Sends a GET to the given URL to log a banner engagement. The response is ignored, and I/O
	 * errors are only printed.
	 */
	private class EngagementLogTask extends AsyncTask<String, String, String> {	
		@Override
		protected String doInBackground(final String... params) {
			try {
				Jsoup.connect(params[0]).get();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}
	}	// Banner engagement log

	/**
	 * Receives each cover loaded for the player and pushes it, with songTitle, songArtist and
	 * songDuration, to the cover view, title, artist, notification and lock-screen client. It is
	 * kept in a field because Picasso holds a Target only weakly.
	 */
	private final Target updateAllMeta = new Target() {
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {}
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {}
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			if (!bitmap.isRecycled()) {
				theCover.setImageBitmap(bitmap);
				// While ara audio plays, only the cover changes; the text and metadata keep their
				// last values.
				if (!isPlayingAra) {
					Log.d(TAG, "Updating all metadata.");
					if (songTitle != null) {
						theTitle.setMarqueeRepeatLimit(-1);
						theTitle.setSelected(true);
						theTitle.setText(songTitle);
						theTitle.setWidth((int) coverSize);
						theTitle.setGravity(Gravity.CENTER_HORIZONTAL);
					} 
					if (songArtist != null) {
						theArtist.setMarqueeRepeatLimit(-1);
						theArtist.setSelected(true);
						theArtist.setText(songArtist);
						theArtist.setWidth((int) coverSize);
						theArtist.setGravity(Gravity.CENTER_HORIZONTAL);
					}
					
					// Construct notification string
					String notificationString = null;
					// The notification text is the title, with " - Artist" added when an artist is
					// set; it falls back to the station slogan only when both are null.
					if (songTitle != null) notificationString = songTitle;
					if (songArtist != null) notificationString += " - " + songArtist;
					if (notificationString != null) {
						notificationBuilder.setContentText(notificationString);
					} else {
						notificationBuilder.setContentText(config_stationSlogan);
					}
					
					// Update Notification and MRC
				    try {
				        // The notification icon is the cover scaled to the platform's large-icon
				        // size.
				        notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(
				                bitmap,		// Source
				                getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),	// Width
				                getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),	// Height
				                true)	// Filter
				        ); 
				    } catch (RuntimeException e) {
				        e.printStackTrace();
				    }
			    
				    // The notification is re-posted only in the background; in the foreground it
				    // stays cancelled.
				    if (ActivityPlayer.this.isRunningBackground)
				        notificationManager.notify(0, notificationBuilder.build());
				    
				    // The duration goes to the lock screen as songDuration rounded to a whole
				    // number, or 0 when songDuration is empty.
				    try {
						// update the remote control client's metadata
						mRemoteControlClientCompat.editMetadata(true)
						.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, songArtist)
						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songTitle)
						.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, songDuration.length() > 0 ? Math.round(Double.valueOf(songDuration)) : 0)
						.apply();
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				}
			}
		}
	};	// cover load Target
	
}
