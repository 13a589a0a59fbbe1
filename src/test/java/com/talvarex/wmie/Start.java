/*
 * Walks the app from launch to a playing player without assertions along the way: each screen
 * reached is printed as visible text and drawn to a numbered PNG. If the splash shows the station
 * dialog, the first station is picked; then every poll of phone.until shows the top activity once
 * it changes, and the run succeeds only when the player plays and shows a song title within 60000
 * ms.
 */
package com.talvarex.wmie;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host: `mvn -q test -Dtest=Start`. Launches the splash against the station
 * stand-in, takes the first station where the menu asks, and follows the app into the playing player,
 * printing each screen's text and writing it as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Increments before each file name, so files are numbered 01, 02 and so on in the order shown.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Activity shown = phone.launch(null, null);
        // Setting last to the splash keeps the polling loop from drawing it a second time.
        last = shown;
        show("splash", shown.getWindow().getDecorView());
        // Waits for either the station dialog or the app moving past the splash, since a saved
        // station skips the dialog.
        phone.until(() -> ShadowDialog.getLatestDialog() != null || !(phone.top() instanceof ActivitySplashScreen), 30000);
        Dialog menu = ShadowDialog.getLatestDialog();
        if (menu != null) {
            show("station menu", menu.getWindow().getDecorView());
            ListView stations = (ListView) menu.findViewById(R.id.listview_stations);
            stations.performItemClick(stations.getAdapter().getView(0, null, stations), 0, 0);
            phone.follow();
        }
        // The condition also calls show, so each new top activity is captured while waiting.
        boolean playing = phone.until(() -> {
            show(phone.top());
            return phone.top() instanceof ActivityPlayer && PlayerService.isPlaying
                    && ((TextView) phone.top().findViewById(R.id.song_title)).getText().length() > 0;
        }, 60000);
        show("player", phone.top().getWindow().getDecorView());
        assertTrue("the player plays the station's song", playing);
    }

    private Activity last;

    /**
     * Skips null and the activity already shown last.
     */
    private void show(Activity activity) {
        if (activity != null && activity != last) {
            last = activity;
            show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        }
    }

    private void show(String name, View root) {
        System.out.println("== " + name + " ==\n" + Phone.visibleText(root));
        try {
            File dir = new File("target/screens");
            dir.mkdirs();
            // Bitmap.createBitmap rejects a width or height of zero, so an unmeasured view gets a
            // 1x1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Spaces become underscores: the second shot named "station menu" becomes
            // 02-station_menu.png.
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name.replace(' ', '_'))))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // File and drawing errors are rethrown unchecked so the test fails.
            throw new RuntimeException(e);
        }
    }
}
