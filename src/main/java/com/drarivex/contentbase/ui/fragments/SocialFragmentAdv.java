/*
 * Hosts a two-tab social screen that swaps two feed fragments in one child container: a
 * SocialFragment under the Twitter tab and an InstagramFragment under the Instagram tab.
 * onViewCreated wires the tab clicks. It then reads the config flags to pick the starting tab, and
 * hides the tab bar when only one feed is enabled. Each call to selectTabItem builds one child
 * fragment transaction. It creates the chosen fragment only when none is held, drops the reference
 * to the other one, and then updates the tab highlight and label alpha. When the Instagram
 * fragment is created, it is also given a banner ad listener whose URL is randomized once for that
 * instance.
 */
package com.drarivex.contentbase.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.fragments.TabFragment;

import java.util.Random;

public class SocialFragmentAdv extends TabFragment {

    /**
     * Values for the tab being shown; selectTabItem switches on them and stores the latest one in
     * mCurrentTab.
     */
    public enum SocialTabButton {
        TWITTER,
        INSTAGRAM,
    }

    private View mTabBar;
    private RelativeLayout mTwitterTabButton;
    private TextView mTwitterTabText;
    private RelativeLayout mInstagramTabButton;
    private TextView mInstagramTabText;

    /**
     * After any selection, at most one of these two fields is non-null, because choosing one tab
     * nulls the other. Going back to a tab therefore builds a fresh fragment instance.
     */
    private SocialFragment mSocialFragment;
    private InstagramFragment mInstagramFragment;
    /**
     * Defaults to TWITTER until selectTabItem is first called.
     */
    private SocialTabButton mCurrentTab = SocialTabButton.TWITTER;

