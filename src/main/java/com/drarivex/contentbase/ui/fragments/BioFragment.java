/*
 * Shows a contestant's biography. updateContestantView stores the contestant's bio, like and page
 * URLs and fetches the bio as NewsItemDetails through a ServerRequest; onResult renders it into a
 * WebView and reveals the Facebook LikeView. Only the latest request's result is used, and the
 * "find on Facebook" image opens the page URL in a browser once one is set.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.facebook.widget.LikeView;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.fragments.TabFragment;

public class BioFragment extends TabFragment implements ServerRequest.ServerRequestListener<NewsItemDetails>, ServerRequestTask.ServerRequestTaskListener<NewsItemDetails> {

	private WebView mWebViewBio;
	private LikeView mLikeView;
	private ImageView mImageFindOnFacebook;
	/**
	 * The last contestant passed to updateContestantView, possibly null.
	 */
	ContestantJson mCurrentContestant = null;
	/**
	 * The bio, like and page URLs stay empty until a contestant with data arrives; empty means not
	 * set.
	 */
	private String mBioUrl = "";
	private String mLikeViewUrl = "";
	private String mFindOnFacebookUrl = "";
	/**
	 * Set only in onResult; null means no bio has loaded yet, which forces a fetch even for an
	 * unchanged URL.
	 */
	private NewsItemDetails mItemDetails;
	/**
	 * The latest request sent; onResult drops results from any other request.
	 */
	private ServerRequest<NewsItemDetails> mPendingRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		mImageFindOnFacebook = (ImageView) view.findViewById(R.id.image_findonfacebook);
		mImageFindOnFacebook.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
				// Taps do nothing until a non-empty page URL is stored.
				if (mFindOnFacebookUrl.length() > 0) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFindOnFacebookUrl));
					startActivity(browserIntent);
				}
            }
        });

		mWebViewBio = (WebView) view.findViewById(R.id.webview_bio);
		mLikeView = (LikeView) view.findViewById(R.id.like_view);
        mLikeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
        mLikeView.setHorizontalAlignment(LikeView.HorizontalAlignment.RIGHT);
		mLikeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
		mLikeView.setForegroundColor(Color.BLACK);
		// Hidden until populateBio has a non-empty like URL.
		mLikeView.setVisibility(View.GONE);
		return view;
	}

    private void populateBio(NewsItemDetails newsItemDetail) {
		// With no like URL the LikeView stays hidden.
		if (mLikeView != null && mLikeViewUrl.length() > 0) {
			mLikeView.setObjectId(mLikeViewUrl);
			mLikeView.setVisibility(View.VISIBLE);
		}
		if (mWebViewBio != null) {
            String mimetype = "text/html";
            String encoding = "utf-8";
            mWebViewBio.loadData(getHtml(newsItemDetail), mimetype, "UTF-8");
            mWebViewBio.getSettings().setJavaScriptEnabled(true);
            mWebViewBio.setBackgroundColor(0);
            mWebViewBio.getSettings().setDefaultTextEncodingName("utf-8");
            mWebViewBio.loadDataWithBaseURL(null,getHtml(newsItemDetail), mimetype, encoding,null);
            // Tablets get font size 18, other devices 15.
            if (Utils.isTablet()) {
                mWebViewBio.getSettings().setDefaultFontSize(18);
            } else {
                mWebViewBio.getSettings().setDefaultFontSize(15);
            }
		}
    }
	
	/**
	 * Prefixes the body with a style block that declares a font from the app's assets and a link
	 * colour, then a black font tag; the body HTML is appended unchanged.
	 */
	public String getHtml(NewsItemDetails newsItemDetails) {
        // color bio text
        String font_color = "<font color='black'>";
        String body_html = newsItemDetails.body_html;
        // set font style
        String FONT_CUSTOM = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:///android_asset/fonts/DINPro.otf')} body {font-family: MyFont} a {color:#00b4ff;}</style>";

        String html = FONT_CUSTOM + font_color + body_html;

        return html;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_bio;
	}

	public void updateContestantView(ContestantJson selectedContestant) {
		mCurrentContestant = selectedContestant;
		if (mCurrentContestant != null && mCurrentContestant.data != null) {
            // A fetch is skipped only when a bio has already loaded and the URL matches ignoring
            // case, so choosing the same contestant again after a load does nothing.
            if (mItemDetails == null || !mBioUrl.equalsIgnoreCase(mCurrentContestant.data.biog)) {
                mBioUrl = mCurrentContestant.data.biog;
                mLikeViewUrl = mCurrentContestant.data.facebook_like;
                mFindOnFacebookUrl = mCurrentContestant.data.facebook_page;
                mPendingRequest = new ServerRequest<NewsItemDetails>(mBioUrl, Http.CacheMode.DEFAULT,
                        new JsonParser<NewsItemDetails>(NewsItemDetails.class), this);
                new ServerRequestTask<NewsItemDetails>(this).executeInParallel(mPendingRequest);
            }
		}
	}

	@Override
	public void onRequestStarted(ServerRequest<NewsItemDetails> request) {}

	@Override
	public void onError(ServerRequest<NewsItemDetails> request, ServerRequest.ServerRequestListener.ErrorType errorType,
			Exception e) {}

	@Override
	public void onCancelled(ServerRequest<NewsItemDetails> request) {}

	@Override
	public void onResult(ServerRequest<NewsItemDetails> request, NewsItemDetails result) {
		// A reply to a superseded request is ignored, so a slow earlier fetch cannot overwrite a
		// newer contestant's bio.
		if (request != mPendingRequest) {
			return;
		}
		// Storing the result makes later calls for the same URL skip the fetch.
		mItemDetails = result;
		populateBio(mItemDetails);
    }

	@Override
	public void onRequestFinished(ServerRequest<NewsItemDetails> request, NewsItemDetails result,
			boolean success) {}

}
