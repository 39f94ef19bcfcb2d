/*
 * Takes the video Uri from the intent that opened the app, stores it in VideoFrameCache and starts
 * a background precache task bound to this activity. While that task runs, updateProgress fills
 * the heading and bar. The load then ends in one of two ways: openStopwatch starts the stopwatch
 * on success, and showFailureAndExit shows a toast and closes on failure.
 */
package com.braveria.camerastopwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's start: Android opens it with a video, and it hands over to StopwatchActivity once
 * VideoFrameCache has loaded it.
 */
public class LoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        // The Intent that later opens StopwatchActivity carries no data, so the video reaches that
        // screen only through VideoFrameCache.
        VideoFrameCache.setSource(getIntent().getData());

        new VideoFrameCache.PrecacheTask(this).execute();
    }

    /**
     * A null title keeps the current heading.
     */
    public void updateProgress(Pair<String, Integer> progress) {
        if (progress.first != null)
            ((TextView)findViewById(R.id.tvHeading)).setText(progress.first);

        ((ProgressBar)findViewById(R.id.progressBar)).setProgress(progress.second);
    }

    public void openStopwatch() {
        startActivity(new Intent(this, StopwatchActivity.class));

        // Finishing takes the loading screen off the back stack, so Back from the stopwatch leaves
        // the app instead of returning here.
        finish();
    }

    public void showFailureAndExit() {
        Toast.makeText(this, "Sorry, this video could not be loaded", Toast.LENGTH_LONG).show();

        finish();
    }
}
