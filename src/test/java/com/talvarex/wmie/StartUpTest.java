/*
 * Covers start-up from the splash screen: saving the station config, the wrong-token alert, the
 * station menu, preroll banners, video and audio prerolls and the landscape layout. Each test
 * registers any fake media in phone.media or phone.unplayable, launches the splash for a station
 * and token, then waits on views or the top activity with phone.until, phone.step and phone.await.
 * endTheApp closes the phone after every test.
 */
package com.talvarex.wmie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** Jobs 1-5 and 24: start-up, the station menu, preroll ads, landscape. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final Phone phone = new Phone();

    @After
    public void endTheApp() {
        phone.close();
    }

    @Test
    public void startUpSavesTheConfigAndOpensThePlayer() {
        // ZBLK's start-up saves the call sign, stream URL and menu items in stationConfig, then
        // destroys the splash.
        ActivitySplashScreen splash = phone.launch("ZBLK", "blk-5005");
        assertEquals("Cirrus® Mobile Player 1.0 / 1", ((TextView) splash.findViewById(R.id.appAboutLabel)).getText().toString());
        phone.await(ActivityPlayer.class, 20000);
        SharedPreferences prefs = phone.app.getSharedPreferences("stationConfig", Context.MODE_PRIVATE);
        assertEquals("ZBLK", prefs.getString("config_myCallSign", ""));
        assertEquals("http://localhost:8765/media/live_zblk.mp3", prefs.getString("config_streamUrl", ""));
        assertTrue(prefs.getString("config_menuItems", "").endsWith("exit|106"));
        assertTrue(splash.isDestroyed());
    }

    @Test
    public void aWrongTokenGivesTheCantConnectAlertAndNoPlayer() {
        ActivitySplashScreen splash = phone.launch("ZLIV", "wrong");
        assertTrue(phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        assertEquals(splash.getString(R.string.text_cant_connect_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Five more seconds leave the splash on top; only the alert's positive button finishes it.
        phone.step(5000);
        assertSame(splash, phone.top());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        phone.follow();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aStationPickedFromTheMenuRestartsTheSplashForIt() {
        phone.launch(null, null);
        assertTrue(phone.until(() -> ShadowDialog.getLatestDialog() != null, 20000));
        ListView stations = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_stations);
        // Row 1 of the station menu is Live 99 Hits; picking it restarts the splash with ZLIV's
        // call sign and token.
        assertEquals("Live 99 Hits", stations.getAdapter().getItem(1));
        stations.performItemClick(null, 1, 1);
        phone.follow();
        ActivitySplashScreen picked = (ActivitySplashScreen) phone.top();
        assertEquals("ZLIV", picked.getIntent().getStringExtra("this_callsign"));
        assertEquals("liv-2002", picked.getIntent().getStringExtra("this_authtoken"));
    }

    /**
     * Ready once the banner's close button exists and its timer shows text.
     */
    private ActivitySplashScreen prerollBanner() {
        ActivitySplashScreen splash = phone.launch("ZLIV", "liv-2002");
        assertTrue(phone.until(() -> splash.findViewById(R.id.btnClose) != null
                && ((TextView) splash.findViewById(R.id.preroll_timer)).getText().length() > 0, 20000));
        return splash;
    }

    @Test
    public void thePrerollBannerShowsItsTimerAndCloses() {
        ActivitySplashScreen splash = prerollBanner();
        assertTrue(((TextView) splash.findViewById(R.id.preroll_timer)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(phone.until(() -> ((android.widget.ImageView) splash.findViewById(R.id.prb_image)).getDrawable() != null, 10000));
        splash.findViewById(R.id.btnClose).performClick();
        phone.follow();
        assertTrue(phone.top() instanceof ActivityPlayer);
    }

    @Test
    public void thePrerollBannerOpensItsLinkAndTimesOut() {
        ActivitySplashScreen splash = prerollBanner();
        // Tapping the banner image sends out its link, and after 5000 more ms the banner times out
        // into the player.
        splash.findViewById(R.id.prb_image).performClick();
        phone.follow();
        Intent link = phone.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:8765/page?callSign=ZLIV&p=preroll", link.getDataString());
        phone.step(5000);
        assertTrue(phone.top() instanceof ActivityPlayer);
    }

    @Test
    public void seqAsksForVideoAndAudioAtOnceAndPlaysThemInTurn() {
        // The video lasts 3000 ms after a 500 ms preparation delay; the audio lasts 2000 ms.
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(3000, 500);
        phone.media.put("http://localhost:8765/media/prv_zods.mp4", video);
        phone.media.put("http://localhost:8765/media/pra_zods.mp3", new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivitySplashScreen splash = phone.launch("ZODS", "ods-3003");
        assertTrue(phone.until(() -> splash.findViewById(R.id.video_surface) != null
                && splash.findViewById(R.id.video_surface).getVisibility() == View.VISIBLE, 20000));
        SurfaceView surface = (SurfaceView) splash.findViewById(R.id.video_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        long before = SystemClock.uptimeMillis();
        // Calling every surface callback must not move the clock, showing the main thread doesn't
        // wait on the video.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        assertEquals("the main thread doesn't wait for the video", before, SystemClock.uptimeMillis());
        // At 1000 ms the preroll timer shows and the player isn't open; after 4000 ms in all, past
        // 500 + 3000, the video surface is gone.
        phone.step(1000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.preroll_timer).getVisibility());
        assertFalse(phone.top() instanceof ActivityPlayer);
        phone.step(3000);
        // the video has ended: the audio plays with its image, then the player opens
        assertEquals(View.GONE, surface.getVisibility());
        assertFalse(phone.top() instanceof ActivityPlayer);
        phone.await(ActivityPlayer.class, 10000);
    }

    @Test
    public void aPrerollAudioThatFailsOrGetsNoFocusStillReachesThePlayer() {
        String pra = "http://localhost:8765/media/pra_zpra.mp3";
        // A 20000 ms audio that fails with an unknown error at 500 ms.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(20000, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        phone.media.put(pra, broken);
        // an error while it plays, a source that can't be set, no audio focus
        for (int pass = 0; pass < 3; pass++) {
            if (pass == 1) phone.unplayable.add(pra);
            if (pass == 2) {
                phone.unplayable.clear();
                shadowOf((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
            }
            ActivitySplashScreen splash = phone.launch("ZPRA", "pra-6006");
            assertTrue(phone.until(() -> splash.findViewById(R.id.prb_image) != null, 20000));
            assertEquals(View.GONE, splash.findViewById(R.id.video_surface).getVisibility());
            phone.await(ActivityPlayer.class, 5000);
        }
    }

    @Test
    public void thePlayerTakesItsLandscapeLayoutOnRotation() {
        phone.launch("ZBLK", "blk-5005");
        ActivityPlayer player = phone.await(ActivityPlayer.class, 20000);
        View cover = player.findViewById(R.id.song_cover);
        assertSame(cover.getParent(), player.findViewById(R.id.song_title).getParent());
        // The landscape qualifier plus a configuration change puts cover and title under different
        // parents, and the same activity stays on top.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(player.getResources().getConfiguration());
        phone.stack.get(phone.stack.size() - 1).configurationChange(landscape);
        assertNotSame(player.findViewById(R.id.song_cover).getParent(), player.findViewById(R.id.song_title).getParent());
        assertSame(player, phone.top());
    }
}
