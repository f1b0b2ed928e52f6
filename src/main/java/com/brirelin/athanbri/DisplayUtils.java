/*
 * Static helpers that read the current Resources configuration, so their results follow
 * configuration changes such as rotation.
 */
package com.brirelin.athanbri;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen that layouts decide on.
 */
public class DisplayUtils {

    /**
     * True when the screen layout's size is large or more.
     */
    public static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // xlarge, so >= LARGE accepts large and xlarge.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in dp.
     */
    public static int getScreenWidth(final Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
