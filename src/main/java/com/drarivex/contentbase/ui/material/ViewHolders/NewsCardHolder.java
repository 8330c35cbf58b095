/*
 * Binds a NewsItem to a card row and reports taps. bindModel calls populate, which sets the
 * thumbnail, date, type label and caption, then the new/read styling and the guidance warning. Two
 * layouts are supported, chosen by which views exist: a standard card with caption and card_date,
 * and a contestant phone layout with its own title and date views. A tap notifies the listener,
 * then marks the item read in NewsItemStateStore and restyles the card. The thumbnail width is
 * measured lazily, and loading waits for a layout pass when it is still zero.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.ui.utils.DateUtils;

public class NewsCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{

    /**
     * Most views can be null depending on the layout and are null-checked. setThumbnail
     * dereferences mCardThumbnail directly, so every layout must contain card_thumbnail.
     */
    private ImageView mCardThumbnail = null;
    private TextView mCardNewsType = null;
    private TextView mCardCaption = null;
    private ImageView mCardNewBadge = null;
    private TextView mCardDate = null;
    private ImageView mImagePlay = null;
    private ImageView mImageTypeVideo = null;
    private ImageView mImageTypeGallery = null;

    private TextView mDateTextContestantPhone = null;
    private TextView mSummaryTextViewContestantPhone = null;
    /**
     * When true, the date keeps its single line and the datestamp background styling is skipped.
     */
    private boolean mContestant = false;

    /**
     * The current bound item, read by onClick and by the Picasso success callback.
     */
    private NewsItem mNewsItem;

    /**
     * May be null; onClick checks before calling it.
     */
    private OnNewsItemClickListener mListener;

    /**
     * Colours are resolved once per holder instead of on every bind.
     */
    private final int mColorArticle;
    private final int mColorGallery;
    private final int mColorVideo;
    private final int mColorNew;
    private final int mColorRead;

    private FrameLayout mLayoutGuidanceWarning;

    private TextView mCardGuidanceWarning;

    /**
     * Thumbnail width in pixels, where 0 means not yet measured. It is kept across rebinds because
     * the holder is reused.
     */
    private int mMeasuredThumbnailViewWidth;

    /**
     * Stops a second layout listener from being registered while one is already waiting for a
     * width.
     */
    private boolean mThumbnailLayoutPending;

    public NewsCardHolder (View card)
    {
        super (card);
        mImagePlay = (ImageView) card.findViewById (R.id.image_play);
        mImageTypeGallery = (ImageView) card.findViewById (R.id.image_type_gallery);
        mImageTypeVideo = (ImageView) card.findViewById (R.id.image_type_video);
        mCardNewBadge = (ImageView) card.findViewById (R.id.image_new_badge);
        mCardThumbnail = (ImageView) card.findViewById (R.id.card_thumbnail);
        mCardDate = (TextView) card.findViewById (R.id.card_date);
        mCardNewsType = (TextView) card.findViewById (R.id.card_news_item_type);
        mCardCaption = (TextView) card.findViewById (R.id.card_caption);
        mSummaryTextViewContestantPhone = (TextView) card.findViewById (R.id.contestantVideoItemTitleText);
        mDateTextContestantPhone = (TextView) card.findViewById (R.id.newsItemContestantDate);

        mColorArticle = card.getResources ().getColor (R.color.card_news_color_article);
        mColorGallery = card.getResources ().getColor (R.color.card_news_color_gallery);
        mColorVideo = card.getResources ().getColor (R.color.card_news_color_video);
        mColorNew = card.getResources ().getColor (R.color.card_news_type_new);
        mColorRead = card.getResources ().getColor (R.color.card_news_type_read);

        mLayoutGuidanceWarning = (FrameLayout) card.findViewById (R.id.layout_guidance_warning);
        mCardGuidanceWarning = (TextView) card.findViewById (R.id.card_guidence_warning);

        card.setOnClickListener (this);
        // setHotspot needs API 21. The layout must contain material_highlight with a background,
        // and returning false lets the click listener still fire.
        if (Build.VERSION.SDK_INT >= 21)
        {
            card.setOnTouchListener (new View.OnTouchListener()
            {
                @TargetApi (Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    v.findViewById (R.id.material_highlight).getBackground ().setHotspot (event.getX (), event.getY ());
                    return false;
                }
            });
        }
    }

    /**
     * Contestant layouts pass true to change date and new-flag styling.
     */
    public NewsCardHolder (View card, boolean contestantMode)
    {
        this (card);
        mContestant = contestantMode;
    }

    /**
     * A null item leaves the previous content on screen, but the listener is still replaced.
     */
    public void bindModel (NewsItem newsItem, OnNewsItemClickListener listener, boolean isVisible)
    {
        if (newsItem != null)
        {
            populate (newsItem, isVisible);
        }
        mListener = listener;
    }

    private void populate (NewsItem newsItem, boolean isVisible)
    {
        mNewsItem = newsItem;
        setThumbnail (isVisible);
        // The config flag chooses an absolute timestamp or a relative one for pubdateUtc.
        if (Config.getInstance ().getConfigJson ().latestItemDateAbsolute)
        {
            setDateText (DateUtils.formatAbsoluteDateTime (newsItem.pubdateUtc));
        }
        else
        {
            setDateText (DateUtils.formatRelativeDate (newsItem.pubdateUtc));
        }
        setSummaryText (newsItem);
        // The unread state from the store decides the new/read styling applied after the summary.
        boolean isNew = NewsItemStateStore.getInstance ().isUnread (newsItem);
        setNewFlag (isNew);
        if (mLayoutGuidanceWarning != null) {
            // The warning shows only for a non-empty string in data. mCardGuidanceWarning is used
            // whenever the warning layout exists.
            if (newsItem.data != null && newsItem.data.guidance_warning != null && !newsItem.data.guidance_warning.isEmpty()) {
                mLayoutGuidanceWarning.setVisibility (View.VISIBLE);
                mCardGuidanceWarning.setText (newsItem.data.guidance_warning);
            } else {
                mLayoutGuidanceWarning.setVisibility (View.GONE);
            }
        }

    }

    /**
     * All type icons are hidden first because the holder is reused, so icons from the previous
     * item don't carry over.
     */
    private void setSummaryText (NewsItem newsItem)
    {
        if (newsItem != null && newsItem.title != null)
        {
            if (mCardNewsType != null)
            {
                if (mImagePlay != null)
                {
                    mImagePlay.setVisibility (View.GONE);
                }
                if (mImageTypeGallery != null)
                {
                    mImageTypeGallery.setVisibility (View.GONE);
                }
                if (mImageTypeVideo != null)
                {
                    mImageTypeVideo.setVisibility (View.GONE);
                }
                String typename = "";

                ConfigJson configJson = Config.getInstance ().getConfigJson ();
                Resources resources = AppContextProvider.getContext().getResources();
                // A null display_type throws NullPointerException in the string switch. An unknown
                // type leaves typename empty and applies no colour or icon.
                switch (newsItem.display_type)
                {
                    case "article":
                        if (configJson.latestItemColorCoded)
                        {
                            mCardNewsType.setTextColor (mColorArticle);
                            mCardCaption.setBackgroundColor (mColorArticle);
                        }
                        typename = StringsConfig.getInstance ().getJson ().stringTypeArticle;
                        break;
                    case "photogallery":
                        if (configJson.latestItemColorCoded)
                        {
                            mCardNewsType.setTextColor (mColorGallery);
                            mCardCaption.setBackgroundColor (mColorGallery);

                        }
                        typename = StringsConfig.getInstance ().getJson ().stringTypeGallery;
                        // The resource flag picks type badge icons instead of the play overlay;
                        // galleries get no play overlay either way.
                        if (resources.getBoolean (R.bool.alternate_news_card_type_images))
                        {
                            if (mImageTypeGallery != null)
                            {
                                mImageTypeGallery.setVisibility (View.VISIBLE);
                            }
                        }
                        break;
                    case "video":
                        if (configJson.latestItemColorCoded)
                        {
                            mCardNewsType.setTextColor (mColorVideo);
                            mCardCaption.setBackgroundColor (mColorVideo);
                        }
                        typename = StringsConfig.getInstance ().getJson ().stringTypeVideo;
                        if (resources.getBoolean (R.bool.alternate_news_card_type_images))
                        {
                            if (mImageTypeVideo != null)
                            {
                                mImageTypeVideo.setVisibility (View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (mImagePlay != null)
                            {
                                mImagePlay.setVisibility (View.VISIBLE);
                            }
                        }
                        break;
                }
                mCardNewsType.setText (typename);
            }

            // The caption view wins, and the contestant title is used only when the layout has no
            // caption.
            if (mCardCaption != null)
            {
                mCardCaption.setText (newsItem.title);
            }
            else if (mSummaryTextViewContestantPhone != null)
            {
                mSummaryTextViewContestantPhone.setText (newsItem.title);
            }
        }
    }

    /**
     * Text must be non-null. With double-line on and no contestant mode, every space becomes a
     * newline, so "5 mins ago" turns into three lines, and the upper-case flag then gives
     * "5\nMINS\nAGO".
     */
    private void setDateText (String text)
    {
        ConfigJson configJson = Config.getInstance ().getConfigJson ();
        if (configJson.latestItemDateDoubleline && text.contains (" ") && !mContestant)
        {
            text = text.replace (" ", "\n");
        }
        if (configJson.latestItemDateUpperCase)
        {
            text = text.toUpperCase ();
        }
        if (mCardDate != null)
        {
            mCardDate.setText (text);
        }
        else if (mDateTextContestantPhone != null)
        {
            mDateTextContestantPhone.setText (text);
        }
    }

    /**
     * When config disables new flags, nothing is touched, so styling from earlier binds stays.
     */
    private void setNewFlag (boolean isNew)
    {
        ConfigJson configJson = Config.getInstance ().getConfigJson ();
        if (configJson.latestItemNewFlags)
        {
            // Contestant cards keep their date background and colour.
            if (((mCardDate != null) & !mContestant))
            {
                mCardDate.setBackgroundResource (isNew ? R.drawable.datestamp_new : R.drawable.datestamp_read);
                Resources resources =  AppContextProvider.getContext().getResources();
                mCardDate.setTextColor (isNew ? resources.getColor (R.color.card_news_date_text_new) : resources.getColor (R.color.card_news_date_text_read));
            }
            if (mCardNewsType != null)
            {
                // This runs after setSummaryText, so it overrides the colour-coded type text
                // colour.
                mCardNewsType.setTextColor (isNew ? mColorNew : mColorRead);
            }
            if (mCardNewBadge != null)
            {
                mCardNewBadge.setVisibility (isNew ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * isVisible only sets the Picasso priority, HIGH for on-screen rows and LOW otherwise.
     */
    private void setThumbnail (final Boolean isVisible)
    {
        if (mMeasuredThumbnailViewWidth == 0)
        {
            // The width is read only while the cache is zero, so later size changes are not picked
            // up.
            mMeasuredThumbnailViewWidth = mCardThumbnail.getMeasuredWidth ();
        }
        if (mMeasuredThumbnailViewWidth != 0)
        {
            if (mNewsItem != null && mNewsItem.param_image != null && !mNewsItem.param_image.isEmpty ())
            {
                final String sizedImage = ParamStringUtils.createParamUrl (mNewsItem.param_image, mMeasuredThumbnailViewWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);
                if (isVisible)
                {
                }
                // The placeholder shows until loading finishes, and fit with centerCrop scales to
                // the view bounds. On success the sized URL is stored on the item as
                // cached_image_url.
                Picasso.with (AppContextProvider.getContext ()).load (sizedImage).placeholder (R.drawable.placeholder_img).priority (isVisible ? Picasso.Priority.HIGH : Picasso.Priority.LOW).fit ().centerCrop ().into (mCardThumbnail, new Callback()
                {
                    @Override
                    public void onSuccess ()
                    {
                        mNewsItem.cached_image_url = sizedImage;
                    }

                    @Override
                    public void onError ()
                    {

                    }
                });
            }
            else
            {
                // A pending load from a previous item is cancelled so it can't land in this view
                // after the image is cleared.
                Picasso.with (AppContextProvider.getContext ()).cancelRequest (mCardThumbnail);
                mCardThumbnail.setImageDrawable (null);
            }
        }
        else if (!mThumbnailLayoutPending)
        {
            // Width not known yet; retry once the thumbnail has been laid out
            mThumbnailLayoutPending = true;
            // The listener fires on every layout pass and removes itself only once the width is
            // non-zero. It then clears the pending flag and retries with the isVisible captured
            // here.
            mCardThumbnail.getViewTreeObserver ()
                    .addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener ()
                    {
                        @Override
                        public void onGlobalLayout ()
                        {
                            if (mCardThumbnail != null && mCardThumbnail.getViewTreeObserver () != null && mCardThumbnail.getMeasuredWidth () != 0)
                            {
                                mCardThumbnail.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
                                mThumbnailLayoutPending = false;
                                setThumbnail (isVisible);
                            }
                        }
                    });
        }
    }

    /**
     * The listener is notified before the read state changes. Only an unread item is marked read
     * and restyled, so repeat taps skip the store write.
     */
    @Override
    public void onClick(View v)
    {
        if (mListener != null)
        {
            mListener.onItemClick (mNewsItem);
        }
        if (NewsItemStateStore.getInstance ().isUnread (mNewsItem))
        {
            NewsItemStateStore.getInstance ().setRead (mNewsItem);
            setNewFlag (false);
        }
    }

    /**
     * The callback receives the item bound at tap time.
     */
    public interface OnNewsItemClickListener
    {
        void onItemClick(NewsItem newsItem);
    }


}
