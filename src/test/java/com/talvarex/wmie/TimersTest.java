package com.talvarex.wmie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 15 and 16: the sleep timer and the alarm clock. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    private static final String MEDIA = "http://localhost:8765/media/";
    private static final long MINUTE = 60000;
    private final Phone phone = new Phone();

    @After
    public void endTheApp() {
        phone.close();
    }

    @Test
    public void aSleepTimerEndsTheAppWhenItRunsOutAndACancelledOneDoesNot() {
        // the live stream plays on for the whole test
        phone.media.put(MEDIA + "live_zliv.mp3", new ShadowMediaPlayer.MediaInfo((int) (24 * 60 * MINUTE), 0));
        // an ad break's audio is prepared in the background: a delay there would move the clock under the timer
        phone.media.put(MEDIA + "ara_zliv.mp3", new ShadowMediaPlayer.MediaInfo(Phone.MEDIA_MS, 0));
        ActivityPlayer player = phone.livePlayer();
        assertTrue(phone.until(() -> (MEDIA + "live_zliv.mp3").equals(phone.playing()), 30000));

        phone.menu(player, "SLEEP TIMER");
        ActivitySleepTimer timer = phone.await(ActivitySleepTimer.class, 5000);
        timer.findViewById(R.id.sleep_timer_15).performClick();
        assertEquals("Time left: 15:00", Phone.text(timer, R.id.sleep_timer_time_left));
        phone.step(MINUTE);
        assertEquals("Time left: 14:00", Phone.text(timer, R.id.sleep_timer_time_left));
        timer.findViewById(R.id.sleep_timer_cancel).performClick();
        phone.follow();
        assertSame(player, phone.top());
        assertFalse(Phone.exits(() -> {
            phone.step(16 * MINUTE);
            // (an ad break of the schedule may hold the stream for a while)
            assertTrue(phone.until(() -> (MEDIA + "live_zliv.mp3").equals(phone.playing()), 30000));
        }));
        assertSame(player, phone.top());

        phone.menu(player, "SLEEP TIMER");
        ActivitySleepTimer again = phone.await(ActivitySleepTimer.class, 5000);
        again.findViewById(R.id.sleep_timer_30).performClick();
        assertFalse(Phone.exits(() -> phone.step(29 * MINUTE)));
        assertSame(again, phone.top());
        assertTrue(Phone.text(again, R.id.sleep_timer_time_left).matches("Time left: 1:0\\d"));
        assertTrue(Phone.exits(() -> phone.step(2 * MINUTE)));
        assertTrue(player.isFinishing());
        phone.follow();
        assertFalse(PlayerService.isPlaying);
        assertTrue(phone.stack.isEmpty());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
    }

    private ActivityAlarmClock openClock(ActivityPlayer player) {
        phone.menu(player, "ALARM CLOCK");
        return phone.await(ActivityAlarmClock.class, 5000);
    }

    /**
     * Sets the alarm about two hours ahead, today, for a source (0: the live stream, then the files).
     * Today only: the app's clock in the host starts at 1970, so it never moves a past time to tomorrow.
     */
    private void setAlarm(ActivityAlarmClock clock, int source) {
        Spinner sources = (Spinner) clock.findViewById(R.id.alarm_source);
        assertEquals(4, sources.getAdapter().getCount());
        assertEquals("Live stream", sources.getAdapter().getItem(0));
        assertEquals("Local News Hour", sources.getAdapter().getItem(2));
        sources.setSelection(source);
        Calendar at = Calendar.getInstance();
        int day = at.get(Calendar.DAY_OF_YEAR);
        at.add(Calendar.HOUR_OF_DAY, 2);
        if (at.get(Calendar.DAY_OF_YEAR) != day) {
            at.add(Calendar.HOUR_OF_DAY, -2);
            at.set(Calendar.HOUR_OF_DAY, 23);
            at.set(Calendar.MINUTE, 59);
        }
        TimePicker picker = (TimePicker) clock.findViewById(R.id.alarm_time);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        clock.findViewById(R.id.alarm_set).performClick();

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).type);
        long wantedMinute = at.getTimeInMillis() / MINUTE;
        assertEquals(wantedMinute * MINUTE, set.get(0).triggerAtTime);
        assertEquals(String.format("Alarm set for %02d:%02d (%s)", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
                sources.getAdapter().getItem(source)), Phone.text(clock, R.id.alarm_status));
    }

    /** Leaves the app, then the host fires the alarm at its time. */
    private ActivityPlayer leaveAndFire(ActivityAlarmClock clock, ActivityPlayer player) throws Exception {
        clock.onBackPressed();
        phone.follow();
        assertTrue(Phone.exits(player::onBackPressed));
        phone.follow();
        assertTrue(phone.stack.isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("ZLIV", wake.getStringExtra("this_callsign"));
        assertEquals("liv-2002", wake.getStringExtra("this_authtoken"));
        alarm.operation.send();
        phone.follow();
        assertTrue(phone.top() instanceof ActivitySplashScreen);
        return phone.livePlayer();
    }

    @Test
    public void anAlarmStartsTheAppOnItsFileOrTheLiveStreamAndACancelledOneIsGone() throws Exception {
        // no ad break in the first player's life: the host keeps the exited player, whose status check would go on
        // polling and rejoin the live stream over the alarm's file
        ActivityPlayer player = phone.zliv(15);
        ActivityAlarmClock clock = openClock(player);
        setAlarm(clock, 2);
        player = leaveAndFire(clock, player);
        phone.step(100);
        assertEquals(MEDIA + "od_zliv_2.mp3", phone.playing());
        assertEquals("ON DEMAND", Phone.text(player, R.id.stream_type));

        clock = openClock(player);
        setAlarm(clock, 0);
        player = leaveAndFire(clock, player);
        assertTrue(phone.until(() -> (MEDIA + "live_zliv.mp3").equals(phone.playing()), 30000));
        assertEquals(-1, ActivityPlayer.odFilePlaying);

        clock = openClock(player);
        setAlarm(clock, 1);
        setAlarm(clock, 3);
        assertEquals(1, alarms().getScheduledAlarms().size());
        clock.findViewById(R.id.alarm_cancel).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("Alarm cancelled", Phone.text(clock, R.id.alarm_status));
    }
}
