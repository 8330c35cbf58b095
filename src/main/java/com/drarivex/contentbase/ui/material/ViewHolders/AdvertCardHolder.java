/*
 * RecyclerView row that shows one banner ad in whichever of three containers matches the
 * configured latest-view banner type: a frame for flurry, a WebView or an ImageView. The
 * constructor hides all three and stores the type once. It then loads right away for flurry. For
 * webview and image it loads only when the fragment is a CategoryMaterialFragment that reports
 * itself visible in the pager. loadAdvert builds the ad URL from the tablet or phone template and
 * is guarded by mAdvertRequested. requestNewAdvert clears that guard to force another load, and
 * recycleWebview tears the WebView down.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.material.CategoryMaterialFragment;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;

import java.util.Random;

public class AdvertCardHolder extends RecyclerView.ViewHolder
{
    /**
     * Compared with equalsIgnoreCase against the configured type, so any letter case selects the
     * same branch.
     */
    private static final String FLURRY = "flurry";
    private static final String WEBVIEW = "webview";
    private static final String IMAGE = "image";

    /**
     * Each container is null when the inflated layout lacks its id, and every use checks for that.
     */
    private FrameLayout mCardFlurryAdContainer = null;
    private WebView mCardWebviewAdContainer = null;
    private ImageView mCardImageAdContainer = null;
    /**
     * Once true, loadAdvert does nothing. Only the webview branch sets it, so flurry and image
     * loads run again on every call; requestNewAdvert resets it.
     */
    private boolean mAdvertRequested = false;
    /**
     * Read once in the constructor, so loadAdvert keeps taking the same branch even if the config
     * is replaced later.
     */
    private final String mBannerAdType;

    public AdvertCardHolder (View card, final Fragment fragment)
    {

        super (card);
        mCardFlurryAdContainer = (FrameLayout) card.findViewById (R.id.banner);
        mCardWebviewAdContainer = (WebView) card.findViewById (R.id.banner_webview);
        mCardImageAdContainer = (ImageView) card.findViewById (R.id.banner_image);
        // All three containers start GONE; loadAdvert makes the flurry frame and the image visible
        // when it runs.
        if (mCardWebviewAdContainer != null)
        {
            mCardWebviewAdContainer.setVisibility (View.GONE);
            if (fragment != null)
            {
                // The transparent background lets the card behind show through the web content.
                mCardWebviewAdContainer.setBackgroundColor (fragment.getResources ().getColor (android.R.color.transparent));
            }
        }
        if (mCardFlurryAdContainer != null)
        {
            mCardFlurryAdContainer.setVisibility (View.GONE);
        }
        if (mCardImageAdContainer != null)
        {
            mCardImageAdContainer.setVisibility (View.GONE);
            mCardImageAdContainer.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View view)
                {
                    // The link is read from config at click time, not when the holder is built.
                    Utils.showPopupLink (fragment.getActivity (), Config.getInstance ().getConfigJson ().bannerAdUrls.bannerAdLatestView.adlink);
                }
            });
        }

        // The type must be non-null, because calling equalsIgnoreCase on null throws
        // NullPointerException here.
        mBannerAdType = Config.getInstance ().getConfigJson ().bannerAdUrls.bannerAdLatestView.type;
        if (mBannerAdType.equalsIgnoreCase (FLURRY))
        {
            if (mCardFlurryAdContainer != null)
            {
                loadAdvert ();
            }
        }
        else if (mBannerAdType.equalsIgnoreCase (WEBVIEW))
        {
            if (mCardWebviewAdContainer != null)
            {
                // Without an attached activity the WebView is neither prepared nor loaded.
                if (fragment != null && fragment.getActivity () != null)
                {
                    Utils.doPrepareWebBannerAd (fragment.getActivity (), mCardWebviewAdContainer, true);
                    // For any other fragment class nothing loads here, and the ad waits for
                    // requestNewAdvert.
                    if (fragment instanceof CategoryMaterialFragment)
                    {
                        if (((CategoryMaterialFragment) fragment).isFragmentVisibleInPager ())
                        {
                            loadAdvert ();
                        }
                    }
                }
            }
        }
        else if (mBannerAdType.equalsIgnoreCase (IMAGE))
        {
            if (mCardImageAdContainer != null)
            {
                if (fragment instanceof CategoryMaterialFragment)
                {
                    if (((CategoryMaterialFragment) fragment).isFragmentVisibleInPager ())
                    {
                        loadAdvert ();
                    }
                }
            }
        }
    }

    /**
     * Call when the holder is discarded. It clears child views and the page before destroy
     * releases the WebView, which must not be used afterwards.
     */
    public void recycleWebview ()
    {
        if (mCardWebviewAdContainer != null)
        {
            mCardWebviewAdContainer.removeAllViews ();
            mCardWebviewAdContainer.loadUrl ("about:blank");
            mCardWebviewAdContainer.destroy ();
        }
    }

    /**
     * Package-private entry used by the constructor and by requestNewAdvert.
     */
    void loadAdvert ()
    {
        if (mAdvertRequested == false)
        {
            // The URL is built for every type but used only by the webview and image branches. For
            // example, a template ending "?r=%d" with nextInt 4821 becomes "?r=4821".
            Random rand = new Random ();
            // A %d in the config URL for tablet or phone receives a random int, so each request
            // differs. nextInt may also be negative.
            String url = (Utils.isTablet () ? Config.getInstance ().getConfigJson ().bannerAdUrls.bannerAdLatestView.tablet : Config.getInstance ().getConfigJson ().bannerAdUrls.bannerAdLatestView.phone).replace ("%d", String.valueOf (rand.nextInt ()));
            // The flurry branch only reveals the frame and never sets mAdvertRequested.
            if (mBannerAdType.equalsIgnoreCase (FLURRY))
            {
                if (mCardFlurryAdContainer != null)
                {
                    mCardFlurryAdContainer.setVisibility (View.VISIBLE);
                }
            }
            else if (mBannerAdType.equalsIgnoreCase (WEBVIEW))
            {
                if (mCardWebviewAdContainer != null)
                {
                    // When offline, about:blank replaces any earlier page. The flag is set either
                    // way, so no retry happens until requestNewAdvert.
                    if (Utils.hasInternet ())
                    {
                        mCardWebviewAdContainer.loadUrl (url);
                    }
                    else
                    {
                        mCardWebviewAdContainer.loadUrl ("about:blank");
                    }
                    mAdvertRequested = true;
                }
            }
            else if (mBannerAdType.equalsIgnoreCase (IMAGE))
            {
                if (mCardImageAdContainer != null)
                {
                    // getDimension returns pixels as a float, and the cast truncates, so 50.7
                    // becomes 50 before the width and height go to createParamUrl.
                    int height = (int) mCardImageAdContainer.getResources ().getDimension (R.dimen.banner_ad_latest_height);
                    int width = (int) mCardImageAdContainer.getResources ().getDimension (R.dimen.banner_ad_latest_width);
                    String param_url = ParamStringUtils.createParamUrl (url, width, height);
                    mCardImageAdContainer.setVisibility (View.VISIBLE);
                    // Picasso loads asynchronously, and the view is already visible while the
                    // image arrives.
                    Picasso.with (AppContextProvider.getContext()).load (param_url).into (mCardImageAdContainer);
                }
            }
        }
    }

    /**
     * Forces a fresh request with a new random number even after a webview ad was loaded.
     */
    public void requestNewAdvert ()
    {
        mAdvertRequested = false;
        loadAdvert();
    }

}
