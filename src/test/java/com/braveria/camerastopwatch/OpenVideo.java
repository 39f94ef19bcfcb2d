/*
 * Provides two steps, load and openStopwatch, that replay how Android starts the app. A VIEW
 * intent goes into LoadingActivity, and then the intent that activity records goes into a new
 * StopwatchActivity, with the main looper drained after each. The open test runs both steps on a
 * video named from the command line. On success it draws the window into a PNG and prints the
 * title, frame and time. On failure it prints the failure toast.
 */
package com.braveria.camerastopwatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: mvn test -Dtest=OpenVideo -Dvideo=PATH opens the video
 * as Android hands it to the app, then draws the stopwatch screen into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenVideo {

    /**
     * Builds LoadingActivity with a VIEW intent for the video's Uri and runs the load to its end. The
     * tasks run on the main looper's thread, so each step has ended once the looper is idle.
     */
    static LoadingActivity load(Uri video) {
        // AsyncTask work now runs inline on the thread that starts it. Without this the work would
        // go to a pool thread, and the idle below could return before the load ended.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent intent = new Intent(Intent.ACTION_VIEW, video);
        // setup runs create, start and resume, so onCreate has already started the precache task
        // by this point.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();

        // Runs everything posted to the main looper, so the load's progress and outcome are
        // delivered before this returns.
        shadowOf(getMainLooper()).idle();

        return loading;
    }

    /**
     * The activity that LoadingActivity started, or null when the load failed.
     */
    static StopwatchActivity openStopwatch(LoadingActivity loading) {
        // Robolectric records started intents instead of launching them. This takes the first one
        // from that record.
        Intent next = shadowOf(loading).getNextStartedActivity();

        if (next == null)
            return null;

        // Replays the recorded intent into a new StopwatchActivity.
        StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class, next).setup().get();

        // Idling lets the fragment transaction committed in onCreate run, so the navigation
        // screen's views exist.
        shadowOf(getMainLooper()).idle();

        return stopwatch;
    }

    @Test
    public void open() throws Exception {
        StopwatchActivity stopwatch = openStopwatch(load(Uri.fromFile(new File(System.getProperty("video")))));

        if (stopwatch == null) {
            System.out.println(ShadowToast.getTextOfLatestToast());

            return;
        }

        View window = stopwatch.getWindow().getDecorView();
        // setup has laid out the decor view, so its size is the size of Robolectric's screen.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);

        // Native graphics mode makes this draw real pixels into the bitmap.
        window.draw(new Canvas(screen));

        // The target path is relative to the working directory, which is the module folder under
        // Maven.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println(String.format("%s %s %s", stopwatch.getTitle(),
                ((TextView)stopwatch.findViewById(R.id.tvFrame)).getText(),
                ((TextView)stopwatch.findViewById(R.id.tvTime)).getText()));
    }
}
