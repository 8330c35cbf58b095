/*
 * Collects static helpers shared across the engine: typed read and write wrappers over one lazily
 * opened preferences file, dp and pixel conversion, screen size, bitmap masking and nine-patch
 * rendering, view fades, percentage and ordinal formatting, and eye drawing on detected faces. The
 * player's score, rank, rank movement, names, ids and avatar urls are kept under fixed keys
 * through the same wrappers. Two flows depend on call order: setUserScore raises a one-shot flag
 * that getAnimatedScoreIfNew consumes, and updateUserMovement compares the stored rank against a
 * snapshot only once more than 60 seconds have passed.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.FaceDetector;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.StringsConfigJson;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * General purpose helpers: int, bool, long and other values saved to
 * preferences settings, display unit conversion, bitmaps and view animations.
 * <p/>
 *
 */
public class GameUtils {

    private static final String TAG = "GameUtils";

    /**
     * Cached by getSharedPref on first use and reused for the rest of the process.
     */
    private static SharedPreferences mSettings = null;

    private static final DecimalFormat mFormatter = new DecimalFormat("###,###,###,###");

    public static final String SP_NEXT_SHOW = "next_show";



    private static SharedPreferences getSharedPref() {
        if (mSettings == null) {
            // The file name comes from the prefs_file string resource; AppContextProvider must
            // already hold a context on this first call.
            String prefs_name = AppContextProvider.getContext().getResources().getString(R.string.prefs_file);
            // Mode 0 is MODE_PRIVATE, so only this app can read the file.
            mSettings = AppContextProvider.getContext().getSharedPreferences(prefs_name, 0);
        }
        return mSettings;
    }

    public static void saveBooleanPref(String prefname, boolean prefvalue) {
        // A null name is logged and ignored, so nothing is written; the getters have no such
        // check.
        if (prefname == null) {
            android.util.Log.e(TAG, "Can't saveBooleanPref of name null");
            return;
        }
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putBoolean(prefname, prefvalue);
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        editor.apply();
    }

    public static boolean getBooleanPref(String prefname, boolean defaultvalue) {
        SharedPreferences sharedPref = getSharedPref();
        // A key stored with a different type throws ClassCastException instead of returning the
        // default.
        boolean bpref = sharedPref.getBoolean(prefname, defaultvalue);
        return bpref;
    }

    public static void saveLongPref(String prefname, long prefvalue) {
        if (prefname == null) {
            android.util.Log.e(TAG, "Can't saveLongPref of name null");
            return;
        }
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putLong(prefname, prefvalue);
        editor.apply();
    }

    public static long getLongPref(String prefname, long defaultvalue) {
        SharedPreferences sharedPref = getSharedPref();
        long bpref = sharedPref.getLong(prefname, defaultvalue);
        return bpref;
    }

    public static void saveIntPref(String prefname, int prefvalue) {
        if (prefname == null) {
            android.util.Log.e(TAG, "Can't saveIntPref of name null");
            return;
        }
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putInt(prefname, prefvalue);
        editor.apply();
    }

    public static int getIntPref(String prefname, int defaultvalue) {
        SharedPreferences sharedPref = getSharedPref();
        int bpref = sharedPref.getInt(prefname, defaultvalue);
        return bpref;
    }

    public static void saveFloatPref(String prefname, float prefvalue) {
        if (prefname == null) {
            android.util.Log.e(TAG, "Can't saveFloatPref of name null");
            return;
        }
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putFloat(prefname, prefvalue);
        editor.apply();
    }

    public static float getFloatPref(String prefname, float defaultvalue) {
        SharedPreferences sharedPref = getSharedPref();
        float bpref = sharedPref.getFloat(prefname, defaultvalue);
        return bpref;
    }

    public static void saveStringPref(String prefname, String prefvalue) {
        if (prefname == null) {
            android.util.Log.e(TAG, "Can't saveStringPref of name null");
            return;
        }
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString(prefname, prefvalue);
        editor.apply();
    }

    public static String getStringPref(String prefname, String defaultvalue) {
        SharedPreferences sharedPref = getSharedPref();
        String bpref = sharedPref.getString(prefname, defaultvalue);
        return bpref;
    }

    public static int DpToPx(int dp) {
        // applyDimension multiplies by the display density and the cast truncates: 3 dp at density
        // 1.5 is 4.5, giving 4 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppContextProvider.getContext().getResources().getDisplayMetrics()));
    }

    public static int PxToDp(int px) {
        Resources r = AppContextProvider.getContext().getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // At 160 dpi one dp equals one pixel, so 300 px at 480 dpi gives 300 / 3 = 100 dp; any
        // fraction is truncated.
        int dp = (int) ((px) / (metrics.densityDpi / 160f));
        return dp;
    }

