/*
 * Exercises playback end to end under Robolectric: each test prepares fake media in phone.media
 * (duration and preparation delay) or marks sources in phone.unplayable, launches a station
 * through the shared Phone, then clicks views, sends broadcasts or picks menu entries and checks
 * what PlayerService plays, plus the alerts, toasts, notifications and outgoing intents that
 * follow. The helpers hold the common checks: plays compares a source with phone.playing(), and
 * stopped needs both the static PlayerService.isPlaying flag down and no running service. Media
 * entries must be put before the launch that uses them, and endTheApp closes the phone after every
 * test.
 */
package com.talvarex.wmie;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.*;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import java.time.Duration;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Jobs 6, 7, 8, 11, 12, 19, 22, 23, and the rules of PlayerService and MusicIntentReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * M is the media base URL; LIVE is ZPRA's live stream, the key used in phone.media and
     * phone.unplayable and the value compared with phone.playing().
     */
    static final String M = "http://localhost:8765/media/", LIVE = M + "live_zpra.mp3";
    /**
     * JUnit builds a new test instance per test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    /** ZPRA: live, no status, no ads but its preroll audio, made short. */
    private ActivityPlayer zpra() {
        // The preroll audio lasts 500 ms with no preparation delay, so start-up reaches the player
        // quickly; it must be registered before launch.
        phone.media.put(M + "pra_zpra.mp3", new ShadowMediaPlayer.MediaInfo(500, 0));
        phone.launch("ZPRA", "pra-6006");
        return phone.await(ActivityPlayer.class, 20000);
    }

    @After
    public void endTheApp() {
        phone.close();
    }

    /**
     * Waits up to 30000 ms for a non-empty title, then returns the title at index 0 and the artist
     * at index 1.
     */
    private String[] song(Activity p) {
        TextView title = p.findViewById(R.id.song_title);
        assertTrue(phone.until(() -> title.getText().length() > 0, 30000));
        return new String[] {title.getText().toString(), ((TextView) p.findViewById(R.id.song_artist)).getText().toString()};
    }

    private boolean plays(String src) {
        return src.equals(phone.playing());
    }

    private boolean stopped() {
        // Both conditions are needed: the flag alone could be down while a PlayerService instance
        // is still running.
        return !PlayerService.isPlaying && phone.service(PlayerService.class) == null;
    }

    private void click(View v) {
        // phone.follow() runs after the click so the activities, dialogs or intents it set off
        // exist before the caller asserts on them.
        v.performClick();
        phone.follow();
    }

    /**
     * Returns the message of the latest alert dialog, or null when none has been shown.
     */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /**
     * The most recent entry in phone.outside; fails with an index error if nothing was recorded.
     */
    private Intent out() {
        return phone.outside.get(phone.outside.size() - 1);
    }

    @Test
    public void aBadStreamAlertsTheTransportPlaysAndStopsAndAnEndedStreamRestartsOnce() {
        // LIVE is both unplayable and given a 3000 ms length: the first start fails and alerts,
        // and once cleared it plays and ends after 3 s.
        phone.unplayable.add(LIVE);
        phone.media.put(LIVE, new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityPlayer p = zpra();
        assertTrue(phone.until(() -> alert() != null, 10000));
        assertEquals(p.getString(R.string.text_stream_failed), alert());
        assertFalse(PlayerService.isPlaying);
        // Clearing the source lets the transport button's later starts succeed.
        phone.unplayable.clear();
        // The transport button toggles: play, stop, then play again before the stream is left to
        // end.
        click(p.findViewById(R.id.button_transport));
        assertTrue(plays(LIVE));
        click(p.findViewById(R.id.button_transport));
        assertTrue(stopped());
        click(p.findViewById(R.id.button_transport));
        assertTrue(plays(LIVE));
        // the stream ends: one needs_restart, heard once, starts it once again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // Counts broadcasts whose PLAYERSERVICE_MESSAGE extra is "needs_restart"; exactly one must
        // have been sent.
        assertEquals(1, shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> "needs_restart".equals(i.getStringExtra("PLAYERSERVICE_MESSAGE"))).count());
        // The restart is only recorded as a started-service intent, so the test replays it through
        // the app and phone.follow() to see the stream play again.
        Intent restart = shadowOf(phone.app).getNextStartedService();
        assertNotNull(restart);
        assertNull(shadowOf(phone.app).getNextStartedService());
        phone.app.startService(restart);
        phone.follow();
        assertTrue(plays(LIVE));
    }

    @Test
    public void withoutStatusShareOffersTheStationAndBuyIsHidden() {
        ActivityPlayer p = zpra();
        // ZPRA has no status feed, so the song-action dialog has no song to buy and the share
        // button names the station instead.
        click(p.findViewById(R.id.button_song_action));
        Dialog actions = ShadowDialog.getLatestDialog();
        assertFalse(actions.findViewById(R.id.button_buy_song).isShown());
        TextView share = actions.findViewById(R.id.button_share_song);
        assertEquals(p.getString(R.string.text_share_station), share.getText().toString());
        click(share);
        Intent sent = out().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listening to ZPRA http://station-links.example/ZPRA", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withOnDemandFillABadLiveStreamPlaysTheFirstOnDemandFile() throws Exception {
        // ZLIV's live stream is made unplayable so the on-demand fill takes over; no alert may
        // appear.
        phone.unplayable.add(M + "live_zliv.mp3");
        ActivityPlayer p = phone.zliv(12);
        assertTrue(phone.until(() -> plays(M + "od_zliv_1.mp3"), 20000));
        assertEquals("ON DEMAND", ((TextView) p.findViewById(R.id.stream_type)).getText().toString());
        assertNull(alert());
    }

    @Test
    public void theSongShowsInTheViewsTheLockScreenAndTheNotification() throws Exception {
        ActivityPlayer p = phone.zliv(12);
        String[] song = song(p);
        assertTrue(Arrays.asList("Northern Lights|Ada Frost", "City Rain|The Wet Streets", "Slow Tide|Harbor Lane")
                .contains(song[0] + "|" + song[1]));
        TextView time = p.findViewById(R.id.text_songTime);
        // Waits for the elapsed time to read as mm:ss, then for it to change, which shows the song
        // timer is running.
        assertTrue(phone.until(() -> time.getText().toString().matches("\\d\\d:\\d\\d"), 5000));
        // the feed's 19.6 s, rounded
        assertEquals("00:20", Phone.text(p, R.id.text_songDuration));
        String t0 = time.getText().toString();
        assertTrue(phone.until(() -> !time.getText().toString().equals(t0), 5000));
        // the lock screen's metadata, as the framework's client holds it
        Bundle meta = (Bundle) BannersTest.field(((RemoteControlClientCompat) BannersTest.field(p, "mRemoteControlClientCompat")).getActualRemoteControlClient(), "mMetadata");
        assertEquals(song[0], meta.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        assertEquals(song[1], meta.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
        // The notification is read only after the top activity is paused.
        phone.stack.get(phone.stack.size() - 1).pause();
        Notification n = shadowOf((NotificationManager) p.getSystemService(Activity.NOTIFICATION_SERVICE)).getNotification(0);
        // The notification text joins title and artist with " - ".
        assertEquals(song[0] + " - " + song[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * True only when the private araMediaPlayer exists, is in the STARTED state and its source is
     * ZLIV's replacement audio.
     */
    private static boolean araPlays(ActivityPlayer p) {
        MediaPlayer ara = (MediaPlayer) BannersTest.field(p, "araMediaPlayer");
        return ara != null && shadowOf(ara).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(ara).getDataSource().equals(DataSource.toDataSource(M + "ara_zliv.mp3"));
    }

    /** ZLIV's player once its ad break plays the replacement audio in place of the stream. */
    private ActivityPlayer adBreak() throws Exception {
        // A 600000 ms replacement audio cannot end during the wait, so the program's return comes
        // from the break ending, not the file.
        phone.media.put(M + "ara_zliv.mp3", new ShadowMediaPlayer.MediaInfo(600000, 0));
        // a stream that doesn't end: each restart would set the song timer back to the song's start
        phone.media.put(M + "live_zliv.mp3", new ShadowMediaPlayer.MediaInfo(600000, 0));
        ActivityPlayer p = phone.zliv(0);
        // the stand-in's break comes every 70 s
        assertTrue(phone.until(() -> araPlays(p) && stopped(), 85000));
        return p;
    }

    @Test
    public void anAdBreakPlaysTheReplacementAudioAndTheProgramTheStreamAgain() throws Exception {
        ActivityPlayer p = adBreak();
        // After the break, the live stream must play again within 30000 ms and the replacement
        // audio must be stopped.
        assertTrue(phone.until(() -> plays(M + "live_zliv.mp3"), 30000));
        assertFalse(araPlays(p));
    }

    @Test
    public void anAdBreakWhoseAdServerFailsLeavesTheOnDemandFilesPlayable() throws Exception {
        phone.media.put(M + "live_zliv.mp3", new ShadowMediaPlayer.MediaInfo(600000, 0));
        ActivityPlayer p = phone.zliv(12);
        // The ad campaign URL points to a path with no ad, written before the player is paused and
        // resumed.
        p.getSharedPreferences("stationConfig", 0).edit().putString("config_adCampaignGetUrl", "http://localhost:8765/none").commit();
        phone.stack.get(phone.stack.size() - 1).pause().resume();
        // into the break (40-50 s of every 70 s) by two status checks
        assertTrue(phone.until(() -> System.currentTimeMillis() / 1000 % 70 >= 44 && System.currentTimeMillis() / 1000 % 70 < 49, 85000));
        phone.menu(p, "ON DEMAND");
        // each status check in the break looks the ad up again; a tap while a lookup runs is refused
        assertTrue(phone.until(() -> !(Boolean) BannersTest.field(p, "isPlayingAra"), 5000));
        phone.tapCover(p, 0);
        assertTrue(plays(M + "od_zliv_1.mp3"));
    }

    @Test
    public void stopDuringAnAdBreakStopsTheReplacementAudio() throws Exception {
        ActivityPlayer p = adBreak();
        click(p.findViewById(R.id.button_transport));
        // The condition is never true, so this just lets 3000 ms pass; the result is ignored.
        phone.until(() -> false, 3000);
        assertFalse(araPlays(p));
        assertTrue(stopped());
    }

    @Test
    public void aVoteShowsTheServersAnswerAndASecondIsRefused() throws Exception {
        ActivityPlayer p = phone.zliv(10);
        // The expected toast embeds the current song's title from the screen.
        String answer = "Thanks! Your vote (up) for " + song(p)[0] + " was counted.";
        click(p.findViewById(R.id.button_voteup));
        assertTrue(phone.until(() -> answer.equals(ShadowToast.getTextOfLatestToast()), 10000));
        click(p.findViewById(R.id.button_votedown));
        // The second vote, even the other way, is refused locally and shows the already-submitted
        // text at once.
        assertEquals(p.getString(R.string.text_rating_already_submitted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSongActionsBuyInTheMarketAndShareTheSong() throws Exception {
        ActivityPlayer p = phone.zliv(10);
        String[] song = song(p);
        click(p.findViewById(R.id.button_song_action));
        Dialog actions = ShadowDialog.getLatestDialog();
        click(actions.findViewById(R.id.button_buy_song));
        assertEquals(Intent.ACTION_VIEW, out().getAction());
        // The market search puts artist before title, joined with "+", and adds the music
        // category.
        assertEquals("https://market.android.com/search?q=" + song[1] + "+" + song[0] + "&c=music", out().getDataString());
        click(actions.findViewById(R.id.button_share_song));
        assertEquals(Intent.ACTION_CHOOSER, out().getAction());
        Intent share = out().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text comes wrapped in a chooser and names the artist and title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(song[1] + " - " + song[0]));
    }

    @Test
    public void exitFromTheMenuAndBackStopTheStreamAndEndTheProcess() {
        // Pass 0 leaves through the menu's last row, which must be EXIT; pass 1 uses the back
        // button.
        for (int pass = 0; pass < 2; pass++) {
            ActivityPlayer p = zpra();
            assertTrue(phone.until(() -> plays(LIVE), 10000));
            Runnable exit = pass == 1 ? p::onBackPressed : () -> {
                p.findViewById(R.id.icon_menu).performClick();
                ViewGroup rows = p.findViewById(R.id.slide_menu_items);
                View last = rows.getChildAt(rows.getChildCount() - 1);
                assertEquals("EXIT", ((TextView) last.findViewById(R.id.slide_menu_item_label)).getText().toString());
                last.performClick();
            };
            assertTrue(Phone.exits(exit));
            // After exit no notification may remain; the service must be stopped and the player
            // destroyed.
            assertTrue(shadowOf((NotificationManager) p.getSystemService(Activity.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
            phone.follow();
            assertTrue(stopped());
            assertTrue(p.isDestroyed());
        }
        // a start asked to end the app ends it the same way
        zpra();
        assertTrue(phone.until(() -> plays(LIVE), 10000));
        // A fresh ActivityPlayer built with the forceExit extra must end the app like the other
        // two ways.
        Intent forceExit = new Intent(phone.app, ActivityPlayer.class).putExtra("forceExit", true);
        assertTrue(Phone.exits(() -> org.robolectric.Robolectric.buildActivity(ActivityPlayer.class, forceExit).setup()));
        phone.follow();
        assertTrue(stopped());
    }

    @Test
    public void headsetKeysAndUnpluggingDriveTheOnDemandPlayer() {
        // The on-demand player starts with od_zods_1.mp3.
        phone.onDemandPlayer();
        assertTrue(phone.until(() -> plays(M + "od_zods_1.mp3"), 10000));
        // key, action (-1: headphones unplugged), the file playing after it (0: none)
        int[][] steps = {{KEYCODE_HEADSETHOOK, ACTION_DOWN, 0}, {KEYCODE_HEADSETHOOK, ACTION_DOWN, 1}, {KEYCODE_MEDIA_NEXT, ACTION_DOWN, 2},
                {KEYCODE_MEDIA_PREVIOUS, ACTION_DOWN, 1}, {KEYCODE_MEDIA_PREVIOUS, ACTION_DOWN, 3}, {0, -1, 0}, {KEYCODE_MEDIA_PLAY, ACTION_DOWN, 3},
                {KEYCODE_MEDIA_PAUSE, ACTION_UP, 3}, {KEYCODE_MEDIA_PAUSE, ACTION_DOWN, 0}, {KEYCODE_MEDIA_PLAY_PAUSE, ACTION_DOWN, 3},
                {KEYCODE_MEDIA_STOP, ACTION_DOWN, 0}};
        // Traced: HEADSETHOOK stops, then resumes file 1; NEXT gives 2; PREVIOUS gives 1, then 3;
        // unplugging stops; PLAY resumes 3; a PAUSE key-up is ignored; PAUSE down stops;
        // PLAY_PAUSE resumes 3; STOP stops.
        for (int[] step : steps) {
            phone.app.sendBroadcast(step[1] < 0 ? new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                    : new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(step[1], step[0])));
            // Each broadcast gets 300 ms before the state is checked, and each check names its key
            // and action if it fails.
            phone.step(300);
            assertTrue(step[0] + "/" + step[1], phone.until(() -> step[2] == 0 ? stopped() : plays(M + "od_zods_" + step[2] + ".mp3"), 5000));
        }
    }

    @Test
    public void aStationWithItsStreamOffShowsItsRemarkAndStartsNoPlayer() {
        // ZOFF's stream is off, so the server's remark shows as the alert, and the transport
        // button starts no service even after 2000 ms.
        phone.launch("ZOFF", "off-4004");
        ActivityPlayer p = phone.await(ActivityPlayer.class, 20000);
        assertTrue(phone.until(() -> alert() != null, 5000));
        assertEquals("Our stream is off the air for maintenance.\nPlease come back later.", alert());
        click(p.findViewById(R.id.button_transport));
        phone.step(2000);
        assertNull(phone.service(PlayerService.class));
        assertFalse(PlayerService.isPlaying);
    }
}
