/*
 * Checks the banners three kinds of station show and the blackout handling of a live stream,
 * driving the app through Phone. The tests read what is on screen, either HTML in a WebView or a
 * campaign id taken from the player's private field, and check the impressions StationServer
 * records. For blackouts, check() lines real time up with a 12-second cycle whose first half is
 * treated as a window, then steps the looper clock to the service's next 30-second check.
 * firstCheck must be set right after launch, before check() is called.
 */
package com.talvarex.wmie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import stationstub.StationServer;

/** Jobs 20 and 21: banners (STN, SEQ, ADN) and blackouts. The helpers here serve PlaybackTest too. */
@RunWith(RobolectricTestRunner.class)
public class BannersTest {
    /**
     * The stream URL the blackout station's player is expected to pass to PlayerService as
     * streamSrc.
     */
    private static final String BLK = PlaybackTest.M + "live_zblk.mp3";
    private final Phone phone = new Phone();
    /**
     * Uptime of the service's first status check; check() counts its 30-second period from here.
     */
    private long firstCheck;

    @After
    public void endTheApp() {
        phone.close();
    }

    /**
     * Reads a private field of the object's own class, not of its superclasses, so a missing or
     * renamed field fails the test as an AssertionError.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The banner shown: "html" with the stand-in's HTML in the WebView, or the campaign of the image
     * in the ImageView. (No pixels: another graphics mode is another sandbox, with its own
     * StationServer statics.)
     */
    private static String banner(ActivityPlayer p) {
        WebView html = p.findViewById(R.id.custom_script_banner);
        ImageView image = p.findViewById(R.id.custom_banner);
        if (html.isShown()) {
            ShadowWebView.LoadData data = shadowOf(html).getLastLoadData();
            // Counts as HTML only when the loaded page holds the sponsor link and the image banner
            // is hidden at the same time.
            return data != null && data.data.contains(">Visit our sponsor</a>") && !image.isShown() ? "html" : "";
        }
        return image.isShown() && image.getDrawable() != null ? (String) field(p, "bnrAdCampaignId") : "";
    }

    @Test
    public void stationBannersRotateShowHtmlAndATappedImageIsLoggedAndOpened() throws Exception {
        ActivityPlayer p = phone.zliv(15);
        assertTrue(phone.until(() -> ((TextView) p.findViewById(R.id.song_title)).length() > 0 && !banner(p).isEmpty(), 20000));
        // With a condition that is never true, this only moves real time and the clock on by about
        // 1.5 s.
        phone.until(() -> false, 1500);
        Set<String> seen = new HashSet<String>();
        boolean tapped = false;
        // At most six rotations; it stops early once all three banners have been seen and one
        // image banner has been tapped.
        for (int turn = 0; turn < 6 && !(seen.size() == 3 && tapped); turn++) {
            String shown = banner(p);
            seen.add(shown);
            // Only the image campaigns' ids start with "50"; the HTML banner reports "html".
            if (!tapped && shown.startsWith("50")) {
                int logged = StationServer.impressions().size();
                p.findViewById(R.id.custom_banner).performClick();
                phone.follow();
                assertTrue(phone.until(() -> StationServer.impressions().size() > logged, 10000));
                Map<String, String> click = StationServer.impressions().get(logged);
                assertEquals(shown, click.get("adCampaignId"));
                assertEquals("ZLIV", click.get("stationCallSign"));
                // The expected link follows the tapped campaign: 5001 opens sponsor1, the other
                // image opens sponsor3.
                String link = "http://localhost:8765/page?callSign=ZLIV&p=sponsor" + (shown.equals("5001") ? 1 : 3);
                assertEquals(link, phone.outside.get(phone.outside.size() - 1).getDataString());
                tapped = true;
            }
            // the rotation period
            phone.step(30000);
            // Each rotation must bring a banner different from the one shown before it.
            assertTrue(phone.until(() -> !banner(p).isEmpty() && !banner(p).equals(shown), 15000));
        }
        assertEquals(new HashSet<String>(Arrays.asList("5001", "html", "5003")), seen);
        assertTrue(tapped);
        // the banners, like the player's other results, come from no other app
        int own = 0;
        for (ShadowApplication.Wrapper w : shadowOf(phone.app).getRegisteredReceivers()) {
            if (!w.intentFilter.getAction(0).startsWith("com.talvarex.wmie.")) continue;
            // Each of the app's own receivers must carry RECEIVER_NOT_EXPORTED; the action is the
            // failure message.
            assertNotEquals(w.intentFilter.getAction(0), 0, w.flags & android.content.Context.RECEIVER_NOT_EXPORTED);
            own++;
        }
        assertEquals(4, own);
    }

