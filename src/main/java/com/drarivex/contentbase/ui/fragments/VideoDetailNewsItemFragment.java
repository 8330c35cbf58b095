/*
 * Shows a video news item in a NewsItemFragment layout. The common step fills in the title, date
 * and a sized image. The details step loads an HTML description into a web view and wires the play
 * button to either an interstitial ad or the video activity. The description web view is kept in a
 * field so it can be destroyed when the view is recreated and in onDestroy. Image loading waits
 * until the image view has a non-zero measured width, then shows a cached image first when one
 * differs from the source image, and replaces it with an image sized to that width.
 */
package com.drarivex.contentbase.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.activities.VideoNewsItemActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class VideoDetailNewsItemFragment extends NewsItemFragment {
    private WebView mVideoDetailDescriptionText;
    /**
     * Width of the image view used to size the image URL; it is 0 until the view has been
     * measured.
     */
    private int mMeasuredWidth = 0;

    @Override
    public void onResume() {
        // Analytics and sponsor tracking run before super.onResume; the sponsor logo event is sent
        // on phones only.
        AppAnalytics.getInstance().onLogEvent("Latest:VideoDetailNewsItemFragment:onResume");

        if (!Utils.isTablet()) {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }

        super.onResume();
    }

    /**
     * @return the content view for this fragment
     */
    protected int getLayoutResId() {
        return R.layout.frag_video_detail_news_item;
    }

    /**
     * Override the super implementation to destroy the description web view left from a
     * previous view before a new one is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A web view left from an earlier view would otherwise stay alive after a new one is
        // inflated.
        if (mVideoDetailDescriptionText != null) {
            mVideoDetailDescriptionText.destroy();
            mVideoDetailDescriptionText = null;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Populate the UI with news item data that has only summary information available
     */
    protected void populateViewSummary(View view, NewsItem newsItemSummary) {
        super.populateViewSummary(view, newsItemSummary);
        // Uses the same background colour that populateViewDetails sets, so the web view already
        // has it before details arrive.
        WebView webview = view.findViewById(R.id.videoDetailNewsMainText);
        if (webview != null) {
            webview.setBackgroundColor(getResources().getColor(R.color.latest_content_background));
        }
    }

    /**
     * Populate the UI with news item data that has detailed information available
     */
    protected void populateViewDetails(View view, NewsItemDetails newsItemDetails) {
        // Unlike the summary step, this has no null check, so the layout must contain this web
        // view.
        mVideoDetailDescriptionText = view.findViewById(R.id.videoDetailNewsMainText);
        mVideoDetailDescriptionText.setBackgroundColor(getResources().getColor(R.color.latest_content_background));
        mVideoDetailDescriptionText.getSettings().setDefaultFontSize(
                mVideoDetailDescriptionText.getResources().getInteger(R.integer.cms_webview_font_size)
        );


        // A null base URL means relative links in the description are not resolved against any
        // site.
        mVideoDetailDescriptionText.loadDataWithBaseURL(null, getHtml(newsItemDetails), "text/html", "UTF-8", null);


        ImageView playButton = (ImageView) view.findViewById(R.id.play_button);

        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.debug(getClass(), "#$# detail play button clicked");

                    // An interstitial is shown only when both flags are on, and in that case the
                    // video activity is not launched here. Otherwise the video opens for a result
                    // with the latest-video-ended request code.
                    if (Config.getInstance().getConfigJson().interstitialAdAndroidEnabled &&
                            Config.getInstance().getConfigJson().interstitialAdPreroll) {
                        MainActivityBase.sInstance.showInterstitialAd();
                    } else {
                        VideoNewsItemActivity.launchForResult(
                                getActivity(),
                                getNewsItemSummary(),
                                MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE);
                    }
                }
            });
        }

        // The parent's detail population runs after the web view and play button are set up.
        super.populateViewDetails(view, newsItemDetails);

        AppAnalytics.getInstance().videoDetailViewed(newsItemDetails.id, newsItemDetails.title);
    }

    String getHtml(NewsItemDetails newsItemDetails) {
        int body_color = getResources().getColor(R.color.article_body_color);
        int link_color = getResources().getColor(R.color.article_link_color);

        // Masking with 0xFFFFFF drops the alpha byte: 0xFF336699 gives "#336699".
        String body_color_hex = String.format("#%06X", (0xFFFFFF & body_color));
        String link_color_hex = String.format("#%06X", (0xFFFFFF & link_color));

        String font_link_color = "<style type='text/css'> a {color:" + link_color_hex + ";}</style>";
        String font_color = "<font color='" + body_color_hex + "'>";

        String body_html = newsItemDetails.description;

        // The style and font tags come before the body tag, and the description is appended
        // unchanged.
        return font_link_color + font_color + "<body style=\"margin: 0; padding: 0\">" + body_html;
    }

    protected void populateViewCommon(View view, NewsItemBase newsItemBase) {
        super.populateViewCommon(view, newsItemBase);

        TextView videoNewsItemTitle = view.findViewById(R.id.newsItemTitleText);
        videoNewsItemTitle.setText(newsItemBase.title);

        // The unread state is passed to both date setters.
        boolean isNewsItemUnread = NewsItemStateStore.getInstance().isUnread(newsItemBase);

        String dateStr = "";

        // Absolute dates use setDateText, while relative ones use the variant that appends "ago".
        // Both paths uppercase the text when the config asks for it.
        if (Config.getInstance().getConfigJson().latestItemDateAbsolute) {
            dateStr = DateUtils.formatAbsoluteDateTime(newsItemBase.pubdateUtc);

            if (Config.getInstance().getConfigJson().latestItemDateUpperCase) {
                dateStr = dateStr.toUpperCase();
            }

            setDateText(view, dateStr, isNewsItemUnread);
        } else {
            dateStr = DateUtils.formatRelativeDate(newsItemBase.pubdateUtc);

            if (Config.getInstance().getConfigJson().latestItemDateUpperCase) {
                dateStr = dateStr.toUpperCase();
            }
            setDateTextAppendingAgo(view, dateStr, isNewsItemUnread);
        }

        final ImageView videoNewsItemImage = view.findViewById(R.id.videoDetailNewsItemImage);
        // Before the first layout pass this is 0, which would give an unusable width for the sized
        // URL.
        mMeasuredWidth = videoNewsItemImage.getMeasuredWidth();

        // Make sure that width is non-zero before trying to fetch and set the image
        if (mMeasuredWidth > 0) {
            loadArticleImage(videoNewsItemImage, newsItemBase);
        }
        else {
            // The listener stays registered until a layout pass reports a non-zero width. At that
            // point it loads the image once and removes itself.
            videoNewsItemImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mMeasuredWidth = videoNewsItemImage.getMeasuredWidth();

                    if (mMeasuredWidth > 0) {
                        loadArticleImage(videoNewsItemImage, newsItemBase);
                        videoNewsItemImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Load the article image sized to the measured width, showing the cached image first when one exists
     */
    private void loadArticleImage(ImageView thumbnail, NewsItemBase newsItemBase) {
        // Nothing is loaded without a source image; the view keeps whatever it shows.
        if (thumbnail == null || newsItemBase.param_image == null || newsItemBase.param_image.isEmpty()) {
            return;
        }

        // The sized URL is built from the measured width and a 16:9 ratio.
        final String sizedImage = ParamStringUtils.createParamUrl(newsItemBase.param_image, mMeasuredWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);

        // When a cached URL exists and differs from the source, the cached image is shown first.
        // The sized image then replaces it without a fade, using the current drawable as its
        // placeholder so nothing flashes.
        if (newsItemBase.cached_image_url != null && !newsItemBase.cached_image_url.isEmpty() && !newsItemBase.cached_image_url.equalsIgnoreCase(newsItemBase.param_image)) {
            Picasso.with(AppContextProvider.getContext())
                    .load(newsItemBase.cached_image_url)
                    .placeholder(R.drawable.placeholder_img)
                    .into(thumbnail, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.with(AppContextProvider.getContext())
                                    .load(sizedImage)
                                    .noFade()
                                    .fit()
                                    .placeholder(thumbnail.getDrawable())
                                    .into(thumbnail, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            //update cached image url to sized image
                                            newsItemBase.cached_image_url = sizedImage;
                                        }

                                        @Override
                                        public void onError() {
                                            //ignore error as we set cache image url with valid image already
                                        }
                                    });

                        }

                        @Override
                        public void onError() {
                            //placeholder already displayed
                            Log.debug(this.getClass(), "Cached image load failed. Picasso now fetching sized image: " + sizedImage);
                            // If the cached image fails, the sized image is loaded directly over
                            // the placeholder.
                            Picasso.with(AppContextProvider.getContext())
                                    .load(sizedImage)
                                    .noFade()
                                    .fit()
                                    .placeholder(R.drawable.placeholder_img)
                                    .into(thumbnail);
                        }
                    });
        } else {
            //placeholder applied at load time
            Picasso.with(AppContextProvider.getContext())
                    .load(sizedImage)
                    .placeholder(R.drawable.placeholder_img)
                    .into(thumbnail);
        }
    }

    @Override
    public void onDestroy() {
        if (mVideoDetailDescriptionText != null) {
            // The web view is removed from its parent before destroy, so the hierarchy no longer
            // references a destroyed view.
            ViewGroup viewGroup = (ViewGroup) mVideoDetailDescriptionText.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mVideoDetailDescriptionText);
            }
            mVideoDetailDescriptionText.destroy();
            mVideoDetailDescriptionText = null;
        }
        super.onDestroy();
    }
}
