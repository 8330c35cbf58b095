/*
 * Opens a gallery card's photo grid, taps the third cell and checks that the full-screen pager
 * starts on that photo. It then taps the pager to bring up its buttons and steps forward and back.
 * Each photo's description reads "photo N of 4", so every step is checked by the current
 * description.
 */
package com.drarivex.latest;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemFullActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A gallery card opens the photo grid; a cell opens the full-screen pager at that photo. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void gridCellOpensTheFullScreenPhotoAndNextAndPreviousMoveThroughThem() {
        Latest.tapCard("Backstage at the auditions");
        GalleryNewsItemGridActivity grid = AppDriver.follow(GalleryNewsItemGridActivity.class, 10000);
        GridView cells = grid.findViewById(R.id.galleryNewsItemPhotoGrid);
        // The grid fills its cells after its data loads, so the test waits for all four children
        // before clicking.
        AppDriver.idleUntil(() -> cells.getChildCount() == 4, 10000);
        // Index 2 is the third cell, hence "photo 3 of 4" below.
        cells.getChildAt(2).performClick();

        GalleryNewsItemFullActivity full = AppDriver.follow(GalleryNewsItemFullActivity.class, 5000);
        TextView description = full.findViewById(R.id.textDescription);
        assertEquals("Backstage photo 3 of 4", description.getText().toString());

        View pager = full.findViewById(R.id.galleryFullViewPager);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart make a tap, after which the navigation
        // buttons must be visible.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, full.findViewById(R.id.galleryFullButtonsContainer).getVisibility());

        // Next from photo 3 reaches 4; the two presses of previous then go from 4 to 3 to 2.
        full.findViewById(R.id.galleryFullNextButton).performClick();
        assertEquals("Backstage photo 4 of 4", description.getText().toString());
        full.findViewById(R.id.galleryFullPrevButton).performClick();
        full.findViewById(R.id.galleryFullPrevButton).performClick();
        assertEquals("Backstage photo 2 of 4", description.getText().toString());
    }
}