    public static Bitmap maskBitmapImage(Bitmap source, Bitmap mask, boolean scaled, int offset_source, int offset_mask) {
        // The output always has the mask's size and an alpha channel to hold the transparency the
        // mask produces.
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap bm = null;
        if (scaled == true) {
            bm = Bitmap.createScaledBitmap(source, mask.getWidth(), mask.getHeight(), true);
        } else {
            // Crops a mask-sized region from x = offset_source, y = 0; the source must be at least
            // offset_source plus the mask width wide and the mask height tall, or createBitmap
            // throws IllegalArgumentException.
            bm = Bitmap.createBitmap(source, offset_source, 0, mask.getWidth(), mask.getHeight());
        }
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The source goes down first, shifted right by offset_mask, so it is the destination the
        // mask then acts on.
        mCanvas.drawBitmap(bm, offset_mask, 0, null);

        // DST_IN keeps the source only where the mask is opaque, scaling its alpha by the mask's
        // alpha; the mask's own colours never appear.
        mCanvas.drawBitmap(mask, 0, 0, paint);

        paint.setXfermode(null);
        return result;
    }

    public static boolean checkUrlContainsHost(String url) {

        boolean contains_host = false;

        try {
            URL checkUrl = new URL(url);
            if (!checkUrl.getHost().isEmpty()) {
                contains_host = true;
            }

        } catch (MalformedURLException e) {
            // Malformed input is reported and swallowed, so the method returns false instead of
            // throwing.
            AppAnalytics.getInstance().onHandledException(e);
            e.printStackTrace();
        }

        return contains_host;
    }

    public static String percentAsString(double percent) {
        // percent is a fraction: 0.125 becomes 12.5, which HALF_UP rounds to 13, returned as "13".
        BigDecimal bd = new BigDecimal(100.0f * percent).setScale(0, BigDecimal.ROUND_HALF_UP);
        return bd.toBigInteger().toString();
    }


    public static int percentAsInt(double percent) {
        BigDecimal bd = new BigDecimal(100.0f * percent).setScale(0, BigDecimal.ROUND_HALF_UP);
        return bd.toBigInteger().intValue();

    }

    public static Point getScreenDimensions() {
        WindowManager wm = (WindowManager) AppContextProvider.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screensize = new Point();
        display.getSize(screensize);
        return screensize;
    }

    public static int pctToPxFromTop(double percent) {
        Point screensize = getScreenDimensions();
        // percent is a fraction of the screen height: 0.25 on a 1920-pixel-high screen gives 480,
        // truncated toward zero.
        int px = (int) (screensize.y * percent);
        return px;
    }

    public static void fadeViewIn(View view, int duration) {
        fadeViewFromTo(view, duration, 0f, 1f);
    }

    public static void fadeViewOut(View view, int duration) {
        fadeViewFromTo(view, duration, 1f, 0f);
    }

