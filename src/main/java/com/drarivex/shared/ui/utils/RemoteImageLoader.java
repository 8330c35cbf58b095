/*
 * Downloads a remote image once, stores it as a PNG in the app's files directory, and shows the
 * stored copy in an ImageView. SharedPreferences map each storage file name to the URL last saved
 * under it. initialise compares that saved URL with the requested one and either reuses the file
 * or starts a download. A finished download is written to disk on a background task, and only then
 * is its URL recorded and the file shown. The file is always displayed from disk, with a limited
 * number of retries, and the optional listener is notified once on the first successful display.
 */
package com.drarivex.shared.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.drarivex.shared.engine.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RemoteImageLoader {

    public static final String PREFS = "PREFS";

    /**
     * Debug logging is off unless the logging overload of initialise turns it on.
     */
    private boolean mLog = false;

    private Context mContext;
    private ImageView mRemoteImageView;
    private String mRemoteImageUrl;
    private String mFilename;
    private SharedPreferences mPrefs;
    private Callback mCallback;
    private RemoteImageLoaderListener mListener;

    /**
     * Picasso holds a Target only weakly and no caller keeps its loader, so each download's target
     * is held here until it has loaded or failed.
     */
    private static final Set<Target> sPendingTargets = Collections.synchronizedSet(new HashSet<Target>());

    public interface RemoteImageLoaderListener {
        void onSuccess();
    }

    /**
     * The overloads chain down to the four-argument version, which may start displaying at once.
     * The listener and the logging flag are therefore stored before it runs, so a quick success
     * can already reach the listener.
     */
    public void initialise(Context context, ImageView imageView, String remoteImageUrl,
                           String storageFilename, boolean logging,
                           RemoteImageLoaderListener listener) {
        mListener = listener;
        initialise(context, imageView, remoteImageUrl, storageFilename, logging);
    }

    public void initialise(Context context, ImageView imageView, String remoteImageUrl,
                           String storageFilename, boolean logging) {
        mLog = logging;
        initialise(context, imageView, remoteImageUrl, storageFilename);
    }

    /**
     * The preference key is the storage file name, and the image lives at
     * filesDir/<storageFilename>.png. If remoteImageUrl is null, the URLs are never compared and
     * downloadImage is called, but it does nothing because the URL is null.
     */
    public void initialise(Context context, ImageView imageView, String remoteImageUrl,
                           String storageFilename) {
        boolean remoteImageUrlExists = false;

        mContext = context;

        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mRemoteImageView = imageView;

        mRemoteImageUrl = remoteImageUrl;
        mFilename = storageFilename;

        if (mRemoteImageUrl != null) {
            // For example, if the URL saved under "splash" equals the requested URL, the stored
            // splash.png is reused and nothing is downloaded.
            String savedRemoteImageUrl = mPrefs.getString(mFilename, "");
            remoteImageUrlExists = mRemoteImageUrl.equals(savedRemoteImageUrl);
        }

        if (!remoteImageUrlExists) {
            downloadImage();
        } else {
            // image is already there. use it!
            useExistingImage();
        }
    }

    /**
     * The url is captured so the preference is set to the URL that was actually downloaded, and
     * only after its file has been written.
     */
    private Target getTarget(final String url) {
        Target target = new Target() {

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                sPendingTargets.remove(this);

                class SaveImageTask extends AsyncTask<Bitmap, Void, Void> {

                    private boolean error = false;

                    /**
                     * Runs off the main thread, writes the bitmap as a PNG, and overwrites any
                     * earlier file with the same name.
                     */
                    @Override
                    protected Void doInBackground(Bitmap... params) {
                        File file = new File(mContext.getFilesDir(),
                                mFilename + ".png");
                        log("splash. saving file to dir. absolute == " + file.getAbsolutePath());
                        log("splash. saving file to dir. relative == " + file.getPath());
                        try {
                            file.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(file);
                            params[0].compress(Bitmap.CompressFormat.PNG, 80, ostream);
                            ostream.flush();
                            ostream.close();
                        } catch (IOException e) {
                            com.drarivex.shared.engine.Log.error(RemoteImageLoader.class, e.getLocalizedMessage());
                            error = true;
                            // not really fussed because if it's an error at this point
                            // we'll just try and download it again next time
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void nothing) {
                        if (error) {
                            log("splash. onPostExectute() ERROR");
                            // mark it so we try again next time
                            mPrefs.edit().putString(mFilename, null).apply();
                        } else {
                            // successfully loaded a new image, update the preferences
                            mPrefs.edit().putString(mFilename, url).apply();
                            log("splash. onPostExectute() OK");
                            // update the splash screen image view
                            useExistingImage();
                        }
                    }
                }
                new SaveImageTask().execute(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // The target is released from the pending set on both outcomes, so the set only
                // holds downloads that are still in progress.
                sPendingTargets.remove(this);
                com.drarivex.shared.engine.Log.error(RemoteImageLoader.class, "splash. bitmapFailed");
                // mark it null so we try to download again next time
                mPrefs.edit().putString(mFilename, null).apply();
                log("splash. onBitmapFailed ERROR");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                log("splash. prepareLoad");
            }
        };
        return target;
    }

    /**
     * The target goes into the static set before the load starts, which keeps it alive until one
     * of its callbacks removes it.
     */
    private void downloadImage() {
        log("splash. downloadImage() == " + mRemoteImageUrl);
        if (mContext != null && mRemoteImageUrl != null) {

            Target target = getTarget(mRemoteImageUrl);
            sPendingTargets.add(target);
            Picasso.with(mContext).load(mRemoteImageUrl)
                    .into(target);
        }
    }

    /**
     * Counts consecutive display failures of the stored file and is reset to 0 on success.
     */
    private int errorRetries = 0;
    /**
     * Does nothing unless both the context and the ImageView are set and the file exists.
     */
    private void useExistingImage() {
        log("splash. useExistingImage().");
        if (mContext != null) {
            File file = new File(mContext.getFilesDir(), mFilename + ".png");
            log("splash. useExistingImage(), file path == " + file.getAbsolutePath());
            log("splash. useExistingImage(), file exists ? : " + file.exists());
            // straight load via picasso
            if (mRemoteImageView != null && file.exists()) {
                log("splash. useExistingImage() == " + mContext.getFilesDir() + mFilename + ".png");
                Picasso.with(mContext).load(file).into(mRemoteImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // requestLayout lets the view resize to the dimensions of the new image.
                        if (mRemoteImageView != null) {
                            mRemoteImageView.requestLayout();
                        }
                        errorRetries = 0;
                        if (mListener != null) {
                            // The listener is cleared after one call, so it fires only on the
                            // first successful display.
                            mListener.onSuccess();
                            mListener = null;
                        }
                    }

                    @Override
                    public void onError() {
                        log("splash. ERROR ERROR");
                        // retry loading the saved file a limited number of times
                        if (errorRetries < 3) {
                            errorRetries++;
                            mRemoteImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    useExistingImage();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    private void log(String log) {
        if (mLog) {
            com.drarivex.shared.engine.Log.debug(RemoteImageLoader.class, log);
        }
    }

}
