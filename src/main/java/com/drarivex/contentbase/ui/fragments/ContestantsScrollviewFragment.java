/*
 * Shows a horizontally scrolling list of contestants and a "voting open" badge. When the view is
 * created it sets up the adapter and labels, registers with ContestantsController and fills the
 * list and badge at once; it unregisters in onDestroyView. Controller callbacks and the
 * fromTECBroadcast methods post their work to the UI thread, where the list is rebuilt from
 * ContestantsController and VotingController.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.ContestantsActivity;
import com.drarivex.contentbase.ui.adapters.ContestantListAdapter;
import com.drarivex.inappvoting.engine.ContestantsController;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.TabFragment;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class ContestantsScrollviewFragment extends TabFragment implements ContestantsController.ContestantsListener {

	private View mView;
	private TwoWayView mScrollView;
	private ContestantListAdapter mAdapter;
	/**
	 * Replaced as a whole on each update by the list VotingController builds.
	 */
	private List<ContestantJson> mContestants = new ArrayList<>();
	private FrameLayout mVotingOpen;

	@Override
	protected int getLayoutId() {
		return R.layout.contestants_scrollview;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mView = view;
		mAdapter = new ContestantListAdapter(getActivity());
		mScrollView = (TwoWayView)mView.findViewById(R.id.contestant_scrollview);
		mScrollView.setAdapter(mAdapter);
		mScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap opens ContestantsActivity with the tapped position as
				// EXTRA_CONTESTANT_INDEX.
				selectContestant(position);
			}
		});
		mVotingOpen = (FrameLayout) mView.findViewById(R.id.voting_open_badge);
		StringsConfig.setTextViewText(view, R.id.contestants_label, StringsConfig.getInstance().getJson().stringContestants);
		StringsConfig.setTextViewText(view, R.id.voting_open_text, StringsConfig.getInstance().getJson().contestantViewVoteOpenBadge);
		// Registered here and removed in onDestroyView, so callbacks stop once the view is gone.
		ContestantsController.getInstance().addListener(this);
		// The list and badge are filled right away rather than waiting for the first callback.
		doUpdateContestants();
		doUpdateVoteOpenStatus();
	}
	
	@Override
	public void onDestroyView() {
		ContestantsController.getInstance().removeListener(this);
		super.onDestroyView();
	}

	private void selectContestant(int position) {
		if (mAdapter != null) {
			Intent i = new Intent(getActivity(), ContestantsActivity.class);
			i.putExtra("EXTRA_CONTESTANT_INDEX", position);
			startActivity(i);
		}
	}

	@Override
	public void handleContestantsUpdated(ContestantJson[] contestants) {
		// getActivity is null once the fragment is detached, and the update is then dropped;
		// otherwise the work is posted to the UI thread, where adapter changes must happen.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doUpdateContestants();
				}
			});
		}
	}
	
	@Override
	public void handleContestantsUpdateFailed() {}
	
	private void doUpdateContestants() {
		if (mAdapter != null) {
            ContestantJson[] contestants = ContestantsController.getInstance().getContestants();
			mContestants = VotingController.getInstance().generateCompleteContestantList(contestants);
			// A null list from VotingController leaves the adapter unchanged.
			if (mContestants != null) {
				mAdapter.setContestants(mContestants);
	        }
		}
	}

	void doUpdateVoteOpenStatus() {
		if (mVotingOpen != null) {
			// The badge shows only when the vote is both open and visible.
			if (VotingController.getInstance().isVoteOpen() && VotingController.getInstance().isVoteVisible()) {
				mVotingOpen.setVisibility(View.VISIBLE);
			}
			else {
				mVotingOpen.setVisibility(View.GONE);
			}
			mVotingOpen.requestLayout();
		}
	}

	public void fromTECBroadcastUpdateContestants() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doUpdateContestants();
				}
			});
		}
	}

	/**
	 * Refreshes the contestant list as well as the badge.
	 */
	public void fromTECBroadcastUpdateVoteOpen() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doUpdateContestants();
					doUpdateVoteOpenStatus();
				}
			});
		}
	}

}
