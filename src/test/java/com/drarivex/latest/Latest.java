package com.drarivex.latest;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.material.CategoryMaterialFragment;
import com.drarivex.contentbase.ui.material.LatestMaterialFragment;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Method;

/** Finds the Latest tab's pages and cards the way a user sees them. */
final class Latest {

    private Latest() {
    }

    /** The grid of the category page now shown, or null while there is none. */
    static RecyclerView grid(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof LatestMaterialFragment && f.isAdded())
                for (Fragment page : f.getChildFragmentManager().getFragments())
                    if (page instanceof CategoryMaterialFragment && page.getUserVisibleHint())
                        return ((CategoryMaterialFragment) page).getNewsGrid();
        return null;
    }

    /** The laid-out card showing this headline on the current page, or null. */
    static View card(MainActivity main, String headline) {
        RecyclerView grid = grid(main);
        if (grid == null)
            return null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView caption = grid.getChildAt(i).findViewById(R.id.card_caption);
            if (caption != null && headline.contentEquals(caption.getText()))
                return grid.getChildAt(i);
        }
        return null;
    }

    /**
     * Pulls the current page down from its top, as a user's finger does, and lets go: the page
     * starts reloading at once, before the main looper runs again.
     */
    static void pullDown(MainActivity main) {
        View swipe = main.findViewById(R.id.swipe_to_refresh_category_view);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        for (int y = 220; y <= 900; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        endAnimations((ViewGroup) swipe);
    }

    /**
     * Ends the view animations of the children as the next drawn frame would (the host draws no
     * frames, so a view animation never ends by itself).
     */
    private static void endAnimations(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Animation animation = child.getAnimation();
            if (animation != null) {
                long now = AnimationUtils.currentAnimationTimeMillis();
                animation.getTransformation(now, new Transformation());
                animation.getTransformation(now + animation.getDuration() + 1, new Transformation());
                try {
                    Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(child);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Scrolls the current page down until the card shows, as a user's swipes would. */
    static View scrollTo(MainActivity main, String headline) {
        AppDriver.idleUntil(() -> grid(main) != null && grid(main).getAdapter().getItemCount() > 2, 20000);
        for (int i = 0; i < 40 && card(main, headline) == null; i++) {
            grid(main).scrollBy(0, 150);
            AppDriver.idleFor(50);
        }
        return card(main, headline);
    }

    /**
     * Starts the app as a user who has seen the served hello message before: only then does the
     * start ask for the remote categories (MainActivity requests them when it shows no popup).
     */
    static MainActivity startReturning() {
        JsonObject config = JsonParser.parseString(read("config/android.json")).getAsJsonObject().getAsJsonObject("config");
        GameUtils.saveStringPref("hellomessage", config.get("server-hello-message-android").getAsString());
        return AppDriver.startApp(null);
    }

    static String read(String data) {
        try {
            return AppDriver.server().read(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app on the Latest tab and taps the card with this headline. */
    static MainActivity tapCard(String headline) {
        MainActivity main = startReturning();
        scrollTo(main, headline).performClick();
        return main;
    }
}
