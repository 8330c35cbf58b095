/*
 * Shows the voting support screen: a voting history list plus buttons that open the configured FAQ
 * and terms addresses in an outside viewer or start the in-app report screen. onCreateView sets
 * all labels from configuration strings and wires the three buttons, each of which also records an
 * analytics event. It then fills the list once from the voting history store, provided that store
 * exists.
 */
package com.drarivex.inappvoting.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.ui.activities.VoteReportActivity;
import com.drarivex.inappvoting.ui.adapters.VoteHistoryAdapter;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class VoteSupportFragment extends Fragment {
    private RelativeLayout mButtonFAQ;
    private RelativeLayout mButtonTerms;
    private RelativeLayout mButtonReport;
    private ListView mList;
    private VoteHistoryAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        if (Utils.isTablet()) {
            AppUtils.hideNextShowBanner(view);
        } else {
            AppUtils.updateNextShowBanner(view);
        }
        StringsConfig.setTextViewText(view, R.id.text_heading, StringsConfig.getInstance().getJson().votingHistoryTitle);
        StringsConfig.setTextViewText(view, R.id.button_faq_text, StringsConfig.getInstance().getJson().votingFaqButton);
        StringsConfig.setTextViewText(view, R.id.button_terms_text, StringsConfig.getInstance().getJson().votingTermsButton);
        StringsConfig.setTextViewText(view, R.id.button_report_text, StringsConfig.getInstance().getJson().votingReportPorblemButton);

        /**
         * link to FAQ page.
         */
        mButtonFAQ = (RelativeLayout) view.findViewById(R.id.button_faq);
        mButtonFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from configuration at tap time, so an updated value takes
                // effect on the next tap.
                String url = SharedConfig.getInstance().getSharedConfigJson().inappVotingQuestions;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no app can open the address, the failure is only logged, and the analytics
                // event below is still sent.
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(VoteSupportFragment.class.getSimpleName(), "Could not find activity for url : \"" + url + "\"");
                }

                AppAnalytics.getInstance().socialViewTappedVotingFAQ();
            }
        });

        /**
         * link to Terms and Conditions page.
         */
        mButtonTerms = (RelativeLayout) view.findViewById(R.id.button_terms);
        mButtonTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = SharedConfig.getInstance().getSharedConfigJson().inappVotingConditions;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(VoteSupportFragment.class.getSimpleName(), "Could not find activity for url : \"" + url + "\"");
                }
                // Recorded whether or not a viewer opened.
                AppAnalytics.getInstance().socialViewTappedVotingTerms();
            }
        });

        /**
         * link to Report Problem page in-app.
         */
        mButtonReport = (RelativeLayout) view.findViewById(R.id.button_report);
        mButtonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event goes out before the report activity starts, so it is
                // recorded even if launching fails.
                AppAnalytics.getInstance().socialViewTappedReportProblem();
                Intent settingsIntent = new Intent(getActivity(), VoteReportActivity.class);
                startActivity(settingsIntent);
            }
        });

        // The adapter starts with no entries. If the history store below is absent the list stays
        // empty; otherwise it receives up to 999 items, sorted newest first.
        mListAdapter = new VoteHistoryAdapter(view.getContext());
        mList = (ListView) view.findViewById(R.id.list_history);
        mList.setAdapter(mListAdapter);
        // Returning false leaves every touch to the list's own handling, so scrolling and taps
        // work as usual.
        mList.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // No Action
                return false;
            }
        });

        // load from DB
        if (VotingController.getInstance().getVotingHistoryDB() != null) {
            // Read up to 999 history items.
            mListAdapter.updateEntries(VotingController.getInstance().getVotingHistoryDB().getAllHistory(999));
        }

        return view;
    }

    @SuppressWarnings("SameReturnValue")
    int getLayoutId() {
        // Supplies the layout that onCreateView inflates.
        return R.layout.frag_vote_support;
    }
}
