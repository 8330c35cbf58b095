/*
 * Shows a gallery news item as a grid of image thumbnails below the item's header, and opens the
 * full-screen gallery at the tapped image. populateViewDetails fills the grid, and when the
 * gallery_grid_has_webview resource is true it also loads the item description into a web view
 * footer. In that case the grid must expand to its full height, and it is rebuilt once the footer
 * finishes loading. populateViewCommon formats the header date as absolute or relative according
 * to the app config. setSelectedIndex lets a caller move the grid's selection to an index.
 */
package com.drarivex.contentbase.ui.fragments;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemFullActivity;
import com.drarivex.contentbase.ui.adapters.GalleryGridAdapter;
import com.drarivex.contentbase.ui.views.ExpandableHeightGridView;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class GalleryNewsItemGridFragment extends NewsItemFragment implements GalleryGridAdapter.GalleryGridAdapterListener
{

    @Override
    public void onResume()
    {
        // Sends the sponsor tracking event on every resume, before the superclass's resume
        // handling.
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        AppAnalytics.getInstance().onLogEvent("Latest:GalleryNewsItemGridFragment:onResume");
        super.onResume();
    }

    @Override
    protected int getLayoutResId()
    {
        // Layout inflated for this fragment by the NewsItemFragment base class.
        return R.layout.frag_gallery_news_item_grid;
    }

    @Override
    protected void populateViewDetails(final View view, final NewsItemDetails newsItemDetails)
    {
        // The superclass fills the shared parts first; this method adds only the grid and the
        // optional footer.
        super.populateViewDetails(view, newsItemDetails);

        // Show the grid of images; if gallery_grid_has_webview is true, also show the description in a web view footer
        final GridView galleryNewsItemPhotoGrid = (GridView) view.findViewById(R.id.galleryNewsItemPhotoGrid);
        // This fragment is the adapter's listener, so taps on thumbnails come back through
        // imageSelected.
        galleryNewsItemPhotoGrid.setAdapter(new GalleryGridAdapter(this, getActivity(), newsItemDetails.gallery_images));
        AppAnalytics.getInstance().galleryViewed(newsItemDetails.id, newsItemDetails.title);

        // With the footer on, the grid sits with the web view inside a scroll view, so the grid
        // has to lay out at full height instead of scrolling by itself.
        if(getResources().getBoolean(R.bool.gallery_grid_has_webview))
        {
            try
            {
                ((ExpandableHeightGridView) galleryNewsItemPhotoGrid).setExpanded(true);
            }
            catch (ClassCastException e)
            {
                // Without the expandable grid the layout cannot work, so the activity is closed
                // and the footer is never set up.
                Log.error(getClass(), "#$# GridVew must be an ExpandableHeightGridView");
                getActivity().finish();
                return;
            }

            // The footer HTML comes from getHtml, which puts a style block in front of the item's
            // description.
            WebView galleryFooter = (WebView) view.findViewById(R.id.gallery_footer);
            galleryFooter.loadData(getHtml(newsItemDetails), "text/html", "UTF-8");
            galleryFooter.getSettings().setJavaScriptEnabled(true);
            galleryFooter.getSettings().setDefaultTextEncodingName("utf-8");
            galleryFooter.loadDataWithBaseURL(null, getHtml(newsItemDetails), "text/html", "utf-8", null);
            // Tablets get a larger default font size in the footer than phones.
            if(Utils.isTablet())    //tablet text size
                galleryFooter.getSettings().setDefaultFontSize(20);   //define font size for device
            else                    //phone text size
                galleryFooter.getSettings().setDefaultFontSize(16);   //define font size for device

            // Once the footer has finished loading, refresh the grid and log the view
            galleryFooter.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView webView, String url)
                {
                    // Loading the footer changes the layout, so the grid gets a new adapter to
                    // measure again, and the view is logged.
                    super.onPageFinished(webView, url);

                    //reload adapter to adjust gridview layout after webview finished loading
                    galleryNewsItemPhotoGrid.setAdapter(new GalleryGridAdapter(GalleryNewsItemGridFragment.this, getActivity(), newsItemDetails.gallery_images));
                    AppAnalytics.getInstance().newsArticleViewed(newsItemDetails.id, newsItemDetails.title);

                    // Reset the scroll position to the top
                    ScrollView scrollView = (ScrollView) view.findViewById(R.id.gallery_grid_scrollview);
                    // Scrolls back to the top, so the relayout does not leave the page partway
                    // down.
                    scrollView.scrollTo(0, 0);
                }
            });
        }
    }


    /**
     * Puts a font-face style and a black font tag in front of the description, which is inserted
     * as raw HTML.
     */
    public String getHtml(NewsItemDetails newsItemDetails)
    {
        String custom_font = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:///android_asset/fonts/Georgia.ttf')} body {font-family: MyFont} a {color:#000000;}</style>";
        String body_html = newsItemDetails.description;
        return custom_font + "<font color='black'>"+body_html;
    }

    @Override
    protected void populateViewCommon(View view, NewsItemBase newsItem)
    {
        super.populateViewCommon(view, newsItem);

        // The unread state decides how the date text is styled.
        boolean isNew = NewsItemStateStore.getInstance().isUnread(newsItem);

        String datestamp;

        // The config chooses an absolute timestamp or a relative one; the upper-case option
        // applies in both cases.
        if (Config.getInstance().getConfigJson().latestItemDateAbsolute)
        {
            datestamp = DateUtils.formatAbsoluteDateTime(newsItem.pubdateUtc);
            
            if (Config.getInstance().getConfigJson().latestItemDateUpperCase)
            	datestamp = datestamp.toUpperCase();

            setDateText(view, datestamp, isNew);
        }
        else
        {
            datestamp = DateUtils.formatRelativeDate(newsItem.pubdateUtc);

            if (Config.getInstance().getConfigJson().latestItemDateUpperCase)
            	datestamp = datestamp.toUpperCase();

            // The relative form goes through setDateTextAppendingAgo, while the absolute form uses
            // plain setDateText.
            setDateTextAppendingAgo(view, datestamp, isNew);
        }

        TextView galleryNewsItemTitleText = (TextView) view.findViewById(R.id.newsItemTitleText);
        galleryNewsItemTitleText.setText(newsItem.title);
    }

   /* ==========================================================
    * GalleryGridAdapter.GalleryGridAdapterListener
    * ========================================================== */

    @Override
    public void imageSelected(int selectedIndex)
    {
        // Opens the full-screen gallery at the tapped image, passing the details held by the base
        // fragment.
        GalleryNewsItemFullActivity.launch(getActivity(), getNewsItemDetails(), selectedIndex);
    }

    /**
     * Selects the given index in the gallery grid, if it is within range.
     *
     * @param selectedIndex The index to select in the gallery grid.
     */
    public void setSelectedIndex(final int selectedIndex)
    {
        // Out-of-range values are ignored. For example, with 6 images, 5 is selected but 6 or -1
        // does nothing.
        View view = getView();
        if (view != null)
        {
            GridView galleryNewsItemPhotoGrid = (GridView) view.findViewById(R.id.galleryNewsItemPhotoGrid);
            if ((galleryNewsItemPhotoGrid != null) &&
                (selectedIndex >= 0) &&
                (selectedIndex < galleryNewsItemPhotoGrid.getCount()))
                galleryNewsItemPhotoGrid.setSelection(selectedIndex);
        }
    }
}
