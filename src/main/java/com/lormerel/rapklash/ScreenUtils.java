/*
 * Answers two screen questions from the context's current resources: size class and width in
 * pixels.
 */
package com.lormerel.rapklash;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
    /**
     * True when the configuration's screen-size class is large or more.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; the size constants rise from small to xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
