package com.talvarex.wmie;

import android.media.AudioManager;

/**
 * Registers the lock-screen remote control client with the system.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        // The framework's client is what gets registered.
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }
}
