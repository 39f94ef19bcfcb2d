/*
 * Computes timing statistics over the gaps between consecutive markers from MarkersFragment.
 * onActivityCreated converts each marker to milliseconds and builds the list of differences and
 * their sum. It sorts that list, feeds it to the mean, median and standard deviation helpers, and
 * takes min and max straight from it. With fewer than two markers it only shows a toast and leaves
 * the labels as laid out.
 */
package com.braveria.camerastopwatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatisticsFragment extends Fragment {

    private View rootView;
    private StopwatchActivity activity;

    /**
     * For example, the intervals 33 and 34 with a sum of 67 give 33.5ms.
     */
    private String formatMean(ArrayList<Long> frameIntervals, long intervalSum) {
        if (frameIntervals.size() == 0)
            return "-";

        return String.valueOf((double)intervalSum / frameIntervals.size()) + "ms";
    }

    /**
     * Needs a sorted list. For an odd size both indexes point at the middle item. For size 4 they
     * are 2 and 1, so [33, 33, 34, 40] gives (34 + 33) / 2 = 33.5ms.
     */
    private String formatMedian(ArrayList<Long> frameIntervals) {
        if (frameIntervals.size() == 0)
            return "-";

        return String.valueOf(((frameIntervals.get(frameIntervals.size() / 2)) + (frameIntervals.get((frameIntervals.size() - 1) / 2))) / 2d) + "ms";
    }

    /**
     * Population deviation, dividing by n, with no unit suffix. For example, 33 and 34 have mean
     * 33.5 and variance 0.25, so the result is 0.5.
     */
    private String formatStdDev(ArrayList<Long> frameIntervals, long intervalSum) {
        if (frameIntervals.size() == 0)
            return "-";

        double mean = (double)intervalSum / frameIntervals.size();
        double variance = 0;

        for (int i = 0; i < frameIntervals.size(); ++i)
            variance += Math.pow(frameIntervals.get(i) - mean, 2);

        return String.valueOf(Math.sqrt(variance / frameIntervals.size()));
    }

    public StatisticsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        return rootView = inflater.inflate(R.layout.fragment_stopwatch_statistics, viewGroup, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            activity = (StopwatchActivity)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(String.format("Cannot attach StopwatchStatistics to %s", context.toString()));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // addMarker keeps this list sorted ascending, so each interval below is zero or positive.
        List<Long> markers = activity.markersFragment.getMarkers();

        // Two markers give at least one interval, which also keeps Collections.max and min from
        // failing on an empty list.
        if (markers.size() < 2) {
            Toast.makeText(activity, "Please add at least two markers", Toast.LENGTH_LONG).show();

            return;
        }

        ((TextView)rootView.findViewById(R.id.tvMarkersNo)).setText(String.valueOf(markers.size()));

        ArrayList<Long> frameIntervals = new ArrayList<>();
        long sum = 0;

        for (int i = 1; i < markers.size(); ++i) {
            // The differences are between rounded times. At 30 fps, frames 10 and 11 round to 333
            // and 367, which gives 34.
            long interval = VideoFrameCache.frameToMillis(markers.get(i)) - VideoFrameCache.frameToMillis(markers.get(i - 1));

            frameIntervals.add(interval);

            sum += interval;
        }

        // formatMedian depends on this sort.
        Collections.sort(frameIntervals);

        ((TextView)rootView.findViewById(R.id.tvMeanInterval)).setText(formatMean(frameIntervals, sum));
        ((TextView)rootView.findViewById(R.id.tvMedianInterval)).setText(formatMedian(frameIntervals));

        ((TextView)rootView.findViewById(R.id.tvMaxInterval)).setText(String.format("%dms", Collections.max(frameIntervals)));
        ((TextView)rootView.findViewById(R.id.tvMinInterval)).setText(String.format("%dms", Collections.min(frameIntervals)));
        ((TextView)rootView.findViewById(R.id.tvSD)).setText(formatStdDev(frameIntervals, sum));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        @Nullable Activity activity = getActivity();

        if (activity == null)
            return;

        activity.setTitle(getString(R.string.statistics));
    }

}
