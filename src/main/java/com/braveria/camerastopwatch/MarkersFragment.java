/*
 * Keeps a sorted list of marked video frame numbers and shows each one as a row with the frame
 * number and its time in milliseconds. Other screens use addMarker, removeMarker, hasMarker and
 * getMarkers. The same list object is held by the adapter, so edits appear once
 * notifyDataSetChanged runs. Tapping a row offers to jump to that frame on the navigation screen,
 * or to remove it after a confirmation dialog. The empty label and list are found only in
 * onActivityCreated, so calls made earlier change the data but no views.
 */
package com.braveria.camerastopwatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MarkersFragment extends Fragment {

    private StopwatchActivity activity;
    private TextView emptyView;
    /**
     * addMarker keeps this list in ascending order. getMarkers hands out this same instance and
     * the adapter holds it too, so every reader sees its live contents.
     */
    private List<Long> markers = new ArrayList<>();
    private MarkerAdapter adapter;

    /**
     * Builds rows straight from the shared marker list rather than from a copy.
     */
    private class MarkerAdapter extends ArrayAdapter<Long> {

        private final List<Long> markers;
        private final Context context;

        MarkerAdapter(Context context, List<Long> markers) {
            // The resource id is -1 because getView inflates marker_card itself instead of relying
            // on ArrayAdapter's default row view.
            super(context, -1, markers);

            this.markers = markers;
            this.context = context;
        }

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater)Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View rowView = inflater.inflate(R.layout.marker_card, parent, false);

            TextView frameCaption = rowView.findViewById(R.id.tvFrame);
            TextView frameTime = rowView.findViewById(R.id.tvTime);

            frameCaption.setText(String.format("#%d", markers.get(position)));
            // For example, at 30 fps frame 45 shows as #45 and 1500ms, since 1000/30 × 45 rounds
            // to 1500.
            frameTime.setText(String.format("%dms", VideoFrameCache.frameToMillis(markers.get(position))));

            return rowView;
        }
    }

    public MarkersFragment() {
    }

    /**
     * The context is used only for the toast, so this works before the fragment has views.
     */
    public void addMarker(long frameNumber, Context context) {
        // There is a cap of two entries: a third call shows the toast and leaves the list
        // unchanged.
        if (markers.size() >= 2) {
            Toast.makeText(context, "Use pro version to add more than two markers", Toast.LENGTH_LONG).show();

            return;
        }

        if (emptyView != null)
            emptyView.setVisibility(View.GONE);

        markers.add(frameNumber);
        // Sorting keeps the order ascending, which StatisticsFragment needs so that the gap
        // between consecutive markers is never negative.
        Collections.sort(markers);

        // The adapter is null until onActivityCreated, so earlier additions only change the list.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void removeMarker(long frameNumber) {
        // The cast selects remove(Object) instead of remove(int). Without it, removeMarker(3)
        // would drop the item at position 3. The adapter is not refreshed here; showRemoveDialog
        // does that after the fade.
        markers.remove((Long)frameNumber);

        if (markers.isEmpty() && emptyView != null)
            emptyView.setVisibility(View.VISIBLE);
    }

    public boolean hasMarker(long frameNumber) {
        // Boxing makes contains compare by Long.equals.
        return markers.contains((Long)frameNumber);
    }

    public List<Long> getMarkers() {
        return markers;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must be a StopwatchActivity, because this fragment reaches the navigation
            // fragment through it. Any other host fails with a clearer message.
            activity = (StopwatchActivity)context;
        }
        catch (ClassCastException casterr) {
            throw new ClassCastException(String.format("Cannot attach StopwatchMarkers to %s", context.toString()));
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater layoutInflater,
                                       @Nullable ViewGroup viewGroup,
                                       @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        return  layoutInflater.inflate(R.layout.fragment_stopwatch_markers, viewGroup,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty label and list are looked up through the activity rather than through the
        // fragment's own view.
        emptyView = activity.findViewById(R.id.tvEmpty);

        if (markers.isEmpty())
            emptyView.setVisibility(View.VISIBLE);

        adapter = new MarkerAdapter(activity, markers);

        ListView markerListView = activity.findViewById(R.id.listView);

        markerListView.setAdapter(adapter);

        //noinspection UnusedParameters
        markerListView.setOnItemClickListener((adapterView, onClickView, index, l) -> {
            // getItem can return null, and then the tap is ignored.
            Long marker = adapter.getItem(index);

            if (marker == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(String.format("Frame #%d", marker));

            String[] options = { "Go to", "Remove" };

            //noinspection UnusedParameters
            builder.setItems(options, (dialogInterface, optionIndex) -> {
                // "Go to" hands the frame to the navigation fragment, which silently keeps its
                // current frame if this one is out of range, and then switches screens.
                if (optionIndex == 0) {
                    activity.navigationFragment.setCurrentFrame(marker);
                    activity.showFragment(R.id.nav_navigation);
                }
                else
                    showRemoveDialog(marker, onClickView);
            });

            builder.show();
        });
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        @Nullable Activity activity = getActivity();

        if (activity == null)
            return;

        activity.setTitle(getString(R.string.Markers));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.marker, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * On Yes, the tapped row fades out over 500 ms. Only then is the marker removed and the list
     * refreshed. Alpha is restored so the row view is not left transparent.
     */
    private void showRemoveDialog(long frameNumber, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Remove Marker?");

        builder.setMessage(String.format("Are you sure you want to remove marker at frame #%d?", frameNumber));

        //noinspection UnusedParameters
        builder.setPositiveButton("Yes", (dialog, which) -> view.animate().setDuration(500).alpha(0f).withEndAction(() -> {
            removeMarker(frameNumber);
            adapter.notifyDataSetChanged();
            view.setAlpha(1f);
        }));

        builder.setNegativeButton("No", null);

        builder.show();
    }
}