    @Override
    protected int getLayoutId() {
        return R.layout.social_tab_adv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();

        // With no activity or fragment manager, the options menu and title setup are skipped; the
        // rest of the fragment still runs.
        if (activity == null || activity.getSupportFragmentManager() == null) {
            return;
        }

        setHasOptionsMenu(true);
        activity.setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (view == null) {
            return;
        }

        // This spacer stands in for the whole tab bar; hideFilterTabs collapses it with GONE.
        mTabBar = view.findViewById(R.id.tab_bar_spacer);

        //setup tab text
        mTwitterTabText = (TextView) view.findViewById(R.id.tab_twitter_label);
        mInstagramTabText = (TextView) view.findViewById(R.id.tab_instagram_label);
        // Labels come from the strings config rather than from layout resources.
        StringsConfig.setTextViewText(mTwitterTabText, StringsConfig.getInstance().getJson().twitterRadioButton);
        StringsConfig.setTextViewText(mInstagramTabText, StringsConfig.getInstance().getJson().instagramRadioButton);

        mTwitterTabButton = (RelativeLayout) view.findViewById(R.id.tab_twitter);
        if (mTwitterTabButton != null) {
            mTwitterTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTabItem(SocialTabButton.TWITTER);
                }
            });
        }

        mInstagramTabButton = (RelativeLayout) view.findViewById(R.id.tab_instagram);
        if (mInstagramTabButton != null) {
            mInstagramTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTabItem(SocialTabButton.INSTAGRAM);
                }
            });
        }

        // Both flags set selects Twitter and keeps the bar. A single flag selects that tab and
        // hides the bar. With neither flag, no tab is selected, so no child fragment is added and
        // the content frame stays empty.
        ConfigJson config = Config.getInstance().getConfigJson();
        if (config.enableTwitterInSocialTab && config.enableInstagramInSocialTab) {
            selectTabItem(SocialTabButton.TWITTER);
        }
        else {
            if (config.enableTwitterInSocialTab) {
                //auto select twitter as instagram hidden
                selectTabItem(SocialTabButton.TWITTER);

                hideFilterTabs();
            }
            else if (config.enableInstagramInSocialTab) {
                //auto select instagram as twitter hidden
                selectTabItem(SocialTabButton.INSTAGRAM);

                hideFilterTabs();
            }
        }
    }

    private void hideFilterTabs() {
        //hide tabs bar if only social feed is active
        if (mTabBar != null) {
            mTabBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onSignOut() {
        if (mSocialFragment != null) {
            mSocialFragment.onSignOut();
        }
    }

    /**
     * A null tab makes this a no-op. When tab is non-null, label must be non-null too, since it is
     * used without a check. Selected labels get full alpha and unselected ones 0.7. INVISIBLE
     * rather than GONE keeps the highlight's space in the layout.
     */
    private void selectTab(RelativeLayout tab, TextView label, boolean selected) {
        if (tab == null) {
            return;
        }

        label.setAlpha(selected ? 1.0f : 0.7f);

        View highlight = tab.findViewById(R.id.tab_highlight);
        if (highlight != null) {
            highlight.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Clears both tabs so that exactly one is marked after selectTabItem marks its own.
     */
    private void deselectTabs() {
        selectTab(mTwitterTabButton, mTwitterTabText, false);
        selectTab(mInstagramTabButton, mInstagramTabText, false);
    }

    private void selectTabItem(SocialTabButton buttonPosition) {
        FragmentActivity activity = getActivity();

        // Avoids starting a transaction on an activity that is missing or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Recorded before the switch, so it changes even when the tab was already current.
        mCurrentTab = buttonPosition;

        switch (buttonPosition) {
            case TWITTER:
                // Instagram hosts a different socials view, so when it was selected, nuke the old
                // one, and create the regular social fragment.
                if (mSocialFragment == null) {
                    // Reaches here only when no SocialFragment is held. Reselecting Twitter while
                    // it is current skips the replace and only refreshes the highlight.
                    mInstagramFragment = null;

                    mSocialFragment = new SocialFragment(false, false);
                    ft.replace(R.id.social_content_frame, mSocialFragment);
                }

                deselectTabs();
                selectTab(mTwitterTabButton, mTwitterTabText, true);
                break;
            case INSTAGRAM:
                // Remove twitter instance that is displaying, and attach a new instance of an instagramfragment

                if (mInstagramFragment == null) {
                    mSocialFragment = null;

                    mInstagramFragment = new InstagramFragment();
                    mInstagramFragment.setFeedUrl(Config.getInstance().getConfigJson().instagramPhotoFeed);
                    ft.replace(R.id.social_content_frame, mInstagramFragment);

                    Random rand = new Random();
                    // The "%d" in the configured URL is replaced with a random int, which may be
                    // negative, e.g. "-1520". This happens once per InstagramFragment creation, so
                    // every ad request from that instance reuses the same URL.
                    final String ad_url = Config.getInstance().getConfigJson().bannerAdUrls.bannerAdSocialView.phone.replace("%d", String.valueOf(rand.nextInt()));

                    mInstagramFragment.setBannerAdRequestListener(new BannerAdRequestListener() {
                        @Override
                        public void bannerAdRequested(ImageView imageBannerAdView) {

                            // Dimensions are cast to int, so fractional pixels are truncated
                            // before the size is put into the ad URL.
                            int height = (int) getResources().getDimension(R.dimen.banner_ad_social_height);
                            int width = (int) getResources().getDimension(R.dimen.banner_ad_social_width);
                            String param_url = ParamStringUtils.createParamUrl(ad_url, width, height);
                            Picasso.with(AppContextProvider.getContext()).load(param_url).into(imageBannerAdView);
                        }

                        @Override
                        public void bannerAdFlurryRequested(FrameLayout container) {
                            String adSpace = Config.getInstance().getConfigJson().bannerAdFlurrySpaceName;
                            // Depends on the static MainActivityBase.sInstance being set when the
                            // ad is requested.
                            MainActivityBase.sInstance.fetchNewFlurryBannerAd(container, adSpace);
                        }

                        // Internet is checked when the web view is requested; without it the view
                        // gets about:blank instead of the ad.
                        @Override
                        public void bannerAdWebViewRequested(WebView bannerAdView) {
                            //prepare web banner ad view (set blank url, JS, etc.)
                            Utils.doPrepareWebBannerAd(getActivity(), bannerAdView, true);

                            //if has internet in the time of creation, load url; otherwise load about:blank
                            if (Utils.hasInternet()) {
                                bannerAdView.loadUrl(ad_url);
                            } else {
                                bannerAdView.loadUrl("about:blank");
                            }
                        }
                    });

                    // The advert flag is passed to the fragment, and banner refresh is switched on
                    // only when ads are enabled.
                    boolean banner_ad_enabled = Config.getInstance().getConfigJson().isBannerAdsEnabled();
                    mInstagramFragment.setShouldShowAdvert(banner_ad_enabled);
                    if (banner_ad_enabled) {
                        mInstagramFragment.setRefreshBannerAd(true);
                    }
                }
                deselectTabs();
                selectTab(mInstagramTabButton, mInstagramTabText, true);
                break;
        }

        // Commits even after the activity state has been saved, which avoids the
        // IllegalStateException a plain commit would throw; the change may then be lost if the
        // state is restored.
        ft.commitAllowingStateLoss();
    }
}
