/*
 * Static precache settings: getSampleCount gives how many evenly spaced frames the loader decodes
 * ahead, ten by default.
 */
package com.braveria.camerastopwatch;

public class PrecacheConfig  {

    private static int precacheCount;
    /**
     * Number of frames precacheFrames samples.
     */
    private static long sampleCount = 10;

    public static long getSampleCount() {
        return sampleCount;
    }

    public static int getPrecacheCount() {
        return precacheCount;
    }
}
