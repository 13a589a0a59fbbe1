package com.talvarex.wmie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    private static final String TAG = "Securenet Systems G6";

    /**
     * Returns the body of a GET on url. Network errors are thrown to the caller, which catches
     * them.
     */
    public static String getJsonAsString(String url) throws IOException {
        // The status is not checked here. An error status makes getInputStream throw an
        // IOException, and disconnect still runs.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Shows message in an alert with an OK button. With finishOnOk, OK also finishes the activity
     * that context is.
     */
    public static void showAlert(final Context context, String message, final boolean finishOnOk) {
        // When finishOnOk is true, context must be an Activity, or the cast in the OK handler
        // fails.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            ((Activity) context).finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Turns the server's "dd MMM yyyy HH:mm:ss" UTC time into the phone's local time. Text that
     * does not parse comes back as it was.
     */
    public static String changeDateFormat(String serverTime) {
        // Locale.US lets English month abbreviations parse whatever the phone's language is. For
        // example, 14:30:00 UTC shows as 14:30 in UTC and as 15:30 at UTC+1, and the seconds are
        // dropped.
        SimpleDateFormat serverFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = serverFormat.parse(serverTime);
            SimpleDateFormat localFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
            localFormat.setTimeZone(TimeZone.getDefault());
            return localFormat.format(date);
        } catch (Exception e) {
            Log.d(TAG, "Could not read time: " + serverTime);
            return serverTime;
        }
    }

    /**
     * Sends a vote with a GET on url and returns the text to show. HTTP 200 means the vote was
     * taken, which sets ActivityPlayer.voteWasCast.
     */
    public static String castVote(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            // The program start time goes into the URL as it is; its spaces must be escaped.
            connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            // getResponseCode sends the request. For any status but 200, the text comes from the
            // error stream, which can be null when there is no body.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                ActivityPlayer.voteWasCast = true;
                return readAll(connection.getInputStream());
            }
            InputStream errorStream = connection.getErrorStream();
            String reason = (errorStream != null) ? readAll(errorStream) : "";
            // An empty or missing error body falls back to the generic failure text.
            if (reason.length() == 0) {
                reason = context.getString(R.string.text_rating_failed);
            }
            return reason;
        } catch (IOException e) {
            Log.d(TAG, "Vote failed: " + e);
            return context.getString(R.string.text_rating_failed);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads to the end of the stream and decodes it as UTF-8, whatever charset the server
     * declares. The stream is closed on success and on failure.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
