/*
 * Runs a countdown that the listener starts from one of four buttons, and reports the outcome as
 * the activity result: RESULT_OK when it runs out, RESULT_CANCELED on the cancel button or Back.
 * Only one CountDownTimer is kept, and starting another cancels the running one first.
 */
package com.talvarex.wmie;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

// Sleep timer: the listener picks how long; when the time runs out the player is told to exit (RESULT_OK)
public class ActivitySleepTimer extends Activity {

    private CountDownTimer sleepTimer;
    private TextView timeLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        timeLeft = (TextView) findViewById(R.id.sleep_timer_time_left);

        setUpChoice(R.id.sleep_timer_15, 15);
        setUpChoice(R.id.sleep_timer_30, 30);
        setUpChoice(R.id.sleep_timer_60, 60);
        setUpChoice(R.id.sleep_timer_90, 90);

        findViewById(R.id.sleep_timer_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
            }
        });
    }

    private void setUpChoice(int buttonId, final int minutes) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minutes become milliseconds as a long, e.g. 90 gives 90 * 60 * 1000 = 5,400,000
                // ms.
                startTimer(minutes * 60 * 1000L);
            }
        });
    }

    private void startTimer(long millis) {
        if (sleepTimer != null) sleepTimer.cancel();
        // Shows the full time straight away, before the timer's ticks begin.
        showTimeLeft(millis);
        sleepTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                showTimeLeft(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                showTimeLeft(0);
                // The result must be set before finish() for the caller to receive it.
                setResult(RESULT_OK);
                finish();
            }
        }.start();
    }

    private void showTimeLeft(long millis) {
        // Rounds up to whole seconds, so the display reads 0:00 only at the end: 1,500 ms gives
        // (1500 + 999) / 1000 = 2, shown as 0:02, and 60,000 ms shows as 1:00.
        long secs = (millis + 999) / 1000;
        timeLeft.setText(getString(R.string.sleep_time_left,
                String.format(Locale.US, "%d:%02d", secs / 60, secs % 60)));
    }

    private void cancelTimer() {
        if (sleepTimer != null) sleepTimer.cancel();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through cancelTimer, so the countdown is stopped together with the screen and
        // the caller sees RESULT_CANCELED.
        cancelTimer();
    }
}
