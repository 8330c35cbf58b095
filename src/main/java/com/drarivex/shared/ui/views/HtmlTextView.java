/*
 * A custom-font TextView that shows HTML with clickable links. setHtml parses the markup on a new
 * thread and posts the result to a Handler created with the view, which sets the text and then
 * notifies the optional listener. setHtmlNow does the same parse and set synchronously on the
 * calling thread.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

public class HtmlTextView extends TextViewCustomFont {
    /**
     * Bound to the looper of the thread that constructs the view, which is where the text is set.
     */
    private final Handler mHandler = new Handler();
    private HtmlTextViewListener mListener;

    public interface HtmlTextViewListener {
        void onHtmlTextSet(HtmlTextView textView);
    }

    public HtmlTextView(Context context) {
        super(context);
        initialise();
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }

    private void initialise() {
        // Makes links in the parsed HTML respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setHtmlTextViewListener(HtmlTextViewListener listener) {
        mListener = listener;
    }

    /**
     * Each call starts a separate thread, so when calls overlap, the text shown is whichever
     * conversion posts last. The listener is not called if parsing fails.
     */
    public void setHtml(final String html) {
        Thread thread = new Thread("HtmlTextView - html conversion") {
            @Override
            public void run() {
                try {
                    dispatchSetText(Html.fromHtml(html));
                } catch (Exception e) {
                    Log.error(getClass(), "HtmlTextView - converting HTML", e);
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }
        };
        thread.start();
    }

    /**
     * Has no listener callback and no error handling, so exceptions from parsing go to the caller.
     */
    public void setHtmlNow(String html) {
        Spanned span = Html.fromHtml(html);
        setText(span);
    }

    private void dispatchSetText(final CharSequence text) {
        boolean posted = mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.debug(getClass(), "HtmlTextView - setting text");
                    setText(text);
                    // Logs at most the first 20 characters, so text of length 5 logs
                    // subSequence(0, 5).
                    Log.debug(getClass(), "HtmlTextView - text set: " + text.subSequence(0, Math.min(20, text.length())));

                    if (mListener != null) {
                        mListener.onHtmlTextSet(HtmlTextView.this);
                    }
                } catch (Exception e) {
                    Log.error(getClass(), "HtmlTextView - setting text", e);
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }
        });
        // posted is false when the Handler's looper is exiting, and in that case the text is never
        // set.
        Log.debug(getClass(), "HtmlTextView - setting text posted: " + posted);
    }
}
