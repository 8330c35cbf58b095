/*
 * Binds one song to a recycler card: caption, relative publish date, a square thumbnail sized to
 * the view's width, an iTunes button and a play/pause icon. Playback belongs to the
 * SongItemListener. The holder asks it to toggle playback on thumbnail taps, and compares its
 * playing URL with the song's preview_url to choose the icon. On each bind the holder also
 * installs completion and error callbacks on the listener's MediaPlayer, replacing any set by an
 * earlier bind. A tap anywhere on the card is forwarded to the thumbnail. Thumbnail loading waits
 * for a layout pass while the view has no measured width.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.utils.DateUtils;

public class SongCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Zero means not measured yet; once non-zero it is kept, so later binds of this recycled
     * holder reuse the first width instead of measuring again.
     */
    private int             mMeasuredThumbnailViewWidth;
    private ImageView       mImagePlay      = null;
    private ImageView       mCardThumbnail  = null;
    private TextView        mCardDate       = null;
    private TextView        mCardCaption    = null;
    private ImageView       mCardITunes     = null;


    private ContestantJson.ContestantSong mSongItem;
    private SongItemListener    mListener;

    /**
     * onItemPlayPauseClick returns true when the tap left playback paused, which the holder shows
     * with the play icon.
     */
    public interface SongItemListener {
        boolean onItemPlayPauseClick(ContestantJson.ContestantSong songItem);
        void onItemITunesClick(ContestantJson.ContestantSong contestantSong);
        void onPlayerError(MediaPlayer mp, int what, int extra);
        void onPlayerCompletion();

        MediaPlayer getPlayer();

        String getPlayingUrl();
    }


    public SongCardHolder(View itemView) {
        super(itemView);
        mImagePlay = (ImageView)itemView.findViewById(R.id.image_play);
        mCardThumbnail = (ImageView) itemView.findViewById(R.id.card_thumbnail);
        mCardDate = (TextView) itemView.findViewById(R.id.card_date);
        mCardCaption = (TextView) itemView.findViewById(R.id.card_caption);
        mCardITunes = (ImageView) itemView.findViewById(R.id.card_itunes_button);
        itemView.setOnClickListener(this);
        // When the toggle reports not paused, the pause icon appears only if the listener's
        // playing URL now equals this song's preview_url; otherwise the icon stays as it was.
        mCardThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mImagePlay != null) {
                    boolean paused = mListener.onItemPlayPauseClick(mSongItem);
                    Log.debug(getClass(), "#$# player paused == "+paused);
                    if (paused) {
                        mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
                    } else if (mListener.getPlayingUrl() != null
                            && mListener.getPlayingUrl().equals(mSongItem.preview_url)){
                        mImagePlay.setImageResource(R.drawable.ic_pause_circle_fill_white_24dp);
                    }
                }
            }
        });
        // From Lollipop on, each touch position becomes the hotspot of the highlight background,
        // so the ripple starts under the finger; returning false lets the click listener still get
        // the touch.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean onTouch( View view, MotionEvent motionEvent ) {
                    view.findViewById(R.id.material_highlight)
                            .getBackground()
                            .setHotspot(motionEvent.getX(), motionEvent.getY());
                    return false;
                }
            });
        }
    }


    /**
     * The listener is stored even when item is null; in that case the views keep whatever the
     * previous bind put there.
     */
    public void bindModel(ContestantJson.ContestantSong item, SongItemListener listener, boolean isVisible) {
        mListener = listener;
        if (item != null) {
            populate(item, isVisible);
        }
    }


    private void populate(ContestantJson.ContestantSong item, boolean isVisible) {
        mSongItem = item;

        setThumbnail(isVisible);
        setDateText(DateUtils.formatRelativeDate(item.pubdate));
        setSummaryText(item.title);
        // The handler reads mSongItem at click time, so it reports the song bound at that moment,
        // not at the time the listener was set.
        mCardITunes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemITunesClick(mSongItem);
            }
        });
        // INVISIBLE rather than GONE keeps the button's space, so the card layout does not shift
        // between songs with and without an iTunes URL.
        if (mSongItem.song_itunes_url != null
                && !mSongItem.song_itunes_url.isEmpty()) {
            mCardITunes.setVisibility(View.VISIBLE);
        } else {
            mCardITunes.setVisibility(View.INVISIBLE);
        }
        // Reset to play first, because a recycled holder may still show another song's pause icon;
        // the block below switches back to pause only for the song that is playing.
        if (mImagePlay != null) {
            mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
        }
        MediaPlayer mediaPlayer = mListener.getPlayer();
        if (mediaPlayer != null) {
            Log.debug(getClass(), "#$# player not null");
            // MediaPlayer keeps one listener of each kind, so only the most recently bound holder
            // resets its icon and forwards completion and error events.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mImagePlay != null) {
                        mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
                    }
                    mListener.onPlayerCompletion();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mImagePlay != null) {
                        mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
                    }
                    mListener.onPlayerError(mp, what, extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener afterwards.
                    return true;
                }
            });
            // An IllegalStateException raised while checking the playing URL is treated as a
            // player error: the play icon is shown, the listener is told and the exception goes to
            // analytics.
            try {
                if (mListener != null
                        && mListener.getPlayingUrl() != null
                        && mListener.getPlayingUrl().equals(mSongItem.preview_url)
                        && mImagePlay != null) {
                    mImagePlay.setImageResource(R.drawable.ic_pause_circle_fill_white_24dp);
                }
            } catch (IllegalStateException ex) {
                if (mImagePlay != null) {
                    mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
                }
                mListener.onPlayerError(mediaPlayer, 1337, 1337);
                AppAnalytics.getInstance().onHandledException(ex);
            }
        } else {
            Log.debug(getClass(), "#$# player was null!");
        }
    }


    private void setSummaryText(String summary) {
        if ( mCardCaption != null ) mCardCaption.setText(summary);
    }


    private void setDateText( String text ) {
        if ( mCardDate != null ) mCardDate.setText( text );
    }


    /**
     * Measures once and, while the width is still zero, defers to a layout listener that calls
     * this method again with the same visibility flag.
     */
    private void setThumbnail(final Boolean isVisible) {
        if ( mMeasuredThumbnailViewWidth == 0 ) mMeasuredThumbnailViewWidth = mCardThumbnail.getMeasuredWidth();
        if ( mMeasuredThumbnailViewWidth != 0 ) {
            if (mSongItem != null ) {
                String tImg = null;
                // image is preferred over artwork; null and empty strings both count as absent,
                // and with neither present the placeholder is shown.
                if (mSongItem.image != null && !mSongItem.image.isEmpty() ) {
                    tImg = mSongItem.image;
                } else if ( mSongItem.artwork != null && !mSongItem.artwork.isEmpty() ) {
                    tImg = mSongItem.artwork;
                }
                if (tImg != null) {
                    // The measured width and a 1:1 ratio go into the request URL, so the image is
                    // requested at the size the view actually has.
                    String url = ParamStringUtils.createParamUrl(tImg, mMeasuredThumbnailViewWidth, ParamStringUtils.ImageRatio.RATIO_1TO1);
                    if (isVisible) {

                    }
                    // Visible cards load at high priority, so on-screen thumbnails are fetched
                    // ahead of off-screen ones.
                    Picasso.with(AppContextProvider.getContext()).load(url)
                            .priority(isVisible ? Picasso.Priority.HIGH : Picasso.Priority.LOW)
                            .into(mCardThumbnail);
                } else {
                    // Cancelling the pending request keeps an earlier song's image from arriving
                    // in this recycled view after the placeholder has been set.
                    Picasso.with(AppContextProvider.getContext()).cancelRequest(mCardThumbnail);
                    mCardThumbnail.setImageResource(R.drawable.image16by9_placeholder_bg);
                }
            }
        } else {
            // done before views are rendered
            mCardThumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on each pass; while no width exists yet,
                    // setThumbnail registers a single new one.
                    if ( mCardThumbnail != null
                            && mCardThumbnail.getViewTreeObserver() != null ) {
                        mCardThumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    setThumbnail(isVisible);
                }
            });
        }
    }


    /**
     * A tap on the card acts like a tap on the thumbnail, but only once a listener has been bound.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mCardThumbnail.performClick();
        }
    }


    /**
     * Changes only the icon; it leaves the player and the bound song untouched.
     */
    public void resetPlayPauseButton() {
        if (mImagePlay != null) {
            mImagePlay.setImageResource(R.drawable.ic_play_circle_fill_white_24dp);
        }
    }
}
