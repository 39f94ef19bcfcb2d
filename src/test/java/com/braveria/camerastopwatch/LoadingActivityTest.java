/*
 * Runs LoadingActivity under Robolectric on a video that jcodec encodes during the test. It checks
 * the three ways a load can end: a file: Uri that reaches the stopwatch at frame 0, a content: Uri
 * resolved through a registered provider, and a text file that fails with a toast and closes.
 * OpenVideo drives every load. makeVideo and FRAMES are also used by StopwatchActivityTest.
 */
package com.braveria.camerastopwatch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /**
     * 25 frames at 10 fps make a 2.5 s video, so its last frame, 24, starts at 2400 ms.
     */
    static final int FRAMES = 25;

    /**
     * Stands for the media provider that a gallery's content: Uri points at: its DATA column holds
     * the video's path.
     */
    public static class VideoProvider extends ContentProvider {

        /**
         * This is static because Robolectric builds the provider itself. Each test sets the file
         * before building it.
         */
        static File video;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gives this one row, whatever the Uri or projection. UriResolver reads
            // the path from it as column 0.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media.DATA });

            cursor.addRow(new Object[] { video.getPath() });

            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * A 64x48 video at 10 fps whose frame i is plain red of level 10 * i, so each frame tells
     * which one it is.
     */
    static File makeVideo() throws IOException {
        File video = File.createTempFile("video", ".mp4");
        // The second argument is the frame rate, so frame i starts at 100 * i ms.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 10);

        for (int frame = 0; frame < FRAMES; ++frame) {
            // Plane 0 of an RGB picture holds the bytes interleaved as R, G, B, which is why the
            // loop below steps by 3.
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            byte[] data = picture.getPlaneData(0);

            // jcodec keeps each colour byte less 128.
            for (int i = 0; i < data.length; i += 3) {
                // For frame 3, red is 30 and is stored as 30 - 128 = -98. Green and blue are
                // stored as -128, which stands for 0.
                data[i] = (byte)(10 * frame - 128);
                data[i + 1] = data[i + 2] = -128;
            }

            encoder.encodeNativeFrame(picture);
        }

        // finish completes the MP4 file. Before it runs, the encoded frames cannot be read back.
        encoder.finish();

        return video;
    }

    @Test
    public void videoOpensStopwatchAtFirstFrame() throws IOException {
        // A file: Uri takes UriResolver's first branch, which gives the plain path.
        StopwatchActivity stopwatch = OpenVideo.openStopwatch(OpenVideo.load(Uri.fromFile(makeVideo())));

        assertEquals("#0", ((TextView)stopwatch.findViewById(R.id.tvFrame)).getText().toString());
        assertEquals("0ms", ((TextView)stopwatch.findViewById(R.id.tvTime)).getText().toString());
        assertEquals(FRAMES, VideoFrameCache.getFrameCount());
        // The rate comes back as a double, so it is compared within a margin of 1e-9.
        assertEquals(10, VideoFrameCache.getFrameRate(), 1e-9);
    }

    @Test
    public void contentUriIsReadThroughItsDataColumn() throws IOException {
        VideoProvider.video = makeVideo();
        Robolectric.buildContentProvider(VideoProvider.class).create("media.test");

        // The path after the authority is never read, because VideoProvider answers every query
        // the same way.
        LoadingActivity loading = OpenVideo.load(Uri.parse("content://media.test/video/1"));

        // The heading keeps the last title passed to updateProgress. The finished activity's views
        // can still be read.
        assertEquals("Precaching resources", ((TextView)loading.findViewById(R.id.tvHeading)).getText().toString());
        // A started StopwatchActivity shows that the content: Uri was resolved and the load
        // succeeded.
        assertEquals(StopwatchActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileThatIsNotVideoFailsAndCloses() throws IOException {
        // A text file with a video-like role: decoding it has to fail.
        File notes = File.createTempFile("notes", ".txt");

        Files.write(notes.toPath(), "not a video".getBytes());

        LoadingActivity loading = OpenVideo.load(Uri.fromFile(notes));

        // No activity was started, so openStopwatch returns null.
        assertNull(OpenVideo.openStopwatch(loading));
        assertEquals("Sorry, this video could not be loaded", ShadowToast.getTextOfLatestToast());
        // isFinishing is true because showFailureAndExit called finish.
        assertTrue(loading.isFinishing());
    }
}
