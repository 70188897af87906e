package com.solrifen.ahmad;

import android.content.Context;

/**
 * Facts about the screen the app runs on.
 */
final class ScreenUtils {

    private ScreenUtils() { }

    /**
     * True on a large screen: smallest width 600dp and up.
     */
    static boolean isTablet(Context context) {
        // smallestScreenWidthDp ignores orientation, so rotating the device gives the same answer.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        // Width in the current orientation, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
