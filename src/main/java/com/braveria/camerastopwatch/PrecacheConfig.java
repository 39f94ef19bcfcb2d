package com.braveria.camerastopwatch;

public class PrecacheConfig  {

    /**
     * Number of frames precacheFrames samples. With 0, it caches nothing and succeeds.
     */
    private static int precacheCount;
    private static long sampleCount = 10;

    public static long getSampleCount() {
        return sampleCount;
    }

    public static int getPrecacheCount() {
        return precacheCount;
    }
}
