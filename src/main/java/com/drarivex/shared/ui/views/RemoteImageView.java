package com.drarivex.shared.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.BitmapRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.io.InputStream;

/**
 * RemoteImageView provides a standard implementation for loading images by url within the application.
 * Cancellation of in progress remote loading is handled, however the views in a recycling adapter
 * still need to ensure that the same view is not re-used to display an image that is different to the loaded
 * image.
 */

@Deprecated
public class RemoteImageView extends MaskedImageView implements ServerRequest.ServerRequestListener<Bitmap>, ServerRequestTask.ServerRequestTaskListener<Bitmap> {

    /**
     * -1 means no default drawable. It stays -1 unless the XML gives a resource reference for src.
     */
    private int mDefaultDrawableResId = -1;
    private ScaleType mDefaultScaleType = ScaleType.FIT_CENTER;
    private String mCurrentUrl;
    private BitmapRequest mCurrentRequest;
    private ServerRequestTask<Bitmap> mCurrentRequestTask;
    private boolean mRequestPausedWhileNotVisible = false;
    private RemoteImageViewListener mRemoteImageViewListener = null;

    public void setListener(RemoteImageViewListener remoteImageViewListener) {
        mRemoteImageViewListener = remoteImageViewListener;
    }

    public interface RemoteImageViewListener {
        void onLoaded();
        void onError(Exception e);
    }

    public RemoteImageView(Context context) {
        this(context, null, 0);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor init is skipped, so the defaults stay -1 and FIT_CENTER.
        if (!isInEditMode()) {
            init(attrs);
            // Read after super has applied the XML attributes, so this holds the XML scaleType.
            // setImageResource restores it after onResult switches to FIT_XY.
            mDefaultScaleType = getScaleType();
        }
    }

    private void init(AttributeSet attrs) {
        mDefaultDrawableResId = -1;
        if (!isInEditMode() && attrs != null) {
            int count = attrs.getAttributeCount();
            for (int i = 0; i < count; i++) {
                // Matches an attribute named src in any namespace. A src that is not a resource
                // reference yields -1.
                if (attrs.getAttributeName(i).equals("src")) {
                    mDefaultDrawableResId = attrs.getAttributeResourceValue(i, -1);
                }
            }
        }
    }

    public void setImageUrlWithMask(String url, int maskid) {
        setImageMaskResource(maskid);
        setImageUrl(url);
        invalidate();
    }

    @Override
    public void setImageResource(int id) {
        // Clearing mCurrentUrl makes onResult drop any pending result for the old url. It also
        // lets a later setImageUrl with that same url load again.
        setScaleType(mDefaultScaleType);
        mCurrentUrl = null;
        super.setImageResource(id);
    }

    /**
     * Sets an url for the image to load, unless it is already the current url. Updates the field
     * mCurrentUrl for later checks on same resource.
     *
     * @param url to load the image asset from.
     */
    public void setImageUrl(String url) {
        setImageUrl(url, true);
    }

    /**
     * Sets an url for the image to load, unless it is already the current url. Updates the field
     * mCurrentUrl for later checks on same resource.
     *
     * @param url                        to load the image asset from.
     * @param resetToDefaultWhileLoading determines if the default image defined in the xml for this view is to be replaced while loading the image.
     */
    public void setImageUrl(String url, boolean resetToDefaultWhileLoading) {
        // TextUtils.equals treats two nulls as equal, so setImageUrl(null) does nothing when no
        // url is current.
        if (isCurrentUrl(url)) {
            Log.debug(RemoteImageView.class, "Same URL detected, not loading: " + url);
        } else {
            requestBitmap(url, resetToDefaultWhileLoading);
        }
    }

    protected void onCacheResult(Bitmap cachedImage) {
        setImageBitmap(cachedImage);
    }

    void requestBitmap(final String url, boolean resetToDefaultWhileLoading) {

        Log.debug(RemoteImageView.class, "Requesting image: " + url);
        // With a default drawable this goes through setImageResource, which already nulls
        // mCurrentUrl before the cancel below logs it.
        resetToDefault(resetToDefaultWhileLoading);
        cancelBitmapRequest();

        mCurrentUrl = null;
        mCurrentRequest = createBitmapRequest(url);
        mCurrentRequestTask = new ServerRequestTask<Bitmap>(this);
        mCurrentRequestTask.executeInParallel(mCurrentRequest);
        mCurrentUrl = url;
    }

