/*
 * Checks the player's secondary screens under Robolectric: each test opens a player through the
 * shared Phone, taps an icon or a slide-menu entry and then checks the activity, dialog or
 * outgoing intent that appears. Phone's helpers carry the plumbing: await waits for an activity
 * type, menu picks a labelled menu row, menuRows and label read the menu, and outside collects
 * intents sent out of the app. endTheApp closes the phone after every test.
 */
package com.talvarex.wmie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9, 13, 14, 17 and 18: the player's screens (job 10 is in OnDemandTest). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Phone phone = new Phone();

    @After
    public void endTheApp() {
        phone.close();
    }

    @Test
    public void theTrackListButtonListsTheRecentlyPlayedSongs() {
        // livePlayer gives a player for the ZLIV station, whose song schedule loops through three
        // songs.
        ActivityPlayer player = phone.livePlayer();
        phone.click(player, R.id.playlist_display);
        ActivitySelectFile list = phone.await(ActivitySelectFile.class, 20000);
        assertEquals("Recently played", Phone.text(list, R.id.select_file_title));
        ListView songs = (ListView) list.findViewById(R.id.select_file_list);
        assertEquals(5, songs.getAdapter().getCount());
        // most recent first: the schedule's songs backwards
        List<String> loop = Arrays.asList("Slow Tide^Harbor Lane", "City Rain^The Wet Streets", "Northern Lights^Ada Frost");
        // Each row is a ^-separated string of four fields, title and artist first; the first row
        // fixes where the loop starts.
        String[] song = ((String) songs.getAdapter().getItem(0)).split("\\^");
        int first = loop.indexOf(song[0] + "^" + song[1]);
        assertTrue(first >= 0);
        // Rows step through the loop modulo 3: if row 0 is City Rain (index 1), rows 0 to 4 use
        // indices 1, 2, 0, 1, 2.
        for (int i = 0; i < 5; i++) {
            song = ((String) songs.getAdapter().getItem(i)).split("\\^");
            assertEquals(4, song.length);
            assertEquals(loop.get((first + i) % 3), song[0] + "^" + song[1]);
        }
        // The adapter's own view for row 0 must show its title.
        View row = songs.getAdapter().getView(0, null, songs);
        assertEquals(loop.get(first).split("\\^")[0], ((TextView) row.findViewById(R.id.select_file_item_title)).getText().toString());
        // a recently played song is not a file to play
        songs.performItemClick(row, 0, 0);
        phone.step(100);
        assertTrue(phone.top() instanceof ActivityPlayer);
        // odFilePlaying stays -1 because no on-demand file was started.
        assertEquals(-1, ActivityPlayer.odFilePlaying);
    }

    @Test
    public void theInfoIconShowsTheStationAndItsContacts() {
        ActivityPlayer player = phone.livePlayer();
        phone.click(player, R.id.icon_info);
        ActivityStationInfo info = phone.await(ActivityStationInfo.class, 5000);
        assertEquals("Live 99 Hits", Phone.text(info, R.id.station_info_slogan));
        assertEquals("Live 99 plays the hits all day, with local news every hour.", Phone.text(info, R.id.station_info_text));
        assertTrue(phone.until(() -> ((ImageView) info.findViewById(R.id.station_info_logo)).getDrawable() != null, 10000));
        // expected holds pairs, action then data URI, in the same order as buttons; for button i
        // they sit at 2i and 2i+1.
        int[] buttons = {R.id.station_info_email, R.id.station_info_phone, R.id.station_info_link1,
                R.id.station_info_link2, R.id.station_info_link3, R.id.station_info_website};
        String page = "http://localhost:8765/page?callSign=ZLIV&p=";
        String[] expected = {Intent.ACTION_SENDTO, "mailto:studio@live99.example", Intent.ACTION_DIAL, "tel:+1-555-0199",
                Intent.ACTION_VIEW, page + "facebook", Intent.ACTION_VIEW, page + "twitter",
                Intent.ACTION_VIEW, page + "youtube", Intent.ACTION_VIEW, page + "home"};
        for (int i = 0; i < buttons.length; i++) {
            info.findViewById(buttons[i]).performClick();
            phone.follow();
            Intent contact = phone.outside.get(phone.outside.size() - 1);
            assertEquals(expected[2 * i], contact.getAction());
            assertEquals(expected[2 * i + 1], contact.getDataString());
        }
        // Exactly one outside intent per button, so no click sent a second one.
        assertEquals(buttons.length, phone.outside.size());
    }

    @Test
    public void theMenuListsTheConfiguredEntriesAndEachReachesItsAction() {
        ActivityPlayer player = phone.livePlayer();
        player.findViewById(R.id.icon_menu).performClick();
        phone.follow();
        // EVENTS and VIDEOS are custom entries and share the custom icon.
        String[] labels = {"LIVE STREAM", "ON DEMAND", "SLEEP TIMER", "ALARM CLOCK", "SWAP STATIONS", "EVENTS", "VIDEOS", "EXIT"};
        int[] icons = {R.drawable.icon_live_stream, R.drawable.icon_on_demand, R.drawable.icon_sleep_timer,
                R.drawable.icon_alarm_clock, R.drawable.icon_swap_stations, R.drawable.icon_custom, R.drawable.icon_custom,
                R.drawable.icon_exit};
        List<View> rows = Phone.menuRows(player);
        assertEquals(labels.length, rows.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], Phone.label(rows.get(i)));
            ImageView icon = (ImageView) rows.get(i).findViewById(R.id.slide_menu_item_icon);
            // getCreatedFromResId names the drawable resource each icon was loaded from.
            assertEquals(labels[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // a tap beside the panel closes it
        player.findViewById(R.id.slide_menu_scrim).performClick();
        assertTrue(Phone.menuRows(player).isEmpty());

        // Picking ON DEMAND shows the on-demand cover and closes the menu; LIVE STREAM hides it
        // again.
        phone.menu(player, "ON DEMAND");
        assertEquals(View.VISIBLE, player.findViewById(R.id.od_song_cover).getVisibility());
        assertTrue(Phone.menuRows(player).isEmpty());
        phone.menu(player, "LIVE STREAM");
        assertEquals(View.GONE, player.findViewById(R.id.od_song_cover).getVisibility());
        assertEquals("LIVE STREAM", Phone.text(player, R.id.stream_type));
        phone.menu(player, "SLEEP TIMER");
        // Cancelling the sleep timer and backing out of the alarm clock must each return to the
        // player.
        phone.await(ActivitySleepTimer.class, 5000).findViewById(R.id.sleep_timer_cancel).performClick();
        phone.await(ActivityPlayer.class, 5000);
        phone.menu(player, "ALARM CLOCK");
        phone.await(ActivityAlarmClock.class, 5000).onBackPressed();
        phone.await(ActivityPlayer.class, 5000);
        assertTrue(Phone.exits(() -> phone.menu(player, "EXIT")));
        assertTrue(player.isFinishing());
    }

    @Test
    public void swapStationsListsTheStationsAndRestartsTheSplashForThePick() {
        ActivityPlayer player = phone.livePlayer();
        phone.menu(player, "SWAP STATIONS");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView stations = (ListView) dialog.findViewById(R.id.listview_stations);
        List<String> slogans = new ArrayList<String>();
        for (int i = 0; i < stations.getAdapter().getCount(); i++) slogans.add((String) stations.getAdapter().getItem(i));
        // Sorting with null uses natural order, so the check does not depend on the adapter's
        // order.
        slogans.sort(null);
        assertEquals(Arrays.asList("Blackout Sports", "Default Radio", "Live 99 Hits", "Off Air FM", "On Demand Talk",
                "Preroll Audio Radio"), slogans);
        // Finds On Demand Talk by label and clicks its position with no row view.
        for (int pick = 0; pick < slogans.size(); pick++) {
            if (stations.getAdapter().getItem(pick).equals("On Demand Talk")) stations.performItemClick(null, pick, pick);
        }
        phone.follow();
        assertTrue(player.isFinishing());
        ActivitySplashScreen splash = (ActivitySplashScreen) phone.top();
        // The station is handed to the new splash as callsign and token extras; the splash later
        // saves the call sign in stationConfig.
        assertEquals("ZODS", splash.getIntent().getStringExtra("this_callsign"));
        assertEquals("ods-3003", splash.getIntent().getStringExtra("this_authtoken"));
        assertTrue(phone.until(() -> "ZODS".equals(phone.app.getSharedPreferences("stationConfig", 0)
                .getString("config_myCallSign", "")), 20000));
    }

    /**
     * Joins the page title with the URL its WebView loaded last.
     */
    private String page(ActivityCustomPage page) {
        return Phone.text(page, R.id.custom_page_title) + " " + shadowOf((WebView) page.findViewById(R.id.custom_page_webview)).getLastLoadedUrl();
    }

    @Test
    public void customEntriesOpenTheirPagesAndOneThatPausesStopsTheStream() throws Exception {
        // an ad break would stop the stream under the first page
        ActivityPlayer player = phone.zliv(15);
        assertTrue(phone.until(() -> PlayerService.isPlaying, 30000));
        phone.menu(player, "EVENTS");
        ActivityCustomPage page = phone.await(ActivityCustomPage.class, 5000);
        assertEquals("Events http://localhost:8765/page?callSign=ZLIV&p=events", page(page));
        assertTrue(PlayerService.isPlaying);
        page.onBackPressed();
        phone.await(ActivityPlayer.class, 5000);
        assertTrue(phone.until(() -> PlayerService.isPlaying, 30000));
        // VIDEOS is a custom entry whose page stops the stream, so nothing plays afterwards.
        phone.menu(player, "VIDEOS");
        page = phone.await(ActivityCustomPage.class, 5000);
        assertEquals("Videos http://localhost:8765/page?callSign=ZLIV&p=videos", page(page));
        assertFalse(PlayerService.isPlaying);
        assertNull(phone.playing());
    }
}
