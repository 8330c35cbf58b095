package com.drarivex.shared.ui.activities;

import android.os.Bundle;

import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.ui.fragments.TwitterLoginFragment;

/**
 * Hosts TwitterLoginFragment, which loads the "extra_url" of the starting intent and sets this
 * activity's result when Twitter calls back.
 */
public class TwitterLoginActivity extends AnalyticsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TwitterLoginFragment())
                    .commit();
        }
    }
}
