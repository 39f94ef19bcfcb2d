package com.braveria.camerastopwatch;

import android.widget.TextView;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    static final int FRAMES = 25;

    /**
     * A 64x48 video at 10 fps whose frame i is plain red of level 10 * i, so each frame tells
     * which one it is.
     */
    static File makeVideo() throws IOException {
        File video = File.createTempFile("video", ".mp4");
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 10);

        for (int frame = 0; frame < FRAMES; ++frame) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            byte[] data = picture.getPlaneData(0);

            // jcodec keeps each colour byte less 128.
            for (int i = 0; i < data.length; i += 3) {
                data[i] = (byte)(10 * frame - 128);
                data[i + 1] = data[i + 2] = -128;
            }

            encoder.encodeNativeFrame(picture);
        }

        encoder.finish();

        return video;
    }

    @Test
    public void videoOpensStopwatchAtFirstFrame() throws IOException {
        StopwatchActivity stopwatch = OpenVideo.openStopwatch(OpenVideo.load(makeVideo()));

        assertEquals("#0", ((TextView)stopwatch.findViewById(R.id.tvFrame)).getText().toString());
        assertEquals("0ms", ((TextView)stopwatch.findViewById(R.id.tvTime)).getText().toString());
        assertEquals(FRAMES, VideoFrameCache.getFrameCount());
        assertEquals(10, VideoFrameCache.getFrameRate(), 1e-9);
    }

    @Test
    public void fileThatIsNotVideoFailsAndCloses() throws IOException {
        File notes = File.createTempFile("notes", ".txt");

        Files.write(notes.toPath(), "not a video".getBytes());

        LoadingActivity loading = OpenVideo.load(notes);

        assertNull(OpenVideo.openStopwatch(loading));
        assertEquals("Sorry, this video could not be loaded", ShadowToast.getTextOfLatestToast());
        assertTrue(loading.isFinishing());
    }
}
