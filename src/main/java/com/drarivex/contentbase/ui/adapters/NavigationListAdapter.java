/*
 * Builds the navigation drawer's rows from the configured list of menu option names. Each
 * recognized name becomes a typed entry with a localized title, and visible extra link options
 * from the config are appended after them. When a resource flag asks for it, the privacy entry
 * goes last. createNavEntries must run before the adapter shows anything, because it fills both
 * the entry list and a parallel list of prebuilt row views. getView hands out those prebuilt views
 * by position, and the selected index is kept across rebuilds when it still fits.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.widgets.NavDrawerListItem;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.engine.types.StringsConfigJson;

import java.util.ArrayList;
import java.util.List;

public class NavigationListAdapter extends BaseAdapter {

	/**
	 * Parallel to mEntries: index i holds the prebuilt row for entry i, so both lists are rebuilt
	 * together in createNavEntries.
	 */
	private final List<NavDrawerListItem>mViews = new ArrayList<NavDrawerListItem>();
	private final List<NavbarButtonEntry>mEntries = new ArrayList<NavbarButtonEntry>();
	private final Context mContext;
	/**
	 * Integer.MIN_VALUE marks no selection; passing it to setSelectedIndex clears the range check
	 * and touches no view, so it survives a rebuild unchanged.
	 */
	private int mSelectedIndex = Integer.MIN_VALUE;
	
	public NavigationListAdapter(Context context) {
		
		mContext = context;
		
	}

	public void createNavEntries() {

		StringsConfigJson strings = StringsConfig.getInstance().getJson();
		ConfigJson config = Config.getInstance().getConfigJson();

		boolean privacyPolicyAtEnd = mContext.getResources().getBoolean(R.bool.privacy_policy_at_end);
		NavbarButtonEntry privacyButton = null;

		// Cleared first so each call rebuilds the menu instead of appending to the previous one.
		mEntries.clear();
		
        NavbarButtonEntry entry;

        // Names are matched ignoring case and rows keep the config's order; an unrecognized name
        // leaves its fresh entry unused and adds no row.
        for (String navOption : Config.getInstance().getConfigJson().navMenuOptions) {

            // Populate the menu options from the config
            entry = new NavbarButtonEntry();
            if (navOption.equalsIgnoreCase("TERMS")) {

                entry.title = strings.navMenuTerms;
                entry.type = NavbarButtonType.TERMS;
                mEntries.add(entry);

            } else if (navOption.equalsIgnoreCase("LICENSE")) {

                entry.title = strings.navMenuLicense;
                entry.type = NavbarButtonType.LICENSE;
                mEntries.add(entry);

            } else if (navOption.equalsIgnoreCase("FAQ")) {

                entry.title = strings.navMenuFAQ;
                entry.type = NavbarButtonType.FAQ;
                mEntries.add(entry);

            } else if (navOption.equalsIgnoreCase("FACEBOOK")) {

                // Login or logout is chosen from the connection state at build time, so the row
                // only flips after createNavEntries is called again.
                if (!OAuthController.getInstance().isFBConnected()) {

                    entry.title = strings.navMenuFacebookLogin;
                    entry.type = NavbarButtonType.LOGIN_FACEBOOK;

                } else {

                    entry.title = strings.navMenuFacebookLogout;
                    entry.type = NavbarButtonType.LOGOUT_FACEBOOK;
                }

                mEntries.add(entry);

            } else if (navOption.equalsIgnoreCase("TWITTER")) {

                if (!OAuthController.getInstance().isTwitterConnected()) {

                    entry.title = strings.navMenuTwitterLogin;
                    entry.type = NavbarButtonType.LOGIN_TWITTER;

                } else {

                    entry.title = strings.navMenuTwitterLogout;
                    entry.type = NavbarButtonType.LOGOUT_TWITTER;
                }

                mEntries.add(entry);

            } else if (navOption.equalsIgnoreCase("VOTEHELP")) {

				// The voting help row needs both in-app voting and the voting tab enabled;
				// otherwise the option adds nothing.
				if(config.enableInAppVoting && config.enableVotingTab){
                    entry.title = strings.navMenuVotingHelp;
                    entry.type = NavbarButtonType.VOTING_HELP;
					mEntries.add(entry);
				}

			} else if (navOption.equalsIgnoreCase("LIVEPOLLING")) {

                entry.title = strings.navMenuLivePolling;
                entry.type = NavbarButtonType.LIVE_POLLING;
                mEntries.add(entry);

            } else if (navOption.equalsIgnoreCase("PRIVACY")) {

				// When the privacy-at-end flag is set the row is held back; if PRIVACY is listed
				// more than once, only the last held entry is appended.
				if(!privacyPolicyAtEnd){
					entry.title = strings.navMenuPrivacy;
					entry.type = NavbarButtonType.PRIVACY;
					mEntries.add(entry);
				} else {
					// hold privacy to add to end.
					privacyButton = new NavbarButtonEntry();
					privacyButton.title = strings.navMenuPrivacy;
					privacyButton.type = NavbarButtonType.PRIVACY;
				}

            } else if (navOption.equalsIgnoreCase("SPONSOREDGAME")) {

                entry.title = strings.navMenuSponsoredGame;
                entry.type = NavbarButtonType.SPONSORED_GAME;
                mEntries.add(entry);

            }
        }

        for (ConfigJson.AdditionalMenuOption option : Config.getInstance().getConfigJson().additionalNavMenuOptions) {
            // Skips null options, options missing an id, title or url, and hidden ones; only these
            // rows carry a url.
            if(option!=null && option.id!=null && option.title!=null && option.url!=null && option.visible) {

                entry = new NavbarButtonEntry();
                entry.title = option.title;
                entry.type = NavbarButtonType.ADDITIONAL;
                entry.url = option.url;
                mEntries.add(entry);
                
            }
        }

		// Added after the extra options so privacy is the very last row; with the flag off it
		// stays where the config listed it.
		if(privacyPolicyAtEnd && (privacyButton!=null)){
			mEntries.add(privacyButton);
		}

		mViews.clear();

        NavDrawerListItem listItem;
        for (int i = 0; i < mEntries.size(); i++) {

            // Every row is inflated fresh, since getNavView is given no existing view here.
            listItem = getNavView(null, i);
            mViews.add(listItem);

        }

        // Reapplies the old selection to the new rows; if the old index is now past the end, e.g.
        // 5 with only 3 rows, setSelectedIndex returns false and the selection is dropped.
        if (!setSelectedIndex(mSelectedIndex)) {
            mSelectedIndex = Integer.MIN_VALUE;
        }

        // Tells the list to re-query count and views now that both lists were replaced.
        notifyDataSetChanged();	
	}

    /**
     * Picks a layout per entry: with the item-style flag on, social and FAQ rows use the primary
     * layout, privacy with a configured icon uses the secondary layout plus that icon, and the
     * rest use the secondary layout; with the flag off or no context, the row uses the primary
     * layout.
     */
    private NavDrawerListItem getNavView(NavDrawerListItem existingView, int pos) {
        NavDrawerListItem navItem = existingView;
        NavbarButtonEntry entry = mEntries.get(pos);

        if(mContext != null && mContext.getResources().getBoolean(R.bool.xfdr_nav_menu_item_style)){

            if(mContext.getResources().getBoolean(R.bool.xfdr_nav_menu_item_style)) {

                if (entry.type == NavbarButtonType.LOGIN_FACEBOOK ||
                                entry.type == NavbarButtonType.LOGOUT_FACEBOOK ||
                                entry.type == NavbarButtonType.LOGIN_TWITTER ||
                                entry.type == NavbarButtonType.LOGOUT_TWITTER ||
                                entry.type == NavbarButtonType.FAQ) {

                    navItem = (NavDrawerListItem) View.inflate(mContext, R.layout.navdrawer_listitem, null);

                } else if ((entry.type == NavbarButtonType.PRIVACY) && (Config.getInstance().getConfigJson().navMenuPrivacyIcon!=null && !Config.getInstance().getConfigJson().navMenuPrivacyIcon.isEmpty())) {
                    navItem = (NavDrawerListItem) View.inflate(mContext, R.layout.navdrawer_listitem_secondary, null);

                    ImageView imageView = (ImageView) navItem.findViewById(R.id.cookie_icon);

                    if (imageView != null) {
                        // Look up the privacy icon drawable by name
                        Context thisContext = imageView.getContext();
                        // The config names the icon as a drawable resource, resolved at runtime
                        // within the app's own package.
                        int resupid = thisContext.getResources().getIdentifier(Config.getInstance().getConfigJson().navMenuPrivacyIcon, "drawable", thisContext.getPackageName());

                        imageView.setImageResource(resupid);
                        imageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    navItem = (NavDrawerListItem) View.inflate(mContext, R.layout.navdrawer_listitem_secondary, null);
                }
            }
        } else {
        navItem = (NavDrawerListItem) View.inflate(mContext, R.layout.navdrawer_listitem, null);
    	}

        String title = entry.title;

        navItem.setLabel(title);
        // Every row starts unselected; highlighting is applied afterwards through
        // setSelectedIndex.
        navItem.setItemSelected(false);
        navItem.setPosition(pos);

        return navItem;
    }

	/**
	 * Returns false and changes nothing when ind is at or beyond the row count; otherwise
	 * unhighlights the previously selected row and, for a non-negative ind, records and highlights
	 * the new one.
	 */
	public boolean setSelectedIndex(int ind) {
		
		if (mViews.size() <= ind) {
			
			return false;
			
		}
		
		if (mSelectedIndex >= 0) {
			
			mViews.get(mSelectedIndex).setItemSelected(false);
			
		}
		
		if (ind >= 0) {
			
			mSelectedIndex = ind;
			mViews.get(mSelectedIndex).setItemSelected(true);
			
		}
		
		return true;
	}
	
	public int getSelectedIndex() {
		
		return mSelectedIndex;
		
	}

	public int getCount() {
		return mEntries.size();
	}

	public Object getItem(int position) {
		return mEntries.get(position);
	}

	/**
	 * Positions double as ids, so an id names a row only until the next rebuild.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the prebuilt row and ignores convertView, so these rows are never recycled and the
	 * selection state set on them stays with them.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return mViews.get(position);
	}
	
	public static enum NavbarButtonType {
		TERMS, LICENSE, FAQ, LOGIN_FACEBOOK, LOGOUT_FACEBOOK, LOGIN_TWITTER, LOGOUT_TWITTER, VOTING_HELP, PRIVACY, SPONSORED_GAME, LIVE_POLLING, ADDITIONAL
	}

	/**
	 * Holds one row's data; url is filled only for ADDITIONAL entries, which come from the
	 * config's extra options.
	 */
	public static class NavbarButtonEntry {

		public String title;
		public NavbarButtonType type;
		public String url;
	}
	
}
