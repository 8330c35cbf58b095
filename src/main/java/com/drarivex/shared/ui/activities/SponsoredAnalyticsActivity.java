/*
 * Base activity that installs the toolbar as the support action bar and manages a sponsor logo in
 * it. On start it finds the large and small sponsor views, makes both open the sponsor link when
 * clicked, and loads the small logo from a config URL chosen by device type. The small logo is
 * resized from config dimensions on create, on resume and each time the remote image loads.
 */
package com.drarivex.shared.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.RemoteImageLoader;

public abstract class SponsoredAnalyticsActivity extends AnalyticsActivity implements View.OnClickListener, RemoteImageLoader.RemoteImageLoaderListener {

    private Toolbar mActionBarToolbar;
    /**
     * Set once the load has begun, so later onStart calls on this instance skip it.
     */
    private boolean mRemoteSponsorImageFetched;
    private ImageView mSponsorLogoSmallToolbar;

    public SponsoredAnalyticsActivity(){
        mRemoteSponsorImageFetched = false;
    }


    @Override
    protected void onStart() {
        super.onStart();

        getActionBarToolbar();

        View sponsorLargeToolbar = findViewById(R.id.toolbar_large_sponsor);
        if (sponsorLargeToolbar != null) {
            sponsorLargeToolbar.setOnClickListener(this);
        }

        mSponsorLogoSmallToolbar = (ImageView) findViewById(R.id.toolbar_small_sponsor);
        if (mSponsorLogoSmallToolbar != null) {
            mSponsorLogoSmallToolbar.setOnClickListener(this);

            if (!mRemoteSponsorImageFetched) {
                final ConfigJson config = Config.getInstance().getConfigJson();
                final String url = Utils.isTablet() ? config.remoteSponsorToolbarUrlTablet : config.remoteSponsorToolbarUrlPhone;

                // Posting defers the loader to the view's message queue, after the current start
                // pass; the flag is set inside the runnable, when the load actually begins.
                mSponsorLogoSmallToolbar.post(new Runnable() {
                    public void run() {
                        new RemoteImageLoader().initialise(SponsoredAnalyticsActivity.this, mSponsorLogoSmallToolbar, url, "toolbar_sponsor_image", true, SponsoredAnalyticsActivity.this);
                        mRemoteSponsorImageFetched = true;
                    }
                });
            }
        }
    }

    @Override
    public void onSuccess() {
        if ( mSponsorLogoSmallToolbar != null ) {
            mSponsorLogoSmallToolbar.post(new Runnable() {
                @Override
                public void run() {
                    setupForRemoteSponsorImageLoad();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForRemoteSponsorImageLoad();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if ( mSponsorLogoSmallToolbar != null ) {
            mSponsorLogoSmallToolbar.post(new Runnable() {
                @Override
                public void run() {
                    setupForRemoteSponsorImageLoad();
                }
            });
        }
    }

    /**
     * The dimens array must hold exactly two entries, width then height in dp, which are converted
     * to pixels. Any other length, or no logo view yet, leaves the layout size alone.
     */
    private void setupForRemoteSponsorImageLoad() {
        final int[] dimens = Config.getInstance().getConfigJson().remoteSponsorToolbarContractedDimens;
        if ( dimens != null && dimens.length == 2 && mSponsorLogoSmallToolbar != null ) {
            mSponsorLogoSmallToolbar.getLayoutParams().width = Utils.getPixelFromDP(dimens[0]);
            mSponsorLogoSmallToolbar.getLayoutParams().height = Utils.getPixelFromDP(dimens[1]);
        }
    }

    /**
     * Looks up the toolbar once and installs it as the support action bar. Later calls return the
     * cached view, or repeat the lookup and return null again if the layout has no toolbar.
     */
    public Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    /**
     * Shared by both sponsor views, so a click on either opens the sponsor link.
     */
    @Override
    public void onClick(View v) {
        AppUtils.showSponsorLink(this, false);
    }
}
