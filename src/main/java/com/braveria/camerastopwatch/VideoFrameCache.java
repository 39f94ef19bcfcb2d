/*
 * Static, process-wide access to one video's frames through a single shared retriever. setSource
 * comes first. PrecacheTask then opens the source, reads duration, frame rate and size, probes for
 * the real last frame, and decodes sample frames. FrameLoadTask later fetches single frames for
 * display. Frame counts and conversions read by other classes depend on fields that only a
 * successful precache run sets.
 */
package com.braveria.camerastopwatch;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;
import android.util.Log;

import java.lang.ref.WeakReference;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoFrameCache {

    private static final FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    private static Uri source;
    private static long durationMillis;
    private static double frameRate;
    private static int frameHeight;
    private static int  frameWidth;
    private static long frameCount;
    /**
     * Filled by precacheFrames and keyed by frame number.
     */
    private static LongSparseArray<Bitmap> frameCache;
    private static double millisPerFrame;


    /**
     * A missing or non-numeric value makes the parse throw. preload catches that and reports
     * failure.
     */
    private static void loadMetadata() {
        //noinspection SpellCheckingInspection
        durationMillis = Long.parseLong(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
        //noinspection SpellCheckingInspection
        frameRate = Double.parseDouble(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE));
        //noinspection SpellCheckingInspection
        frameHeight = Integer.parseInt(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        //noinspection SpellCheckingInspection
        frameWidth = Integer.parseInt(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));

        // For example, 30 fps gives about 33.33 ms per frame.
        millisPerFrame = 1000d / frameRate;
    }

    public static long getFrameCount() {
        return frameCount;
    }

    public static double getFrameRate() {
        return frameRate;
    }
    public static long getDurationMillis() {
        return durationMillis;
    }

    public static long frameToMillis(long frameNumber) {
        // For example, at 30 fps frame 2 is 66.67 ms, which rounds to 67.
        return Math.round(millisPerFrame * frameNumber);
    }

    public static long millisToFrame(long millis) {
        // For example, at 30 fps 100 ms rounds to frame 3.
        return Math.round(millis * frameRate / 1000);
    }

    private static boolean hasExpectedSize(Bitmap bitmap) {
        // A null bitmap or one of another size counts as a frame that does not exist.
        return bitmap != null && (bitmap.getHeight() == frameHeight && bitmap.getWidth() == frameWidth);
    }

    private static Bitmap extractFrame(long millis) {
        // The retriever takes microseconds. OPTION_CLOSEST asks for the frame nearest that time
        // rather than a nearby key frame.
        return retriever.getFrameAtTime(millis  * 1000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
    }

    static Bitmap getFrame(long frameNumber) {
        // Clamped to the range 0 to frameCount - 1. While findDuration runs, frameCount is
        // Long.MAX_VALUE, so its probes pass through unclamped.
        frameNumber = Math.max(Math.min(frameNumber, frameCount -1), 0);

        return extractFrame(Math.round(frameNumber * millisPerFrame));
    }

    public static void setSource(Uri source) {
        VideoFrameCache.source = source;
    }

    /**
     * Decodes one frame on a background thread and hands it back on the UI thread with the frame
     * number the task was built for.
     */
    public static class FrameLoadTask extends AsyncTask<Void, Void, Bitmap> {

        public interface FrameCallback {
            void onFrameReady(Bitmap frame, long frameNumber);
        }

        private long frame;
        private FrameCallback listener;

        FrameLoadTask(FrameCallback listener, long frame) {
            this.listener = listener;
            this.frame = frame;
        }

        protected Bitmap loadFrame(Void... params) {
            return getFrame(frame);
        }

        protected void deliverFrame(Bitmap result) {
            listener.onFrameReady(result, frame);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadFrame(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverFrame(result);
        }
    }

    /**
     * The title is null for updates that only carry a percentage.
     */
    private static class ProgressInfo extends Pair<String, Integer> {
        private ProgressInfo(@Nullable String title, Integer loadingPercentage) {
            super(title, loadingPercentage);
        }
    }

    public static class PrecacheTask extends AsyncTask<Void, ProgressInfo, Boolean> {

        /**
         * A weak reference, so the task does not keep a closed loading screen alive.
         */
        private WeakReference<LoadingActivity> activityRef;

        PrecacheTask(LoadingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        // An empty span counts as ln 1 = 0, so the search's last step reads as 100%.
        private double lnCeil(long x) {
            return Math.ceil(Math.log(Math.max(x, 1)));
        }

        /**
         * For example, with original 600, ln rounds up to 7. With current 75, ln rounds up to 5.
         * So (7 - 5) / 7 gives 29%.
         */
        private Integer progressPercent(long original, long current) {
            double denominator = lnCeil(original);

            return Math.max(Math.min((int)Math.round(100d * (denominator - lnCeil(current)) / denominator), 100), 0);
        }

        private boolean findDuration() {
            publishProgress(new ProgressInfo("Loading video endpoints", 0));

            frameCount = (long)Math.floor(durationMillis * getFrameRate() / 1000);

            // The search covers twice the estimate taken from metadata, so the real last frame can
            // be found even when the metadata understates the length.
            long low = 0, high = frameCount * 2, initialSpan = high - low, mid;

            // Lifts getFrame's clamp during the probes.
            frameCount = Long.MAX_VALUE;

            // Binary search for the last frame that still decodes at the expected size
            while (low < high) {
                // Rounding up makes low = mid always move forward, so the loop ends. Frame 0 is
                // known to decode before this runs.
                mid = (low + high + 1) / 2;

                Log.e("getDuration", String.format("%d %d %d", low, high, mid));

                if (hasExpectedSize(getFrame(mid)))
                    low = mid;
                else
                    high = mid - 1;

                publishProgress(new ProgressInfo(null, progressPercent(initialSpan, high - low)));
            }

            // For example, with an estimate of 300 the search runs over 0 to 600. If frames 0 to
            // 309 decode, low ends at 309, frameCount becomes 310, and at 30 fps the duration
            // becomes 10300 ms. A low of 0 means only frame 0 decoded, which counts as failure.
            if (low != 0) {
                Bitmap frame = getFrame(low);

                Log.e("fixDuration", String.valueOf(hasExpectedSize(frame)));
                Log.e("fixDuration", String.valueOf(frame.getWidth()));

                frameCount = low + 1;
                durationMillis = frameToMillis(frameCount - 1);

                return true;
            }

            return false;
        }

        private boolean precacheFrames() {

            frameCache = new LongSparseArray<>();

            long precacheCount = PrecacheConfig.getSampleCount();

            // The samples are spaced evenly. With 310 frames and 10 samples, they fall at 0, 31,
            // 62 and so on.
            for (int sample = 0; sample < precacheCount; ++sample) {
                long frameNumber = (frameCount * sample) / precacheCount;

                Bitmap bitmap = frameCache.get(frameNumber);

                // When frameCount is below the sample count, several samples share a frame number,
                // and repeats are skipped.
                if (bitmap != null)
                    continue;

                bitmap = getFrame(frameNumber);

                // Any sample that fails to decode at the expected size fails the whole preload.
                if (!hasExpectedSize(bitmap))
                    return false;

                frameCache.put(frameNumber, bitmap);

                publishProgress(new ProgressInfo(null, (int)(100 * frameNumber / frameCount)));
            }

            return true;
        }

        /**
         * The steps run in a fixed order: open the source, read metadata, check frame 0, then
         * search the length and precache. Any exception gives false.
         */
        protected Boolean preload(Void... params) {
            try {
                publishProgress(new ProgressInfo("Fetching video data", 0));

                retriever.setDataSource(UriResolver.resolve(activityRef.get(), source));

                publishProgress(new ProgressInfo(null, 50));

                loadMetadata();

                if (!hasExpectedSize(getFrame(0)))
                    return false;

                if (!findDuration())
                    return false;

                publishProgress(new ProgressInfo("Precaching resources", 0));

                return precacheFrames();

            } catch (Exception exc) {
                Log.e("Exception", exc.toString());

                return false;
            }
        }

        protected void showResult(Boolean result) {
            // If the loading activity is gone or destroyed, the result is dropped.
            if (activityRef.get() == null || activityRef.get().isDestroyed())
                return;

            if (!result)
                activityRef.get().showFailureAndExit();
            else
                activityRef.get().openStopwatch();
        }

        protected final void updateProgress(ProgressInfo... progress) {
            // With no live activity, the task is cancelled so that no result is delivered later.
            if (activityRef.get() == null || activityRef.get().isDestroyed()) {
                cancel(true);

                return;
            }

            activityRef.get().updateProgress(progress[0]);
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            return preload(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(ProgressInfo... progress) {
            updateProgress(progress);
        }
    }
}
