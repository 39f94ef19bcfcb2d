/*
 * Makes the device give one short buzz of 50 ms at the default strength, through whichever vibrate
 * call the running Android version offers.
 */
package com.braveria.camerastopwatch;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationHelper {

    /**
     * Both branches use this one value, so every API level buzzes for the same length.
     */
    private static final long DEFAULT_MILLIS = 50;

    public static void vibrateDefault(Context context) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        // VibrationEffect came with API 26; older devices take the plain duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(DEFAULT_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(DEFAULT_MILLIS);
    }
}
