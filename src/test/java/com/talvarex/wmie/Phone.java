package com.talvarex.wmie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import stationstub.StationServer;

/**
 * The phone's part, for the tests and the start (../shared/NOTES.md, "Driving the host"): Robolectric
 * only records what the app starts and stops; this carries it out, moves the clock, and gives
 * MediaPlayer its media.
 */
class Phone {
    /**
     * Used for any source with no entry in media or unplayable: 30 s long, prepared after 50 ms.
     */
    static final int MEDIA_MS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /** Sources MediaPlayer can't play, and sources with their own media info. */
    final Set<String> unplayable = new HashSet<String>();
    final Map<String, ShadowMediaPlayer.MediaInfo> media = new HashMap<String, ShadowMediaPlayer.MediaInfo>();
    /** The activity stack, bottom first, and the running services. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /** Intents for other apps (links, dialler, share). */
    final List<Intent> outside = new ArrayList<Intent>();
    /** Every activity the phone started, for close(). */
    final List<Activity> started = new ArrayList<Activity>();
    private int startId;

    Phone() {
        StationServer.start();
        // Checked before media, so a source in both is unplayable. Returning null gives the player
        // no media info for that source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (String url : unplayable) {
                if (DataSource.toDataSource(url).equals(source)) return null;
            }
            for (Map.Entry<String, ShadowMediaPlayer.MediaInfo> e : media.entrySet()) {
                if (DataSource.toDataSource(e.getKey()).equals(source)) return e.getValue();
            }
            return new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 50);
        });
        // The app's statics outlive a test in the same sandbox.
        PlayerService.isPlaying = false;
        ActivityPlayer.voteWasCast = false;
        ActivityPlayer.intentionalStop = false;
        ActivityPlayer.songTitle = null;
        ActivityPlayer.songArtist = null;
        ActivityPlayer.songCover = null;
    }

    /** Starts the app from its launcher activity, for a station when a call sign is given. */
    ActivitySplashScreen launch(String callSign, String authToken) {
        // NEW_TASK is needed to start an activity from the Application context.
        Intent intent = new Intent(app, ActivitySplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (callSign != null) {
            intent.putExtra("this_callsign", callSign);
            intent.putExtra("this_authtoken", authToken);
        }
        app.startActivity(intent);
        follow();
        return (ActivitySplashScreen) top();
    }

    /** The live station's player, past its preroll banner: from the app's start, or from a splash on top. */
    ActivityPlayer livePlayer() {
        // Launches only when no splash is already on top, so a caller may launch a station of its
        // own first.
        if (!(top() instanceof ActivitySplashScreen)) launch("ZLIV", "liv-2002");
        if (!until(() -> top().findViewById(R.id.btnClose) != null, 20000)) throw new AssertionError("no preroll banner");
        top().findViewById(R.id.btnClose).performClick();
        return await(ActivityPlayer.class, 10000);
    }

    /** ZLIV's player, launched once its song has room s left (0 in its ad break). */
    ActivityPlayer zliv(int room) throws InterruptedException {
        // The condition always holds. The loop ends only by break, polling every 0.5 s of real
        // time.
        for (long s; (s = System.currentTimeMillis() / 1000 % 70) >= 0; Thread.sleep(500)) {
            // s is the second in a 70 s cycle. Room is the time to the next boundary at 20, 40 or
            // 70 s, and 0 within 40 to 50. For example, s = 33 gives 7, so zliv(15) waits.
            if ((s < 20 ? 20 - s : s < 40 ? 40 - s : s < 50 ? 0 : 70 - s) >= room) break;
        }
        return livePlayer();
    }

    /** The on-demand station's player: its preroll video fails once its surface is made, its audio is short. */
    ActivityPlayer onDemandPlayer() {
        // Preroll sources: the video cannot play, and the audio lasts 0.5 s.
        unplayable.add("http://localhost:8765/media/prv_zods.mp4");
        media.put("http://localhost:8765/media/pra_zods.mp3", new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivitySplashScreen splash = launch("ZODS", "ods-3003");
        if (!until(() -> splash.findViewById(R.id.video_surface) != null
                && splash.findViewById(R.id.video_surface).getVisibility() == View.VISIBLE, 20000)) {
            throw new AssertionError("no preroll video");
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) splash.findViewById(R.id.video_surface)).getFakeSurfaceHolder();
        // The fake holder never calls back by itself, so the surface is created here by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return await(ActivityPlayer.class, 10000);
    }

    /**
     * Ends the app as its Exit does: the player's timers and tasks run on threads of their own, and
     * must end in this test, not in the next.
     */
    void close() {
        // Set before the back presses, as the app's Exit does.
        ActivityPlayer.intentionalStop = true;
        long end = System.currentTimeMillis() + 1500;
        // The back presses run twice. The second round comes after at least 1.5 s and outside 40
        // to 53 s of the 70 s cycle, so a status check has stopped polling.
        for (int round = 0; round < 2; round++) {
            for (Activity a : started) {
                // exits() turns System.exit from the player into a return value, so the test
                // process survives.
                if (a instanceof ActivityPlayer) exits(a::onBackPressed);
            }
            // a status check polls on through the live station's ad break (40-50 s of every 70 s)
            if (round == 0) until(() -> {
                long now = System.currentTimeMillis();
                return now > end && (now / 1000 % 70 < 40 || now / 1000 % 70 >= 53);
            }, 20000);
        }
    }

    Activity top() {
        // null while no activity has been started.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : c.get();
    }

    /** Moves the clock and real time on, doing the phone's part, until the condition holds. */
    boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each step, so one that already holds moves no clock. The
        // timeout counts real time, not looper time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step(100);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T await(Class<T> cls, long timeoutMs) {
        if (!until(() -> cls.isInstance(top()), timeoutMs)) {
            throw new AssertionError("expected " + cls.getSimpleName() + " on top, have " + top());
        }
        return (T) top();
    }

    /** Lets the app's threads run a little, then moves the main looper's clock by ms. */
    void step(long ms) {
        try {
            // A real-time pause gives the app's own threads a chance to run before the looper
            // catches up.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        follow();
    }

    /** Carries out the starts and stops the app asked for. */
    void follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Stops are handled before starts, so a stop and a start of one service in the same batch
        // end with a new instance.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            // A running service is not created again. It only gets another onStartCommand with a
            // new start id.
            if (c == null) {
                c = Robolectric.buildService(classOf(name).asSubclass(Service.class), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents with no component or another package are only recorded in outside.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(intent);
                continue;
            }
            // The covered activity is paused and stopped unless it is finishing. A finishing one
            // is torn down in the loop below.
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(classOf(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            started.add(top());
        }
        // Walks from the top down, so removing an entry does not shift the ones yet to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // Only the top activity was resumed, so only it needs a pause before stop.
            if (wasTop) c.pause();
            c.stop().destroy();
            if (wasTop && i > 0) {
                ActivityController<? extends Activity> below = stack.get(i - 1);
                try {
                    shadowOf(below.get()).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                } catch (RuntimeException e) {
                    // "No intent matches": started without a result wanted
                    if (!String.valueOf(e.getMessage()).startsWith("No intent matches")) throw e;
                }
                // The activity below is restarted only when the finished one was on top.
                below.restart().resume();
            }
        }
        // Runs whatever the lifecycle calls above posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The source the running PlayerService plays, or null. */
    String playing() {
        ServiceController<? extends Service> c = services.get(PlayerService.class.getName());
        // Also null while the service exists but is not playing. The source is the streamSrc extra
        // of the latest start intent.
        return PlayerService.isPlaying && c != null ? c.getIntent().getStringExtra("streamSrc") : null;
    }

    /** Taps a view of the screen and lets the app act on it. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        step(100);
    }

    /** Taps the on-demand covers row's entry at this position. */
    void tapCover(ActivityPlayer player, int position) {
        ((AdapterView<?>) player.findViewById(R.id.od_song_cover)).performItemClick(null, position, 0);
        step(100);
    }

    /** Opens the player's slide menu and taps its entry with this label. */
    void menu(Activity player, String label) {
        click(player, R.id.icon_menu);
        for (View row : menuRows(player)) {
            if (label(row).equals(label)) {
                row.performClick();
                step(100);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    static List<View> menuRows(Activity player) {
        ViewGroup items = (ViewGroup) player.findViewById(R.id.slide_menu_items);
        List<View> rows = new ArrayList<View>();
        // A screen without the slide menu gives an empty list, not a failure.
        for (int i = 0; items != null && i < items.getChildCount(); i++) rows.add(items.getChildAt(i));
        return rows;
    }

    static String label(View row) {
        return text(row, R.id.slide_menu_item_label);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the action ends the process: System.exit is turned into an exception meanwhile. */
    static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // The replacement refuses only exits and allows every other permission.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            // The exit may arrive wrapped in another exception, so the whole cause chain is
            // searched.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (String.valueOf(t.getMessage()).startsWith("System.exit(")) return true;
            }
            throw e;
        } finally {
            System.setSecurityManager(before);
        }
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text a person sees on a screen. */
    static String visibleText(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // isShown also checks the parents, so a hidden view hides its whole subtree.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
