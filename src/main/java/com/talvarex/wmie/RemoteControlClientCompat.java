/*
 * Wraps a RemoteControlClient built from the media-button PendingIntent and passes playback state
 * and transport flags straight to it. Metadata changes go through the nested editor:
 * editMetadata(startEmpty) wraps the framework editor, and each put returns the editor so calls
 * chain. Nothing takes effect until apply().
 */
package com.talvarex.wmie;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock-screen controls and metadata, handed on to the framework's RemoteControlClient.
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient mClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Exposed because registering with AudioManager needs the framework object itself, not this
     * wrapper.
     */
    public RemoteControlClient getActualRemoteControlClient() {
        return mClient;
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mClient.editMetadata(startEmpty));
    }

    public void setPlaybackState(int state) {
        mClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mClient.setTransportControlFlags(transportControlFlags);
    }

    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor mEditor;

        /**
         * Private, so editors come only from editMetadata and always wrap a live framework editor.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            mEditor = editor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mEditor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mEditor.apply();
        }
    }
}
