package com.talvarex.wmie;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays the live stream or an on-demand file that ActivityPlayer hands it, and tells the player
 * when the stream needs a restart or cannot be played.
 */
public class PlayerService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "Securenet Systems G6";
    public static final String PLAYERSERVICE_RESULT = "com.talvarex.wmie.PlayerService.PLAYERSERVICE_RESULT";
    public static final String PLAYERSERVICE_MESSAGE = "PLAYERSERVICE_MESSAGE";

    // True from the start of a stream until it stops, fails or the service ends.
    public static boolean isPlaying = false;
    /**
     * Written without the lock, so volatile makes it visible to callers of getFileDuration. 0
     * means not known.
     */
    private static volatile int fileDuration = 0;
    // Counts the files prepared or failed, so that getFileDuration() can wait for the next one.
    private static final Object prepareLock = new Object();
    /**
     * Guarded by prepareLock.
     */
    private static int preparesReported = 0;

    private MediaPlayer mediaPlayer;
    private String streamType = "live";
    private int streamPos = 0;
    private boolean prepared = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String streamSrc = intent.getStringExtra("streamSrc");
        streamType = intent.getStringExtra("streamType");
        if (streamType == null) streamType = "live";
        streamPos = intent.getIntExtra("streamPos", 0);
        Log.d(TAG, "PlayerService: " + streamType + " " + streamSrc + " @ " + streamPos);

        // Only one player at a time: each start drops the previous one.
        releasePlayer();
        // Reset so getFileDuration can't return the previous file's duration.
        fileDuration = 0;
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(streamSrc);
            // onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
            // Set while the file is still preparing.
            isPlaying = true;
        } catch (Exception e) {
            Log.d(TAG, "PlayerService: can't play " + streamSrc + ": " + e);
            failed();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // MediaPlayer gives -1 when no duration is available.
        fileDuration = mp.getDuration();
        // Reported after fileDuration is set, so the woken waiter sees it.
        reportPrepare();
        // Only on-demand files resume at a position in ms. Live always starts fresh.
        if (streamType.equals("ondemand") && streamPos > 0) {
            mp.seekTo(streamPos);
        }
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "PlayerService: playback completed");
        isPlaying = false;
        // A live stream that ends has dropped and needs a restart. An on-demand file that ends
        // sends nothing.
        if (streamType.equals("live")) {
            sendMessage("needs_restart");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "PlayerService: onError " + what + "," + extra);
        // An error before prepare means the stream never started, and failed() also wakes any
        // waiter. After prepare, a live stream is restarted.
        if (!prepared) {
            failed();
        } else {
            isPlaying = false;
            releasePlayer();
            if (streamType.equals("live")) {
                sendMessage("needs_restart");
            }
        }
        // Returning true marks the error handled, so onCompletion is not called as well.
        return true;
    }

    /**
     * The duration in ms of the file that the player has just asked for: waits until the service
     * next reports a prepared file (or a failure) and the current file's duration is known, at most
     * a few seconds, so that a later start's reset can't hide it; gives 0 when it is not known.
     */
    public static int getFileDuration() {
        synchronized (prepareLock) {
            // Waits for a report made after this call, not one from earlier.
            int seen = preparesReported;
            // At most 3 s.
            long end = System.currentTimeMillis() + 3000;
            long left;
            // wait() releases the lock so reportPrepare can enter. The loop also covers spurious
            // wakeups.
            while ((preparesReported == seen || fileDuration == 0) && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    prepareLock.wait(left);
                } catch (InterruptedException e) {
                    // When interrupted, returns what is known now.
                    break;
                }
            }
            return fileDuration;
        }
    }

    private static void reportPrepare() {
        synchronized (prepareLock) {
            preparesReported++;
            // Wakes every waiting caller.
            prepareLock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        isPlaying = false;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void failed() {
        isPlaying = false;
        releasePlayer();
        // A failure counts as a report too, so waiters stop counting on a prepare.
        reportPrepare();
        // Carries the failure text, unlike the "needs_restart" message.
        sendMessage(getString(R.string.text_stream_failed));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Set to null so that a second call does nothing.
            mediaPlayer = null;
        }
    }

    private void sendMessage(String message) {
        Intent result = new Intent(PLAYERSERVICE_RESULT);
        result.putExtra(PLAYERSERVICE_MESSAGE, message);
        sendBroadcast(result);
    }
}
