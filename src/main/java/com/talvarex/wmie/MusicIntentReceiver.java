/*
 * Maps two system broadcasts onto one app broadcast with an "action" extra. Headphones being
 * unplugged become "pause", and media keys become play, pause, toggle, stop, next or previous.
 * Only key-down events count, and any other key sends nothing.
 */
package com.talvarex.wmie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns media button presses and unplugged headphones into the broadcast
 * "com.talvarex.wmie.mediapressevent" that ActivityPlayer carries out.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            action = "pause";
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Each press arrives as a down and an up event; acting on the down only keeps one
            // press from firing twice.
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;

            switch (keyEvent.getKeyCode()) {
                // The headset hook button toggles just as play/pause does.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = "togglePlayPause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = "play";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = "pause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = "stop";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = "next";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = "prev";
                    break;
            }
        }

        // Unlisted keys and other intents leave action null, so nothing is sent.
        if (action != null) {
            Intent pressIntent = new Intent("com.talvarex.wmie.mediapressevent");
            pressIntent.putExtra("action", action);
            context.sendBroadcast(pressIntent);
        }
    }
}
