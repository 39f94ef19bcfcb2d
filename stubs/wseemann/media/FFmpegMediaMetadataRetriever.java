/*
 * Stand-in for FFmpegMediaMetadataRetriever: the real one's FFmpeg libraries are built for Android
 * devices and don't load on the JVM. This one decodes with jcodec and holds only the members that
 * VideoFrameCache calls.
 */
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;

public class FFmpegMediaMetadataRetriever {

    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_FRAMERATE = "framerate";
    public static final String METADATA_KEY_VIDEO_WIDTH = "video_width";
    public static final String METADATA_KEY_VIDEO_HEIGHT = "video_height";
    public static final int OPTION_CLOSEST = 3;

    private FileChannelWrapper channel;
    private FrameGrab grab;
    private DemuxerTrackMeta meta;

    /**
     * The library's setDataSource reports a bad path with IllegalArgumentException. Here jcodec's
     * IOException or JCodecException passes out instead, and any file jcodec cannot read fails.
     */
    public void setDataSource(String path) throws IOException, JCodecException {
        if (channel != null)
            channel.close();

        channel = NIOUtils.readableChannel(new File(path));
        grab = FrameGrab.createFrameGrab(channel);
        meta = grab.getVideoTrack().getMeta();
    }

    private double frameRate() {
        return meta.getTotalFrames() / meta.getTotalDuration();
    }

    public String extractMetadata(String key) {
        switch (key) {
            case METADATA_KEY_DURATION:
                return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
            case METADATA_KEY_FRAMERATE:
                return String.valueOf(frameRate());
            case METADATA_KEY_VIDEO_WIDTH:
                return String.valueOf(meta.getVideoCodecMeta().getSize().getWidth());
            case METADATA_KEY_VIDEO_HEIGHT:
                return String.valueOf(meta.getVideoCodecMeta().getSize().getHeight());
            default:
                return null;
        }
    }

    /**
     * Decodes the frame nearest to timeUs, whatever the option; null past either end, where
     * jcodec's seek would fail.
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        long frame = Math.round(timeUs * frameRate() / 1000000);

        if (frame < 0 || frame >= meta.getTotalFrames())
            return null;

        try {
            Picture picture = grab.seekToFramePrecise((int)frame).getNativeFrame();
            Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);

            ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);

            // The coded picture may be larger than the video, so only its crop is copied. jcodec
            // keeps each colour byte less 128.
            int width = picture.getCroppedWidth(), height = picture.getCroppedHeight();
            int[] pixels = new int[width * height];
            byte[] data = rgb.getPlaneData(0);

            for (int y = 0; y < height; ++y)
                for (int x = 0; x < width; ++x) {
                    int i = 3 * ((y + picture.getStartY()) * rgb.getWidth() + x + picture.getStartX());

                    pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
                }

            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException | JCodecException e) {
            return null;
        }
    }
}
