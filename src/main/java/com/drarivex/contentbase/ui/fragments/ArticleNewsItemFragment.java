/*
 * Shows a news article by filling in NewsItemFragment's populate steps: populateViewCommon sets
 * the title, date and a header image requested at its measured width, populateViewDetails loads
 * the body HTML into a WebView and attaches a gesture overlay, and populateViewSummary only clears
 * the WebView background. A gesture drawn on the overlay is matched against a library loaded from
 * a raw resource, and a confident "x" opens ServerSettingsActivity. The WebView is destroyed both
 * when a new view is built and in onDestroy.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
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
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;

public class ArticleNewsItemFragment extends NewsItemFragment implements GestureOverlayView.OnGesturePerformedListener {
	/**
	 * Assigned in populateViewDetails and kept so it can be detached and destroyed later.
	 */
	private WebView mArticleNewsMainText;
	/**
	 * Reloaded on every onCreateView; onGesturePerformed relies on it, so it must exist before the
	 * overlay delivers gestures.
	 */
	private GestureLibrary mLibrary;

    @Override
    public void onResume() {
        // Both events fire on every resume, before the superclass runs.
        AppAnalytics.getInstance().onLogEvent("Latest:ArticleNewsItemFragment:onResume");
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);

        super.onResume();
    }

    /**
     * Width in pixels of the header image, written by populateViewCommon and read by
     * loadArticleImage; 0 means not measured yet.
     */
    private int mMeasuredWidth = 0;
    
    @Override
    protected int getLayoutResId() {
        return R.layout.frag_article_news_item;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A WebView left from an earlier view is destroyed before a new view is built, so the old
        // one does not linger.
        if(mArticleNewsMainText != null) {
            mArticleNewsMainText.destroy();
            mArticleNewsMainText = null;
        }
    	mLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
        // A failed load is only logged; the fragment still works, but gestures are then unlikely
        // to be recognized.
        if (!mLibrary.load()) {
        	Log.debug(ArticleNewsItemFragment.class, "Unable to load gesture library");
        }
 
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    protected void populateViewDetails(View view, NewsItemDetails newsItemDetails) {
        mArticleNewsMainText = (WebView) view.findViewById(R.id.articleNewsMainText);

        // Colour 0 is fully transparent, so the layout background shows behind the article text.
        mArticleNewsMainText.setBackgroundColor(0);
        mArticleNewsMainText.loadDataWithBaseURL(null,getHtml(newsItemDetails), "text/html", "UTF-8",null);
        // The font size comes from an integer resource, so it can differ by device configuration.
        mArticleNewsMainText.getSettings().setDefaultFontSize(mArticleNewsMainText.getResources().getInteger(R.integer.cms_webview_font_size));

        GestureOverlayView gestureOverlayView = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        if (gestureOverlayView != null) {
			gestureOverlayView.addOnGesturePerformedListener(this);
        }
        else {
        	Log.error(ArticleNewsItemFragment.class, "Couldn't find GestureOverlayView");
        }
        
        // The superclass step runs after the WebView and overlay are set up, and the analytics
        // event follows with the item's id and title.
        super.populateViewDetails(view, newsItemDetails);

        AppAnalytics.getInstance().newsArticleViewed(newsItemDetails.id, newsItemDetails.title);
    }

    @Override
    protected void populateViewSummary(View view, NewsItem newsItemSummary) {
        super.populateViewSummary(view, newsItemSummary);
        
        // The summary layout may not contain the WebView, hence the null check.
        WebView webview = (WebView) view.findViewById(R.id.articleNewsMainText);
        if (webview != null)
            webview.setBackgroundColor(0);
    }

 
    /**
     * Prefixes the body with a style block for link colour and a font tag for text colour; each
     * colour is masked to its low 24 bits, so 0xFF336699 becomes "#336699". The body HTML is
     * appended unchanged.
     */
    String getHtml(NewsItemDetails newsItemDetails) {
        // colours as #RRGGBB, alpha dropped
        String font_color = String.format("#%06X", Integer.valueOf(0xffffff & getResources().getColor(R.color.article_body_color)));
    	String link_color = String.format("#%06X", Integer.valueOf(0xffffff & getResources().getColor(R.color.article_link_color)));
        String font_link_color = "<style type='text/css'> a {color:" + link_color + ";}</style>";
        String font_body = "<font color='" + font_color + "'>";
        String body_html = newsItemDetails.body_html;
        String html = font_link_color + font_body + "<body style=\"margin: 0; padding: 0\">" + body_html;
        return html;
    }

    @Override
    protected void populateViewCommon(View view, final NewsItemBase newsItemBase) {
        super.populateViewCommon(view, newsItemBase);

        TextView articleNewsItemTitle = (TextView) view.findViewById(R.id.newsItemTitleText);
        articleNewsItemTitle.setText(newsItemBase.title);
		String datestamp;
        // The unread flag is passed to both date setters.
        boolean isNew = NewsItemStateStore.getInstance().isUnread(newsItemBase);
		// Config chooses an absolute date-time or a relative date; upper-casing is applied the
		// same way in both branches, and only the relative branch uses the appending setter.
		if (Config.getInstance().getConfigJson().latestItemDateAbsolute) {
            datestamp = DateUtils.formatAbsoluteDateTime(newsItemBase.pubdateUtc);
            if (Config.getInstance().getConfigJson().latestItemDateUpperCase)
                datestamp = datestamp.toUpperCase();
            setDateText(view, datestamp, isNew);
		}
		else {
            datestamp = DateUtils.formatRelativeDate(newsItemBase.pubdateUtc);
            if (Config.getInstance().getConfigJson().latestItemDateUpperCase)
                datestamp = datestamp.toUpperCase();
            setDateTextAppendingAgo(view, datestamp, isNew);
		}
        final ImageView articleNewsItemImage = (ImageView)view.findViewById(R.id.articleNewsItemImage);
        // Before the first layout pass the measured width is 0, and the image URL needs a real
        // width.
        mMeasuredWidth = articleNewsItemImage.getMeasuredWidth();
        if(mMeasuredWidth > 0) {
            loadArticleImage(articleNewsItemImage, newsItemBase);
        }
        else {
            // wait for layout so the image can be requested at its measured width
            articleNewsItemImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mMeasuredWidth = articleNewsItemImage.getMeasuredWidth();
                    if(mMeasuredWidth > 0) {
                        // The listener is removed only once the width is positive, so passes that
                        // still measure 0 keep waiting, and the image loads once.
                        articleNewsItemImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        loadArticleImage(articleNewsItemImage, newsItemBase);
                    }
                }
            });
        }
    }

    private void loadArticleImage(final ImageView thumbnail, final NewsItemBase newsItemBase) {
        // Nothing is loaded when the image view is missing or param_image is null or empty; the
        // view keeps what it showed.
        if (thumbnail != null && newsItemBase.param_image != null && !newsItemBase.param_image.isEmpty()) {
            // Requests the image at the measured width with a 16:9 ratio.
            final String sizedImage = ParamStringUtils.createParamUrl(newsItemBase.param_image, mMeasuredWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);
            // When a different cached URL is known, that image is shown first and the sized one
            // replaces it; when there is none, or it equals the sized URL, the sized image loads
            // directly.
            if (newsItemBase.cached_image_url != null && !newsItemBase.cached_image_url.isEmpty() && !newsItemBase.cached_image_url.equalsIgnoreCase(sizedImage)) {
                Picasso.with(AppContextProvider.getContext()).load(newsItemBase.cached_image_url).placeholder(R.drawable.placeholder_img).into(thumbnail,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.debug(getClass(), "Cached image load succeeded. Picasso now fetching sized image: " + sizedImage);
                                // Using the current drawable as placeholder keeps the cached
                                // picture on screen while the sized one loads, instead of showing
                                // the placeholder again.
                                Picasso.with(AppContextProvider.getContext()).load(sizedImage).placeholder(thumbnail.getDrawable()).into(thumbnail,
                                        new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                // Recording the sized URL means a later bind at the
                                                // same width takes the single-load branch.
                                                newsItemBase.cached_image_url = sizedImage;
                                            }

                                            @Override
                                            public void onError() {
                                            }
                                        });
                            }

                            @Override
                            public void onError() {
                                Log.debug(getClass(), "Cached image load failed. Picasso now fetching sized image: " + sizedImage);
                                // On failure of the cached image the sized one loads with the
                                // usual placeholder, and its success is not recorded in
                                // cached_image_url.
                                Picasso.with(AppContextProvider.getContext()).load(sizedImage).placeholder(R.drawable.placeholder_img).into(thumbnail);
                            }
                        });
            } else
                Picasso.with(AppContextProvider.getContext()).load(sizedImage).placeholder(R.drawable.placeholder_img).into(thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                        newsItemBase.cached_image_url = sizedImage;
                    }

                    @Override
                    public void onError() {

                    }
                });
        }
    }

    public void onDestroy() {
		if (mArticleNewsMainText != null) {
			// The WebView is detached from its parent before destroy so the hierarchy no longer
			// holds it.
			ViewGroup viewGroup = (ViewGroup)mArticleNewsMainText.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(mArticleNewsMainText);
			}
			mArticleNewsMainText.destroy();
			mArticleNewsMainText = null;
		}

		super.onDestroy();
    }

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
 	    // GestureLibrary returns predictions sorted by score, best first.
 	    ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
 	    Log.debug(ArticleNewsItemFragment.class, "onGesturePerformed");
 	    // We want at least one prediction
 	    if (!predictions.isEmpty()) {
 	    	Prediction prediction = predictions.get(0);
 	    	Log.debug(ArticleNewsItemFragment.class, "gesture prediction: " + prediction.name + ", " + prediction.score);
 	        // We want at least some confidence in the result
 	        if (prediction.score > 3.0 && prediction.name.equalsIgnoreCase("x")) {
				showDebugSettings();
  	        }
 	    }
		
	}

	private void showDebugSettings() {
	    Intent settingsIntent = new Intent(getActivity(), ServerSettingsActivity.class);
		startActivity(settingsIntent);
	}
}
