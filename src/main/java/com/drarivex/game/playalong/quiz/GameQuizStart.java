/*
 * Shows the quiz start screen, either as a device-specific web page or as a standard layout with a
 * title, subtitle, header image and a tap-to-start area. attachView binds the views, sets default
 * texts from the game config, and sends taps to GameQuizController.userClickedTapToStart. A layout
 * listener records the root width on the first measurable layout and replays the last event
 * through safeServerUpdate. safeServerUpdate does its work once per guard reset, choosing the web
 * page or the standard view and letting event texts replace the config defaults.
 */
package com.drarivex.game.playalong.quiz;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;

public class GameQuizStart extends GameSubViewBase {

    private LinearLayout mLayoutStandard;
    private WebView mWebView;

    private FrameLayout mLayoutTapHere;

    private ImageView mImageView;
    private TextView mTextTitle;
    private TextView mTextSubtitle;
    private TextView mTextClickToStart;

    /**
     * Used only to spot the first layout with a nonzero width, which triggers the replay of the
     * last event.
     */
    private int mViewWidth = 0;
    /**
     * Guard that limits safeServerUpdate to one effective call until the layout listener clears
     * it.
     */
    private boolean mViewSetup = false;

    @Override
    protected int getLayoutResID() {
        return R.layout.game_quiz_start;
    }

    /**
     * Loads immediately when the view is measured; otherwise defers to the next layout pass, where
     * the listener removes itself if the last event still has a start image.
     */
    private void setupLoadImage(final String imageUrl) {
        if (mImageView != null) {
            int width = mImageView.getMeasuredWidth();
            if (width > 0) {
                loadImage(width, imageUrl);
            } else {
                // auto-resize (single-shot)
                mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Skips the deferred load once the screen has no parent.
                        if (mImageView != null && getParent() != null) {
                            if (getLastEvent().data.quiz_start_image != null && !getLastEvent().data.quiz_start_image.isEmpty()) {
                                // listener may linger on if we're too fast
                                mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // reload
                                int width = mImageView.getMeasuredWidth();
                                if (width > 0) {
                                    loadImage(width, imageUrl);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Requests a 16:9 variant sized to the view width, and shows a placeholder until Picasso
     * finishes loading.
     */
    private void loadImage(final int width, final String imageUrl) {
        String url16by9 = ParamStringUtils.createParamUrl(imageUrl, width, ParamStringUtils.ImageRatio.RATIO_16BY9);
        Picasso.with(AppContextProvider.getContext())
                .load(url16by9)
                .placeholder(R.drawable.image16by9_placeholder_bg)
                .into(mImageView);
    }

    /**
     * Must run before safeServerUpdate, which dereferences mLayoutStandard and mWebView; the cast
     * at the tap-text setup assumes mParent is a GameQuizController.
     */
    public void attachView(View viewRoot) {
        mLayoutStandard = (LinearLayout) viewRoot.findViewById(R.id.layout_start_trivia);
		mImageView = (ImageView) viewRoot.findViewById(R.id.midweek_quiz_header);
        mTextTitle = (TextView) viewRoot.findViewById(R.id.text_quiz_title);
		// These config texts are defaults; safeServerUpdate replaces them when the event carries
		// non-empty title or subtitle text.
		mTextTitle.setText(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizStart.title));
		mTextSubtitle = (TextView) viewRoot.findViewById(R.id.text_quiz_subtitle);
        mTextSubtitle.setText(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizStart.question));

        mWebView = (WebView) viewRoot.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Returning true after loading the URL keeps navigation inside this WebView.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        mLayoutTapHere = (FrameLayout) viewRoot.findViewById(R.id.layout_quiz_tap_here);
		mLayoutTapHere.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting the quiz is delegated to the controller; with no parent, the tap is
				// ignored.
				if(mParent != null) {
                    ((GameQuizController)mParent).userClickedTapToStart();
				}
			}
		});
        mTextClickToStart = (TextView) viewRoot.findViewById(R.id.text_quiz_tap_here);
        if (((GameQuizController)mParent).getPollType() == GameQuizController.PollType.SONGS) {
            mTextClickToStart.setText(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizStart.button_songchoice));
        } else {
            mTextClickToStart.setText(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizStart.button));
        }
        
        // Never removed; while the root width reads 0 it keeps checking on each layout, and once a
        // width is stored it does nothing.
        viewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (mViewWidth == 0) {
                    mViewWidth = viewRoot.getWidth();
                    // kick first time if needed
                    if(getLastEvent() != null) {
                        // Clearing the guard makes the replayed event go through setup even if an
                        // earlier call already ran it.
                        mViewSetup = false;
                        safeServerUpdate(getLastEvent());
                    }
                }
            }
        });
    }

    public void onDestroyView() {
        mLayoutTapHere = null;
    }

    public void safeServerUpdate(EventJson result) {
        // A null event or null data returns without setting the guard, so a later valid event can
        // still set up the view.
        if (result != null && result.data != null && !mViewSetup) {
            mViewSetup = true;

            // The web page is used only when both tablet and phone URLs are non-empty; otherwise
            // the standard layout is shown.
            if (result.data.quiz_title_atablet != null && !result.data.quiz_title_atablet.isEmpty() &&
                    result.data.quiz_title_aphone != null && !result.data.quiz_title_aphone.isEmpty()) {
                // web view start style begin -> fall back to standard view if we don't have everything
                mLayoutStandard.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                if (Utils.isTablet()) {
                    mWebView.loadUrl( result.data.quiz_title_atablet );
                } else {
                    mWebView.loadUrl( result.data.quiz_title_aphone );
                }
                // web view start style end
            } else {
                mLayoutStandard.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);

                // Null or empty event text leaves the config default from attachView in place.
                if (mTextTitle != null && result.data.title_text != null && !result.data.title_text.isEmpty()) {
                    mTextTitle.setText(result.data.title_text);
                }
                if (mTextSubtitle != null && result.data.subtitle_text != null && !result.data.subtitle_text.isEmpty()) {
                    mTextSubtitle.setText(result.data.subtitle_text);
                }
                // An absent or empty start image leaves the header image untouched.
                if (mImageView != null && result.data.quiz_start_image != null && !result.data.quiz_start_image.isEmpty()) {
                    setupLoadImage(result.data.quiz_start_image);
                }
            }

        }
    }

    public void doAnimateViewIn() {
    }
}
