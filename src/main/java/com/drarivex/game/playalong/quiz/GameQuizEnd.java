/*
 * Shows the end-of-quiz screen in one of two ways: a web page for the device type, or a standard
 * layout with a title, subtitle, header image and a tap area. attachView binds the views, sets
 * loading text from the game config, and registers a layout listener. On the first layout with a
 * measurable width, that listener records the width and replays the last event through
 * safeServerUpdate. The standard branch asks the server for the player's result once a reveal URL
 * and the width are known, and the response rewrites the title and subtitle.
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
import com.drarivex.game.engine.requests.QuizRevealRequest;
import com.drarivex.game.engine.types.QuizRevealJson;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;

public class GameQuizEnd extends GameSubViewBase {

    private LinearLayout mLayoutStandard;
    private WebView mWebView;

    private FrameLayout mLayoutTapHere;

    private ImageView mImageView;
    private TextView mTextTitle;
    private TextView mTextSubtitle;
    private TextView mTextClickToReveal;

    private String mQuizRevealUrl = "";
    private QuizRevealRequest mRequest;
    private QuizRevealRequest.RequestQuizRevealListener mRequestHandler;

    private boolean mWaiting = false;
    /**
     * Set once a reveal response arrives, so later replays of the event do not request the result
     * again.
     */
    private boolean mRevealed = false;

    /**
     * Stays 0 until the root view reports a nonzero width; the reveal request in safeServerUpdate
     * is held back until then.
     */
    private int mViewWidth = 0;
    /**
     * Makes safeServerUpdate act only on its first call; the layout listener clears it to force
     * one more pass once the width is known.
     */
    private boolean mViewSetup = false;

    @Override
    protected int getLayoutResID() {
        return R.layout.game_quiz_end;
    }

    /**
     * Loads at once if the image view is already measured; otherwise waits for a layout pass and
     * loads at the width measured then.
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
                        // A null parent means the screen has been detached, so the pending load is
                        // dropped.
                        if (mImageView != null && getParent() != null) {
                            // The listener removes itself only while the last event still carries
                            // an end image, and loads only if the measured width is positive at
                            // that pass.
                            if (getLastEvent().data.quiz_end_image != null && !getLastEvent().data.quiz_end_image.isEmpty()) {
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

    private void loadImage(final int width, final String imageUrl) {
        // The image URL is parameterised with the view's pixel width and a 16:9 ratio, so the
        // fetched image matches the slot it fills.
        String url16by9 = ParamStringUtils.createParamUrl(imageUrl, width, ParamStringUtils.ImageRatio.RATIO_16BY9);
        Picasso.with(AppContextProvider.getContext())
                .load(url16by9)
                .placeholder(R.drawable.image16by9_placeholder_bg)
                .into(mImageView);
    }

    /**
     * Must run before safeServerUpdate, which uses mLayoutStandard and mWebView without null
     * checks; mParent must be a GameQuizController for the cast below.
     */
    public void attachView(View viewRoot) {
        mLayoutStandard = (LinearLayout) viewRoot.findViewById(R.id.layout_end_trivia);
		mImageView = (ImageView) viewRoot.findViewById(R.id.midweek_quiz_header);
        mTextTitle = (TextView) viewRoot.findViewById(R.id.text_quiz_title);
		mTextTitle.setText(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizEnd.title));
		mTextSubtitle = (TextView) viewRoot.findViewById(R.id.text_quiz_subtitle);
		mTextSubtitle.setText(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizEnd.loading));
        mTextClickToReveal = (TextView) viewRoot.findViewById(R.id.text_quiz_tap_here);
        if (((GameQuizController)mParent).getPollType() == GameQuizController.PollType.SONGS) {
            mTextClickToReveal.setText(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizEnd.button_songchoice));
        } else {
            mTextClickToReveal.setText(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizEnd.button));
        }

        mWebView = (WebView) viewRoot.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Returning true after loading the URL in the same view keeps every link inside this
        // WebView instead of handing it to another app.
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
                // Tapping only ends the game activity under the condition checked in
                // userPressedBack; otherwise it does nothing.
                userPressedBack();
            }
        });
        
        // The listener is never removed, but it acts only while mViewWidth is 0; if the root still
        // reports width 0, the check repeats on the next layout.
        viewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (mViewWidth == 0) {
                    mViewWidth = viewRoot.getWidth();
                    // kick first time if needed
                    if(getLastEvent() != null) {
                        // Clearing the guard lets the replay run the full setup again now that the
                        // width is known, so the reveal request skipped earlier can be sent.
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
        if(!mViewSetup) {
            mViewSetup = true;

            // Both device URLs are required; if only one is present, the standard layout is used
            // instead.
            if (result.data.quiz_end_atablet != null && !result.data.quiz_end_atablet.isEmpty() &&
                    result.data.quiz_end_aphone != null && !result.data.quiz_end_aphone.isEmpty()) {
                // web view style begin -> fall back to standard view if we don't have everything
                mLayoutStandard.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                if (Utils.isTablet()) {
                    mWebView.loadUrl( result.data.quiz_end_atablet );
                } else {
                    mWebView.loadUrl( result.data.quiz_end_aphone );
                }
                // web view style end
            } else {
                mLayoutStandard.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);

                // Before the width is measured, the reveal URL is not even stored; the replay from
                // the layout listener supplies it. For example, an event arrives at width 0 and is
                // skipped; layout yields 1080, the replay stores the URL and sends the request,
                // and mRevealed then blocks any repeat.
                if (mViewWidth > 0) {
                    // A null URL in a later event keeps the previously stored one.
                    if (result.data.quiz_reveal_url != null) {
                        mQuizRevealUrl = result.data.quiz_reveal_url;
                    }
                    if (!mQuizRevealUrl.isEmpty() && !mWaiting && !mRevealed) {
                        callRevealTriviaQuizUrl();
                    }
                }
                if (mImageView != null && result.data.quiz_end_image != null && !result.data.quiz_end_image.isEmpty()) {
                    setupLoadImage(result.data.quiz_end_image);
                }
            }

        }
    }

    public void doAnimateViewIn() {
    }

    /**
     * A new listener and request are built on each call; the error callback does nothing, so the
     * loading text stays on screen.
     */
    private void callRevealTriviaQuizUrl() {
        mRequestHandler = new QuizRevealRequest.RequestQuizRevealListener() {
            @Override
            public void doQuizRevealUpdate(QuizRevealJson result) {
                mRevealed = true;
                // Fills the configured template with the correct-answer count, then the question
                // count, both converted to strings; for example, 7 and 10 are passed as "7" and
                // "10".
                mTextTitle.setText(String.format(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizEnd.correct), String.valueOf(result.quiz_trivia_correct), String.valueOf(result.quiz_trivia_questions)));
                mTextSubtitle.setText(String.format(StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongQuizEnd.score), result.quiz_trivia_score));
            }

            @Override
            public void doQuizRevealError() {
            }
        };
        mRequest = new QuizRevealRequest(mRequestHandler);
        mRequest.getQuizReveal(OAuthController.getInstance().Consumer(), mQuizRevealUrl);
    }

    /**
     * Finishes the hosting activity only when the game listener reports an overridden URL and an
     * activity is available.
     */
    private void userPressedBack() {
        if (mParent.getGameListener().isUrlOverridden()) {
            if (mParent.getGameListener().getGameActivity() != null) {
                mParent.getGameListener().getGameActivity().finish();
			}
		}
    }
}
