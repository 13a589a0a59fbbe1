/*
 * Tests on-demand playback on the live station ZLIV and on an RSS station, through Phone. Covers,
 * prev/next, the file picker and the seek bar choose files. Each choice is checked against the
 * streamSrc, and where used the streamPos, of the intent that started PlayerService. End-of-file
 * behaviour is reached by seeking to the end of the bar. A new PlayerService instance then marks
 * that the app started the next file by itself. Media lengths are set in phone.media before
 * launch, because the media info provider reads them when the player prepares.
 */
package com.talvarex.wmie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** Job 10: on-demand covers, prev/next, a picked file, the seek bar, the RSS station; repeat and shuffle at a file's end. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {
    /**
     * The base URL under which StationServer serves the on-demand files.
     */
    private static final String MEDIA = "http://localhost:8765/media/";
    private final Phone phone = new Phone();

    /** ZLIV's player, with room before its ad break for the launch and a tap on a cover: the break refuses files. */
    private ActivityPlayer zliv() throws InterruptedException {
        for (int i = 1; i <= 3; i++) {
            // longer than the file list says: only the app's own timer ends a file
            phone.media.put(MEDIA + "od_zliv_" + i + ".mp3", new MediaInfo(600000, 0));
        }
        // Launches once at least 15 s remain before the ad break.
        return phone.zliv(15);
    }

    @After
    public void endTheApp() {
        phone.close();
    }

    /** What the player starts next on its own. */
    private String nextPlayed() {
        Service before = phone.service(PlayerService.class);
        // A restarted PlayerService is a new service object, which is how a start made by the app
        // itself is told apart from the one already running.
        assertTrue(phone.until(() -> phone.service(PlayerService.class) != before && phone.playing() != null, 15000));
        return phone.playing();
    }

    private void covers(ActivityPlayer player, String... titles) {
        AdapterView<?> covers = (AdapterView<?>) player.findViewById(R.id.od_song_cover);
        assertEquals(View.VISIBLE, covers.getVisibility());
        assertEquals(titles.length, covers.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Builds each cover view through the adapter, so the titles are checked without the
            // row being laid out.
            View cover = covers.getAdapter().getView(i, null, covers);
            assertEquals(titles[i], ((TextView) cover.findViewById(R.id.od_title)).getText().toString());
        }
    }

    /** Touches the seek bar at a fraction of its track, once the file's timer runs. */
    private int seek(ActivityPlayer player, float fraction) {
        SeekBar bar = (SeekBar) player.findViewById(R.id.song_progress);
        // The duration text starts with "-" until the file's timer runs.
        assertTrue(phone.until(() -> !Phone.text(player, R.id.text_songDuration).startsWith("-"), 10000));
        // Example: left and right padding 10 and width 210 give a 190-pixel track, so 0.5 touches
        // x = 10 + 95 = 105.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        phone.step(100);
        // The bar's progress is in seconds, since streamPos is checked as progress * 1000 ms.
        return bar.getProgress();
    }

    @Test
    public void onDemandCoversPrevNextAPickedFileAndTheSeekBarPlay() throws Exception {
        ActivityPlayer player = zliv();
        phone.menu(player, "ON DEMAND");
        covers(player, "Morning Show Replay", "Local News Hour", "Weekend Countdown");
        phone.tapCover(player, 1);
        assertEquals(MEDIA + "od_zliv_2.mp3", phone.playing());
        phone.click(player, R.id.button_next);
        assertEquals(MEDIA + "od_zliv_3.mp3", phone.playing());
        phone.click(player, R.id.button_next);
        // Next wraps from the last file to the first, and prev wraps back.
        assertEquals(MEDIA + "od_zliv_1.mp3", phone.playing());
        phone.click(player, R.id.button_prev);
        assertEquals(MEDIA + "od_zliv_3.mp3", phone.playing());

        phone.click(player, R.id.playlist_display);
        ActivitySelectFile files = phone.await(ActivitySelectFile.class, 5000);
        assertEquals("On demand", Phone.text(files, R.id.select_file_title));
        ListView list = (ListView) files.findViewById(R.id.select_file_list);
        assertEquals(3, list.getAdapter().getCount());
        // Picks the second entry of the three-file list.
        list.performItemClick(null, 1, 1);
        phone.step(100);
        phone.step(100);
        assertTrue(phone.top() instanceof ActivityPlayer);
        assertEquals(MEDIA + "od_zliv_2.mp3", phone.playing());

        int progress = seek(player, 0.5f);
        // A touch at the middle of the bar must land between 20 and 40.
        assertTrue("progress " + progress, progress > 20 && progress < 40);
        assertEquals(MEDIA + "od_zliv_2.mp3", phone.playing());
        // The seek restarts PlayerService at the new position, given in milliseconds.
        assertEquals(progress * 1000, phone.services.get(PlayerService.class.getName()).getIntent().getIntExtra("streamPos", -1));
        assertTrue(PlayerService.isPlaying);
    }

    @Test
    public void atTheEndOfAFileRepeatOffStopsRepeatOneAndAllAndShufflePlayOn() throws Exception {
        ActivityPlayer player = zliv();
        phone.menu(player, "ON DEMAND");
        // hold the main thread past a second, so that the live song timer's tick is queued when the tap cancels it
        Thread.sleep(1100);
        phone.tapCover(player, 0);
        assertEquals(MEDIA + "od_zliv_1.mp3", phone.playing());
        // repeat off: a file of the station's list stops at its end
        seek(player, 1f);
        assertTrue(phone.until(() -> phone.playing() == null, 15000));
        assertFalse(PlayerService.isPlaying);

        phone.click(player, R.id.button_next);
        assertEquals(MEDIA + "od_zliv_2.mp3", phone.playing());
        // One tap turns repeat on for the current file.
        phone.click(player, R.id.button_repeat);
        seek(player, 1f);
        assertEquals("repeat one", MEDIA + "od_zliv_2.mp3", nextPlayed());

        // A second tap switches to repeat all, which wraps from the last file to the first.
        phone.click(player, R.id.button_repeat);
        phone.click(player, R.id.button_next);
        assertEquals(MEDIA + "od_zliv_3.mp3", phone.playing());
        seek(player, 1f);
        assertEquals("repeat all wraps", MEDIA + "od_zliv_1.mp3", nextPlayed());

        phone.click(player, R.id.button_shuffle);
        seek(player, 1f);
        // With shuffle on, any of the three files may come next.
        assertTrue(nextPlayed().matches(MEDIA + "od_zliv_[123]\\.mp3"));
    }

    @Test
    public void theRssStationListsItsItemsAndFindsTheirEndFromThePlayer() {
        int[] seconds = {3, 6, 3};
        // Lengths of 3, 6 and 3 seconds, so each duration shown can only come from its own file.
        for (int i = 1; i <= 3; i++) phone.media.put(MEDIA + "od_zods_" + i + ".mp3", new MediaInfo(seconds[i - 1] * 1000, 0));
        ActivityPlayer player = phone.onDemandPlayer();
        phone.step(100);
        assertEquals(MEDIA + "od_zods_1.mp3", phone.playing());
        covers(player, "Talk Episode 1", "Talk Episode 2", "Talk Episode 3");
        // the feed gives no durations: each item's end comes from its own file, then repeat all goes round
        TextView duration = (TextView) player.findViewById(R.id.text_songDuration);
        assertTrue(phone.until(() -> duration.getText().toString().equals("00:03"), 5000));
        // Two taps select repeat all, as in the test above.
        phone.click(player, R.id.button_repeat);
        phone.click(player, R.id.button_repeat);
        phone.tapCover(player, 1);
        assertEquals(MEDIA + "od_zods_2.mp3", phone.playing());
        assertTrue(phone.until(() -> duration.getText().toString().equals("00:06"), 5000));
        long shown = System.currentTimeMillis();
        assertEquals(MEDIA + "od_zods_3.mp3", nextPlayed());
        // The 6-second file must run at least 4 s of real time before the next one starts, so its
        // end comes from the player and not from an empty duration.
        assertTrue(System.currentTimeMillis() - shown >= 4000);
        assertTrue(phone.until(() -> duration.getText().toString().equals("00:03"), 5000));
        assertEquals(MEDIA + "od_zods_1.mp3", nextPlayed());
    }
}
