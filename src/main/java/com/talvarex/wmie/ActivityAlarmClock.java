package com.talvarex.wmie;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

// Alarm clock: starts the app at the set time, with the live stream or a chosen on-demand file
public class ActivityAlarmClock extends Activity {

    private static final String TAG = "Securenet Systems G6";
    private static final int ALARM_REQUEST_CODE = 0;

    private TimePicker timePicker;
    private Spinner sourceSpinner;
    private TextView alarmStatus;
    private String[] odFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);

        timePicker = (TimePicker) findViewById(R.id.alarm_time);
        timePicker.setIs24HourView(true);
        sourceSpinner = (Spinner) findViewById(R.id.alarm_source);
        alarmStatus = (TextView) findViewById(R.id.alarm_status);

        // First entry: the live stream, then each on-demand file's title
        String odFileList = getIntent().getStringExtra("config_odFileList");
        // A missing or empty list gives no files, so only the live stream is offered. Spinner
        // position 0 is the live stream and position n is odFiles[n - 1].
        odFiles = (odFileList != null && odFileList.length() > 0) ? odFileList.split("\\|") : new String[0];
        ArrayList<String> sources = new ArrayList<String>();
        sources.add(getString(R.string.alarm_live_stream));
        for (String odFile : odFiles) {
            // split() takes a regex, so "^" must be escaped. An entry with no "^" is used whole as
            // its title.
            sources.add(odFile.split("\\^")[0]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sources);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(adapter);

        findViewById(R.id.alarm_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlarm();
            }
        });
        findViewById(R.id.alarm_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAlarm();
            }
        });
    }

    // The splash is started by the alarm; extras do not take part in PendingIntent matching
    private Intent alarmIntent() {
        // setAlarm and cancelAlarm both build from this. The PendingIntents they make then match
        // on component, flags and request code, whatever the extras.
        Intent intent = new Intent(this, ActivitySplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * getCurrentHour and getCurrentMinute are deprecated.
     */
    @SuppressWarnings("deprecation")
    private void setAlarm() {
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        // Next occurrence of that time
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        // "<=" also moves the current minute to tomorrow. For example, at 07:30:20 an alarm set
        // for 07:30 fires at 07:30 the next day.
        if (alarmTime.getTimeInMillis() <= System.currentTimeMillis()) {
            // Calendar carries the day over into the next month or year.
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The alarm restarts the station it was set on (the splash saved its call sign and token),
        // with the chosen file, or none for the live stream so an earlier file is not kept
        SharedPreferences prefs = getSharedPreferences("stationConfig", Context.MODE_PRIVATE);
        Intent intent = alarmIntent();
        intent.putExtra("this_callsign", prefs.getString("config_myCallSign", ""));
        intent.putExtra("this_authtoken", prefs.getString("config_myAuthToken", ""));
        int source = sourceSpinner.getSelectedItemPosition();
        // Position 0 stores "", so the splash gets no file from an earlier alarm.
        intent.putExtra("selectedOdFile", source > 0 ? odFiles[source - 1] : "");
        // The new alarm replaces the one set before, extras and all
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Flag 0 finds any earlier alarm's PendingIntent, since extras don't count in matching.
        alarmManager.cancel(PendingIntent.getActivity(this, ALARM_REQUEST_CODE, alarmIntent(), 0));
        // FLAG_CANCEL_CURRENT makes a new PendingIntent. Without it, the old one and its old
        // extras would be reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);

        // Locale.US keeps the digits ASCII: hour 7, minute 5 gives "07:05".
        String timeText = String.format(Locale.US, "%02d:%02d", hour, minute);
        Log.d(TAG, "Alarm set for " + timeText + ", " + sourceSpinner.getSelectedItem());
        alarmStatus.setText(getString(R.string.alarm_set_for, timeText, sourceSpinner.getSelectedItem()));
    }

    private void cancelAlarm() {
        // Matches the alarm set by setAlarm whatever file it carries. If none is set, cancel does
        // nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, ALARM_REQUEST_CODE, alarmIntent(), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmStatus.setText(R.string.alarm_cancelled);
    }
}
