package com.talvarex.wmie;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the app's media button receiver with the system.
 */
public class MediaButtonHelper {

    /**
     * Called with the component that should get media button key events.
     */
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