    /**
     * Fades the view between the given alphas; a view faded to zero is set to GONE.
     */
    public static void fadeViewFromTo(View view, int duration, final float from_alpha, final float to_alpha) {
        // An AlphaAnimation only changes how the view is drawn while it runs; the listener below
        // makes the end state last.
        AlphaAnimation alpha_fromto = new AlphaAnimation(from_alpha, to_alpha);
        alpha_fromto.setDuration(duration);
        alpha_fromto.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fading to zero hides the view with GONE, removing its layout space and leaving
                // its alpha property untouched; visibility is never set to VISIBLE here, so the
                // caller must show a GONE view before fading it in.
                if (to_alpha == 0) {
                    view.setVisibility(View.GONE);
                    return;
                }
                view.setAlpha(to_alpha);
            }

        });
        view.startAnimation(alpha_fromto);
    }

    public static void fadeViewInvisible(View view, int duration) {
        AlphaAnimation alpha_out = new AlphaAnimation(1f, 0f);
        alpha_out.setDuration(duration);
        alpha_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the view's layout space, unlike the GONE used when
                // fadeViewFromTo ends at zero.
                view.setVisibility(View.INVISIBLE);
            }

        });
        view.startAnimation(alpha_out);
    }

    private static int getUserScore() {
        return getIntPref("user_score", 0);
    }

    public static void setUserScore(int score) {
        // Compared before overwriting, so resaving an unchanged score leaves any pending flag as
        // it is.
        int last_score = getIntPref("user_score", 0);
        // if different, set biased pref to say get animated when asked
        if (score != last_score) {
            saveBooleanPref("animate_next_get", true);
        }
        saveIntPref("user_score", score);
    }

    private static boolean animateScore() {
        // Reading a true flag clears it, so only the first display after a score change animates.
        boolean animate = getBooleanPref("animate_next_get", false);
        // if true, flip to false and return true, so next animate gets nothing
        if (animate) {
            saveBooleanPref("animate_next_get", false);
        }
        return animate;
    }

    public static void getAnimatedScoreIfNew(TextView tv) {
        // animateScore is evaluated only for a non-null view, so a null view does not consume the
        // flag.
        if ((tv != null) && (animateScore())) {
            Animation zoomAnimation = AnimationUtils.loadAnimation(AppContextProvider.getContext(), R.anim.zoom_in_with_bounce);
            tv.setAnimation(zoomAnimation);
        }
        if (tv != null) {
            tv.setText(createFormattedOrdinalNumber(getUserScore()));
        }
    }

    public static int getUserRank() {
        int rank = getIntPref("user_rank", 999999);
        return rank;
    }

    public static void setUserRank(int rank) {
        saveIntPref("user_rank", rank);
    }


    public static void updateUserMovement() {
        int old_rank = getIntPref("old_rank", 0);
        int rank = getIntPref("user_rank", 0);
        Date now = new Date();
        // Seconds since the epoch, the unit stored in date_rank_saved.
        long date_now = now.getTime() / 1000;
        long date_since = getLongPref("date_rank_saved", 0);
        // an old rank has been saved before
        if (date_since > 0) {
            // now >60s since we last saved old rank
            if ((date_now - date_since) > 60) {
                // A positive value means the rank number fell: old rank 50 and rank 42 give
                // movement 8. Calls within 60 seconds of the snapshot change nothing, so the
                // previous movement stays reported.
                int movement = old_rank - rank;
                saveIntPref("user_movement", movement);
                // store new rank as old_rank, cache date
                saveIntPref("old_rank", rank);
                saveLongPref("date_rank_saved", date_now);
            }
        } else {
            // first time - no movement yet, just save the current rank
            saveIntPref("user_movement", 0);
            // The first call only snapshots rank and time, so movement can be measured on a call
            // more than 60 seconds later.
            saveIntPref("old_rank", rank);
            saveLongPref("date_rank_saved", date_now);
        }
    }

    public static int getUserMovement() {
        int movement = getIntPref("user_movement", 0);
        return movement;
    }

    public static String getFacebookName(String defaultname) {
        String name = getStringPref("user_facebook_name", "");
        // A stored empty string counts as unset, so defaultname is returned in both cases.
        if (name.isEmpty()){
            name = defaultname;
        }
        return name;
    }

    public static void setFacebookName(String name) {
        saveStringPref("user_facebook_name", name);
    }

    /**
     * Shortens "First Surname" to "First S"; other names are returned unchanged.
     */
    public static String firstNameAndSurnameInitial(String username){

        String name = username;

        if (name != null) {
            // Only the first space matters, so "Abc Def Ghi" becomes "Abc D".
            int index = name.indexOf(" ");

            // No space (-1) or a space at the start (0) leaves the name unchanged.
            if (index > 0) {
                // At least two characters must follow the space: "Abc De" becomes "Abc D", while
                // "Abc D" stays as it is.
                if (index + 1 < name.length() - 1) {
                    // keep the first name, the space and the surname initial
                    name = name.substring(0, index + 2);
                }
            }
        }
        return name;
    }

    public static String getFacebookPictureUrl() {
        String name = getStringPref("user_facebook_picture", "");
        return name;
    }

    public static void setFacebookPictureUrl(String url) {
        saveStringPref("user_facebook_picture", url);
    }



    public static String getDrarivexUserName(String defaultname) {
        String name = getStringPref("drarivex_user_name", "");
        if (name.isEmpty()){
            name = defaultname;
        }
        return name;
    }

    public static void setDrarivexUserName(String name) {
        saveStringPref("drarivex_user_name", name);
    }

    public static String getDrarivexUserId() {
        String id = getStringPref("drarivex_user_id", "");
        return id;
    }

    public static void setDrarivexUserId(String name) {
        saveStringPref("drarivex_user_id", name);
    }

    public static String getDrarivexUserAvatarUrl() {
        String url = getStringPref("drarivex_user_avatar_url", "");
        return url;
    }

    public static void setDrarivexUserAvatarUrl(String url) {
        saveStringPref("drarivex_user_avatar_url", url);
    }


    /**
     * Adds size parameters to Facebook and Drarivex avatar urls, or switches
     * other avatars to the bigger variant when asked.
     */
    public static String getSizedAvatarUrl(String url, Boolean useBiggerTwitterAvatar, int width, int height) {
        String imageUrl;

        if (url == null) {
            imageUrl = null;
        } else if (url.contains("graph.facebook.com")) {
            if (url.contains("http://")) {
                // For this host http is upgraded to https before any size parameters are added.
                url = url.replace("http://", "https://");
            }
            // A url that already has width= is treated as sized and left alone, so parameters are
            // never added twice.
            if (!url.contains("width=")) {
                url = ParamStringUtils.createParamUrl(url, width, height);
            }
            imageUrl = url;
        } else if (url.contains("drarivex.com")) {
            if (!url.contains("width=")) {
                url = ParamStringUtils.createParamUrl(url, width, height);
            }
            imageUrl = url;
        } else {
            // Other urls ignore width and height; only the _normal part is swapped for _bigger
            // when the flag is set.
            if (useBiggerTwitterAvatar) {
                imageUrl = url.replace("_normal", "_bigger");
            } else {
                imageUrl = url;
            }
        }
        return imageUrl;
    }

    public static Bitmap getNinePatchBitmap(int id, int w, int h, Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        byte[] chunk = bitmap.getNinePatchChunk();
        // The chunk carries the stretch regions of a .9 resource; the empty Rect is the padding
        // argument.
        NinePatchDrawable np_drawable = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
        // The drawable stretches its stretchable areas to fill these bounds, then draws into a
        // fresh w by h bitmap.
        np_drawable.setBounds(0, 0, w, h);
        Bitmap output_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output_bitmap);
        np_drawable.draw(canvas);
        return output_bitmap;
    }


    /**
     * Picks the ordinal suffix for a number from the strings config.
     */
    public static String findOrdinalSuffixOf(int i) {
        StringsConfigJson config = StringsConfig.getInstance().getJson();
        // j is the last digit and k the last two, so 21, 22 and 23 take the first, second and
        // third suffixes while 11, 12, 13 and 112 take the other one; negative i gives negative
        // remainders and so always other.
        int j = i % 10;
        int k = i % 100;
        return j == 1 && k != 11 ? config.scoreboardSuffixFirst
                : j == 2 && k != 12 ? config.scoreboardSuffixSecond
                : j == 3 && k != 13 ? config.scoreboardSuffixThird
                : config.scoreboardSuffixOther;
    }

    public static String createFormattedOrdinalNumberWithSuffix(int i){
        return mFormatter.format(i) + findOrdinalSuffixOf(i);
    }

    public static String createFormattedOrdinalNumber(int i){
        return mFormatter.format(i);
    }


    /**
     * Draws an eye image over each eye of every face found in the bitmap.
     * Returns the original bitmap when no face is found.
     */
    public static Bitmap addGooglyEyes(Context context, Bitmap bitmap) {

        final int MAX_FACES = 10;

        /*
        Copy the bitmap into an RGB_565 bitmap and create a Canvas object
        from it, so can draw on the copy
        */
        Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(convertedBitmap);

        // draw in black
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        // Draw the original bitmap on the canvas
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // Detect faces(An array is used because of more than one face can be detected)
        FaceDetector face_detector = new FaceDetector(convertedBitmap.getWidth(), convertedBitmap.getHeight(), MAX_FACES);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        // findFaces works on the RGB_565 copy made above; that copy is also the canvas the eyes
        // are drawn on, so any transparency of the input is lost.
        int face_count = face_detector.findFaces(convertedBitmap, faces);

        // Draw eyes of all detected faces
        if (face_count > 0) {
            // Slots beyond face_count stay null, which is why each entry is checked.
            for (FaceDetector.Face face : faces) {

                // Check there is a face to draw eyes on
                if (face != null) {

                    PointF mid = new PointF();
                    face.getMidPoint(mid);

                    // Estimate size of eyes based on eye distance between eyes
                    int guessed_size = DpToPx((int) (face.eyesDistance() / 3.0f));

                    // Load eye image and resize it
                    Bitmap eye = BitmapFactory.decodeResource(context.getResources(), R.drawable.eye);
                    Bitmap resizedEye = Bitmap.createScaledBitmap(eye, guessed_size, guessed_size, false);

                    // Calculate left and right position
                    float xl = mid.x - face.eyesDistance() / 2.0f - guessed_size / 2;
                    float xr = mid.x + face.eyesDistance() / 2.0f - guessed_size / 2;

                    // Adjust up to eye level
                    float top = mid.y - guessed_size / 2;

                    // Draw eyes
                    canvas.drawBitmap(resizedEye, xl, top, paint);
                    canvas.drawBitmap(resizedEye, xr, top, paint);
                }
            }
        } else {

            // No face found, return original image
            convertedBitmap = bitmap;
        }
        return convertedBitmap;
    }


}
