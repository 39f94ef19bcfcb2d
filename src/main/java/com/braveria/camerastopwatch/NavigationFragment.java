/*
 * Shows one video frame at a time, and lets the user step through frames, jump to a time or frame
 * number, and mark or unmark the frame shown. currentFrame is the frame requested and loadedFrame
 * is the frame whose bitmap is on screen. setCurrentFrame checks the range, then refreshUi starts
 * a background load through VideoFrameCache.FrameLoadTask, and onFrameLoaded records which frame
 * arrived. Marker changes go to the activity's MarkersFragment and are allowed only while the two
 * numbers match, so the user marks only a frame they can see.
 */
package com.braveria.camerastopwatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;

public class NavigationFragment extends Fragment {

    private StopwatchActivity activity;
    private VideoFrameCache.FrameLoadTask loadTask;
    /**
     * A loadedFrame of -1 means no bitmap is shown yet. It never equals a valid frame, so the next
     * load always starts.
     */
    private long loadedFrame, currentFrame;
    private View rootView;

    public NavigationFragment() {
    }

    private void showFrame(Bitmap frame) {
        final PhotoView photoView = rootView.findViewById(R.id.imgVideo);

        // Rotations and scaling are kept on update
        Matrix matrix = new Matrix();

        // The user's zoom and rotation are copied out first, because setting a new bitmap resets
        // the PhotoView matrix.
        photoView.getAttacher().getSuppMatrix(matrix);

        photoView.setImageBitmap(frame);

        photoView.getAttacher().setDisplayMatrix(matrix);
    }

    /**
     * Runs after every change of currentFrame or of the marker set. The load step does nothing
     * when the frame is already on screen, and the button icon shows whether the frame can be
     * added or removed.
     */
    @SuppressLint("SetTextI18n")
    private void refreshUi() {
        startFrameLoad();

        if (activity.markersFragment.hasMarker(currentFrame))
            showRemoveIcon();
        else
            showAddIcon();

        ((TextView)rootView.findViewById(R.id.tvTime)).setText(String.format("%dms", VideoFrameCache.frameToMillis(currentFrame)));
        ((TextView)rootView.findViewById(R.id.tvFrame)).setText(String.format("#%d", currentFrame));
    }

    private void setupButtons() {
        //noinspection UnusedParameters
        rootView.findViewById(R.id.fab).setOnClickListener((v) -> {
            boolean actionTaken;

            // The floating button toggles: it removes the current frame's marker if there is one,
            // and otherwise adds one.
            if (activity.markersFragment.hasMarker(currentFrame))
                actionTaken = removeCurrentMarker();
            else {
                actionTaken = addCurrentMarker();

                if (actionTaken)
                    Toast.makeText(activity, "Frame added to markers", Toast.LENGTH_SHORT).show();
            }

            // A vibration confirms only actions that actually happened, such as a step that stayed
            // in range.
            if (actionTaken)
               VibrationHelper.vibrateDefault(activity);
        });

        //noinspection UnusedParameters
        rootView.findViewById(R.id.btnFastMinus).setOnClickListener((v) -> showProOnlyMessage());

        //noinspection UnusedParameters
        rootView.findViewById(R.id.btnMinus).setOnClickListener((v) -> {
            if (stepBy(-1))
                VibrationHelper.vibrateDefault(activity);
        });

        //noinspection UnusedParameters
        rootView.findViewById(R.id.btnPlus).setOnClickListener((v) -> {
            if (stepBy(1))
                VibrationHelper.vibrateDefault(activity);
        });

        //noinspection UnusedParameters
        rootView.findViewById(R.id.btnFastPlus).setOnClickListener((v) -> showProOnlyMessage());
    }

    /**
     * Returns true once the confirmation dialog is shown, not when removal is confirmed. The Yes
     * handler then removes currentFrame and refreshes the icon.
     */
    private boolean removeCurrentMarker() {
        if (loadedFrame != currentFrame)
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Remove Marker?");

        builder.setMessage("Are you sure you want to remove marker at current frame?");

        //noinspection UnusedParameters
        builder.setPositiveButton("Yes", (dialogInterface, index) -> {
            activity.markersFragment.removeMarker(currentFrame);
            refreshUi();
        });

        builder.setNegativeButton("No", null);

        AlertDialog dialog = builder.create();

        dialog.show();

        return true;
    }

    /**
     * The result comes from hasMarker after the call, so it is false when addMarker refused
     * because of the two-marker cap, and no toast or vibration follows.
     */
    private boolean addCurrentMarker() {
        if (loadedFrame != currentFrame)
            return false;

        activity.markersFragment.addMarker(currentFrame, activity);

        refreshUi();

        return activity.markersFragment.hasMarker(currentFrame);
    }

    private void startFrameLoad() {
        // The same frame is already displayed, so no load is needed.
        if (loadedFrame == currentFrame)
            return;

        showProgress();

        // Cancelling the earlier task stops its result from being delivered, so a slow old frame
        // cannot replace the one requested now.
        if (loadTask != null)
            loadTask.cancel(true);

        // The task reports back the frame number it was created with, not whatever currentFrame is
        // by then.
        loadTask = new VideoFrameCache.FrameLoadTask((Bitmap frame, long frameNumber) -> onFrameLoaded(frame, frameNumber), currentFrame);

        loadTask.execute();
    }

