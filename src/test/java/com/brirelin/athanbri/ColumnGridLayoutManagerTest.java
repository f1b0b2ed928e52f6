/*
 * Checks that ColumnGridLayoutManager changes its span count only on large screens. A RecyclerView
 * with two starting columns is laid out in a real activity under each screen configuration, and
 * the resulting span count is compared.
 */
package com.brirelin.athanbri;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The span count once a RecyclerView holding a grid of two starting columns is laid out. */
    private int laidOutSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(grid);
        activity.setContentView(view);
        // Idling the main looper lets the pending layout pass run, which is where the span count
        // is expected to change.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-xhdpi")
    public void largeScreenTakesTheColumnsNearestThePreferredCardWidth() {
        assertEquals(4, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-normal-xhdpi")
    public void otherScreensKeepTheStartingColumns() {
        assertEquals(2, laidOutSpanCount());
    }
}
