package com.drarivex.contentbase.ui.activities;

import android.os.Bundle;

import com.drarivex.contentbase.ui.fragments.ContestantsFragment;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

/**
 * Shows the contestants screen on its own, opened at the contestant whose list index is passed in
 * EXTRA_CONTESTANT_INDEX. It has no layout of its own: a ContestantsFragment is put straight into
 * the window's content view.
 */
public class ContestantsActivity extends SponsoredAnalyticsActivity {

    public static final String EXTRA_CONTESTANT_INDEX = "EXTRA_CONTESTANT_INDEX";

    private static final String FRAGMENT_TAG = "CONTESTANTS_FRAGMENT";

    /**
     * The index is applied once, when the fragment's view first exists.
     */
    private boolean mIndexApplied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ContestantsFragment(), FRAGMENT_TAG)
                    .commit();
        } else {
            // After a re-creation the fragment keeps its own selection.
            mIndexApplied = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view is created while the activity starts, so the contestant can be
        // selected from here on.
        if (!mIndexApplied) {
            ContestantsFragment fragment = (ContestantsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment != null && fragment.getView() != null) {
                mIndexApplied = true;
                fragment.setContestantByIndex(getIntent().getIntExtra(EXTRA_CONTESTANT_INDEX, 0));
            }
        }
    }
}