    private void showRemoveIcon() {
        ((FloatingActionButton)rootView.findViewById(R.id.fab)).setImageResource(R.drawable.ic_delete_white_24dp);
    }

    private void showAddIcon() {
        ((FloatingActionButton)rootView.findViewById(R.id.fab)).setImageResource(R.drawable.ic_add_white_24dp);
    }

    /**
     * loadedFrame is updated even when the frame is not the current one. The progress bar hides
     * only when the requested frame has arrived.
     */
    private void onFrameLoaded(Bitmap frame, long frameNumber) {
        Log.e("loadDone", frame.getHeight() + "x" + frame.getWidth());

        loadedFrame = frameNumber;

        if (loadedFrame == currentFrame)
            hideProgress();

        showFrame(frame);
    }

    private void showProOnlyMessage() {
        Toast.makeText(activity, "Sorry, this feature is only available in pro version", Toast.LENGTH_LONG).show();
    }

    /**
     * For example, at frame 0, stepBy(-1) asks for -1, which setCurrentFrame rejects, so it
     * returns false and there is no vibration.
     */
    private boolean stepBy(long frameCount) {
        return setCurrentFrame(currentFrame + frameCount);
    }

    private void goToFrame(long frameNumber) {
        if (!setCurrentFrame(frameNumber))
            Toast.makeText(activity, "Invalid frame", Toast.LENGTH_LONG).show();
    }

    private void goToTime(long timeMillis) {
        // For example, at 30 fps 1000 ms gives frame 30. The result then goes through the same
        // range check as a frame number.
        if (!setCurrentFrame(VideoFrameCache.millisToFrame(timeMillis)))
            Toast.makeText(activity, "Invalid time", Toast.LENGTH_LONG).show();
    }

    private void goToLastFrame() {
        // frameCount - 1 is the highest index that setCurrentFrame accepts.
        goToFrame(VideoFrameCache.getFrameCount() -1);
    }

    private void showFrameDialog() {
        final View view = View.inflate(activity, R.layout.edit_text_number, null);
        final EditText editText = view.findViewById(R.id.editText);

        new AlertDialog.Builder(activity)
            .setTitle("Go to frame")
            .setView(view)
            .setPositiveButton("Ok", (dialog, whichButton) -> {
                // Empty or non-numeric text throws here and shows the same message as an
                // out-of-range frame.
                try {
                    goToFrame(Long.parseLong(editText.getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, "Invalid frame", Toast.LENGTH_LONG).show();
                }
            })
            .setNegativeButton("Cancel", (dialog, whichButton) -> { })
            .show();
    }

    private void showTimeDialog() {
        final View view = View.inflate(activity, R.layout.edit_text_number, null);
        final EditText editText = view.findViewById(R.id.editText);

        new AlertDialog.Builder(activity)
                .setTitle("Go to time")
                .setView(view)
                .setPositiveButton("Ok", (dialog, whichButton) -> {
                    // Non-numeric input gets the same message as a time outside the video.
                    try {
                        goToTime(Long.parseLong(editText.getText().toString()));
                    } catch (NumberFormatException e) {
                        Toast.makeText(activity, "Invalid time", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Cancel", (dialog, whichButton) -> { })
                .show();
    }

    private void hideProgress() {
        rootView.findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
    }

    private void showProgress() {
        rootView.findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater layoutInflater,
                             @Nullable ViewGroup viewGroup,
                             @Nullable Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_stopwatch_navigation, viewGroup, false);

        setHasOptionsMenu( true);

        // Reset on every view creation, so the first refreshUi loads a frame into the new
        // PhotoView even when currentFrame is unchanged.
        loadedFrame = -1;

        setupButtons();

        ((PhotoView)rootView.findViewById(R.id.imgVideo)).getAttacher().setMaximumScale(100);

        // currentFrame lives on the fragment instance, so a recreated view reopens at the last
        // frame viewed.
        refreshUi();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must be a StopwatchActivity to reach markersFragment.
            activity = (StopwatchActivity)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(String.format("Cannot attach StopwatchNavigation to %s", context.toString()));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        @Nullable Activity activity = getActivity();

        if (activity == null)
            return;

        activity.setTitle(getString(R.string.Navigation));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.navigation, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void showGoToMenu() {
        // The indexes follow the order of the options array below.
        DialogInterface.OnClickListener listener = (dialogInterface, i) -> {
            if (i == 0)
                showTimeDialog();
            else if (i == 1)
                showFrameDialog();
            else if (i == 2)
                goToLastFrame();
        };

        String[] options = { "Time", "Frame", "Last frame" };

        new AlertDialog.Builder(activity)
            .setTitle("Go to...")
            .setItems(options, listener)
            .show();
    }

    /**
     * fastRewind and fastForward are public entry points that only show the unavailable-feature
     * message.
     */
    public void fastRewind() {
        showProOnlyMessage();
    }

    public void fastForward() {
        showProOnlyMessage();
    }

    /**
     * Accepts frames from 0 to frameCount - 1, so with 300 frames, 0 to 299. On rejection
     * currentFrame and the screen stay unchanged.
     */
    public boolean setCurrentFrame(long frame) {
        if (frame >= 0 && frame < VideoFrameCache.getFrameCount()) {
            currentFrame =  frame;

            refreshUi();

            return true;
        }

        return false;
    }
}