    private void resetToDefault(boolean resetToDefaultWhileLoading) {
        if (resetToDefaultWhileLoading) {
            if (mDefaultDrawableResId != -1) {
                setImageResource(mDefaultDrawableResId);
            } else {
                setImageDrawable(null);
            }
        }
    }

    Parser<Bitmap> getParser() {
        return new Parser<Bitmap>() {
            @Override
            public Bitmap parse(InputStream input, String encoding, boolean json_array) throws ParseException {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at full size into a mutable bitmap. decodeStream returns null rather
                    // than throwing on undecodable data, so result may be null.
                    options.inSampleSize = 1;
                    options.inPurgeable = true;
                    options.inDither = false;
                    options.inInputShareable = true;
                    options.inMutable = true;
                    return BitmapFactory.decodeStream(input, null, options);
                } catch (Exception ex) {
                    throw new ParseException(ex);
                }
            }
        };
    }

    BitmapRequest createBitmapRequest(String url) {
        return new BitmapRequest(url, Http.CacheMode.DEFAULT, getParser(), this);
    }

    /**
     * Returns true only if a task was in flight. Both request fields are cleared either way, but
     * mCurrentUrl is kept so a paused load can resume.
     */
    boolean cancelBitmapRequest() {
        Log.debug(RemoteImageView.class, "Attempting cancel of " + mCurrentUrl);

        boolean cancelled;
        if (mCurrentRequestTask != null) {
            cancelled = true;
        } else {
            cancelled = false;
        }

        if (cancelled) {
            Log.debug(RemoteImageView.class, "Canceled of " + mCurrentUrl);
            mCurrentRequestTask.cancel();
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        } else {
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        }
        return cancelled;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        Log.debug(RemoteImageView.class, "onWindowFocusChanged(" + hasWindowFocus + "), mCurrentRequest: " + mCurrentRequest);

        // Resuming calls requestBitmap directly because setImageUrl would skip mCurrentUrl as
        // already current.
        if (hasWindowFocus) {
            if (mRequestPausedWhileNotVisible) {
                Log.debug(RemoteImageView.class, this + " resuming request for " + mCurrentUrl);
                // Resume request
                mRequestPausedWhileNotVisible = false;
                // Request previous content without resetting to default image (since it will probably be visible at this point anyway)
                requestBitmap(mCurrentUrl, false);
            }
        } else {
            // When the view looses focus stop loading requests
            if (cancelBitmapRequest()) {
                // Paused only when a load was actually cancelled, so regaining focus does not
                // reload finished images.
                Log.debug(RemoteImageView.class, this + " pausing request for " + mCurrentUrl);
                mRequestPausedWhileNotVisible = true;
            }
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    boolean isCurrentUrl(String url) {
        return TextUtils.equals(url, mCurrentUrl);
    }

    @Override
    public void onRequestStarted(ServerRequest<Bitmap> request) {

    }

    @Override
    public void onError(ServerRequest<Bitmap> request, ErrorType errorType, Exception ex) {
        if (mRemoteImageViewListener != null) {
            mRemoteImageViewListener.onError(ex);
        }
    }

    @Override
    public void onCancelled(ServerRequest<Bitmap> request) {

    }

    @Override
    public void onRequestFinished(ServerRequest<Bitmap> request, Bitmap result, boolean success) {
        // Only the current request clears the fields, so a late finish from a replaced request
        // cannot wipe a newer one.
        if (request == mCurrentRequest) {
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResult(ServerRequest<Bitmap> request, Bitmap result) {
        BitmapRequest bitmapRequest = (BitmapRequest) request;
        String url = bitmapRequest.getUrl();
        // Results for a url that is no longer current are dropped, e.g. after the view was
        // recycled for another url.
        if (isCurrentUrl(url)) {
            // Special handling for images with size parameters in the url
            if (url.contains("width=")) {
                setScaleType(ScaleType.FIT_XY);
            } else {
                setScaleType(mDefaultScaleType);
            }
            setImageBitmap(result);

            // setBackground exists only from API 16. Older versions need setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                setBackgroundDrawable(null);
            } else {
                setBackground(null);
            }

            if (mRemoteImageViewListener != null) {
                mRemoteImageViewListener.onLoaded();
            }
        }
    }

    @Override
    public void destroy() {
        // Cleared before cancelling so no listener callbacks arrive after destroy.
        mRemoteImageViewListener = null;
        cancelBitmapRequest();
        super.destroy();
    }
}