    @Test
    public void aSeqStationWithoutItsOwnBannerFallsBackToTheAdView() {
        assertAdView(phone.onDemandPlayer());
    }

    @Test
    public void anAdnStationShowsTheAdView() {
        phone.launch("ZOFF", "off-4004");
        assertAdView(phone.await(ActivityPlayer.class, 20000));
        // This kind of station never starts the banner service.
        assertNull(phone.service(BannerService.class));
    }

    private void assertAdView(ActivityPlayer p) {
        AdView ad = p.findViewById(R.id.adView);
        assertTrue(phone.until(() -> ad.isShown() && "Ad".contentEquals(ad.getText()), 10000));
        assertFalse(p.findViewById(R.id.custom_banner).isShown());
        assertFalse(p.findViewById(R.id.custom_script_banner).isShown());
    }

    /**
     * Waits until the stand-in is in (or out of) a blackout window, then moves the clock to the
     * service's next check (every 30 s from its first); gives the window's end as the player shows it.
     */
    private String check(boolean blackout) throws InterruptedException {
        long t;
        while (((t = System.currentTimeMillis()) % 12000 < 6000) != blackout || t % 6000 < 500 || t % 6000 > 4000) Thread.sleep(100);
        long now = SystemClock.uptimeMillis();
        // Example: 47000 ms after the first check, 47000 % 30000 = 17000, so it steps 13000 ms and
        // lands on the check at 60000.
        phone.step(30000 - (now - firstCheck) % 30000);
        // Example: t = 120003000 gives t % 12000 = 3000, a window that ends at 120006000.
        return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date(t - t % 12000 + 6000));
    }

    private boolean plays() {
        return PlayerService.isPlaying && phone.service(PlayerService.class) != null
                && BLK.equals(phone.services.get(PlayerService.class.getName()).getIntent().getStringExtra("streamSrc"));
    }

    @Test
    public void aBlackoutStopsTheStreamWithItsEndTimeAlsoAfterAnotherScreenAndItsEndPlaysItAgain() throws Exception {
        // One hour of audio with no preparation delay, so the stream cannot end on its own during
        // the test.
        phone.media.put(BLK, new ShadowMediaPlayer.MediaInfo(3600000, 0));
        phone.launch("ZBLK", "blk-5005");
        ActivityPlayer p = phone.await(ActivityPlayer.class, 20000);
        phone.follow();
        firstCheck = SystemClock.uptimeMillis();
        check(false);
        if (!phone.until(this::plays, 3000)) {
            // started during a window, the player waits for the listener to press play
            p.findViewById(R.id.button_transport).performClick();
            phone.follow();
        }
        assertTrue(phone.until(this::plays, 5000));
        for (int pass = 0; pass < 2; pass++) {
            // Kept so that only a dialog raised after this point counts.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            String text = p.getString(R.string.text_blackout_mode) + " " + check(true);
            assertTrue(phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                    && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000));
            // The blackout has stopped playback.
            assertFalse(PlayerService.isPlaying);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            check(false);
            // Once the window is over, the next check starts the same stream again.
            assertTrue(phone.until(this::plays, 5000));
            // Only the first pass visits another screen, so the second pass shows that blackouts
            // still work after coming back.
            if (pass == 0) {
                // to the station info and back
                p.findViewById(R.id.icon_info).performClick();
                phone.follow();
                assertTrue(phone.top() instanceof ActivityStationInfo);
                phone.top().onBackPressed();
                phone.follow();
                assertSame(p, phone.top());
            }
        }
    }
}
