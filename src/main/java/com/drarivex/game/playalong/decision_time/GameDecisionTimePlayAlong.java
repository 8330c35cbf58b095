/*
 * Shows a two-choice poll screen: the question, an optional photo, two choice buttons and a green
 * and a red bar that split the vote. safeServerUpdate drives it: when the state or first poll id
 * changes it resets the photo and question, drops a stored vote that no longer matches a choice
 * and turns clicks on or off; on every call it loads the photo once sizes are known, works out
 * each choice's share of votes and sizes the bars. attachView must run first, since updates use
 * the views it looks up. A layout listener records sizes and replays the last event. A click
 * records the choice, votes through the parent and saves the id under a key holding the poll id.
 */
package com.drarivex.game.playalong.decision_time;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.util.ArrayList;

public class GameDecisionTimePlayAlong extends GameSubViewBase {
	// Yes/no choice backgrounds, shown once the user has voted
	private ImageView mPollChoiceBGYes;
	private ImageView mPollChoiceBGNo;

	private TextView mPollChoiceTextYes;
	private TextView mPollChoiceTextNo;

	private TextView mPollQuestion;
	private ImageView mPhoto;
	private ImageView mDefaultPhoto;
	/**
	 * Filled once in the layout pass; height is 0.56 of width, so a 1000 px wide default photo
	 * gives 560 px. Both values go into the photo request URL.
	 */
	private int mPhotoHeight = 0;
	private int mPhotoWidth = 0;

	private ImageView mBarRed;
	private ImageView mBarGreen;

	/**
	 * Set after the first measured layout; photo loading and bar sizing wait for it. mPhotoLoaded
	 * limits the photo request to once per new poll or state.
	 */
	private boolean mGlobalLayout = false;
	private boolean mPhotoLoaded = false;
	/**
	 * Measured width of the red bar, used as the full-scale width for both bars.
	 */
	private int mBarWidth = 0;

	/**
	 * Index 0 is the first option (yes, green) and index 1 the second (no, red); click handlers
	 * and labels rely on this order.
	 */
	private final ArrayList<RelativeLayout> mPollChoice = new ArrayList<RelativeLayout>();
	private final ArrayList<TextView> mPollChoiceText = new ArrayList<TextView>();
	private final ArrayList<ImageView> mPollChoiceBG = new ArrayList<ImageView>();

	/**
	 * Last applied event, compared with the next one to detect a new state or poll and replayed
	 * after layout.
	 */
	private EventJson mServerData = null;
	private boolean mClickHandlersSet = false;
	/**
	 * Id of the choice the user picked; -1 means no vote yet, which keeps clicks on and hides the
	 * vote shares.
	 */
	private long mUserChoiceId = -1;

	@Override
	protected int getLayoutResID() {
		return R.layout.game_decision_time;
	}

	@Override
	public void attachView(View view) {
		mPollChoice
				.add((RelativeLayout) view.findViewById(R.id.button_option_1));
		mPollChoice
				.add((RelativeLayout) view.findViewById(R.id.button_option_2));

		int idx = 0;
		for (RelativeLayout option : mPollChoice) {
			mPollChoiceText.add((TextView) option
					.findViewById(R.id.poll_option_text));
			mPollChoiceBG.add((ImageView) option
					.findViewById(R.id.poll_img_bg));

			// The first option keeps only its yes overlay and the second only its no overlay; both
			// start hidden until a vote.
			if (idx == 0) {
				mPollChoiceBGYes = (ImageView) option
						.findViewById(R.id.poll_img_yes);
				mPollChoiceBGYes.setVisibility(View.GONE);

				ImageView hideview = (ImageView) option
						.findViewById(R.id.poll_img_no);
				hideview.setVisibility(View.GONE);

				mPollChoiceTextYes = (TextView) option
						.findViewById(R.id.poll_option_text);
			} else {
				mPollChoiceBGNo = (ImageView) option
						.findViewById(R.id.poll_img_no);
				mPollChoiceBGNo.setVisibility(View.GONE);

				ImageView hideview = (ImageView) option
						.findViewById(R.id.poll_img_yes);
				hideview.setVisibility(View.GONE);

				mPollChoiceTextNo = (TextView) option
						.findViewById(R.id.poll_option_text);
			}
			idx++;
		}

		mPollQuestion = (TextView) view.findViewById(R.id.poll_question_text);

		mDefaultPhoto = (ImageView) view.findViewById(R.id.image_default);
		mPhoto = (ImageView) view.findViewById(R.id.img_photo);

		mPhoto.setVisibility(View.GONE);

		mBarRed = (ImageView) view.findViewById(R.id.xf_decision_bar_red);
		mBarGreen = (ImageView) view.findViewById(R.id.xf_decision_bar_green);

		// View sizes are unknown until layout; the listener stays registered, and mGlobalLayout
		// limits the work to the first pass after attach.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// mBarRed and mPhoto are nulled by onDestroyView, so this check keeps a
						// late layout pass off released views.
						if (mGlobalLayout == false && mBarRed != null
								&& mPhoto != null) {
							mBarWidth = mBarRed.getMeasuredWidth();
							mPhotoWidth = mDefaultPhoto.getWidth();
							mPhotoHeight = (int) (((float) mPhotoWidth) * 0.56);

							mPhoto.getLayoutParams().width = mPhotoWidth;
							mPhoto.getLayoutParams().height = mPhotoHeight;
							mPhoto.requestLayout();
							mDefaultPhoto.getLayoutParams().height = mPhotoHeight;
							mDefaultPhoto.requestLayout();
							
							mGlobalLayout = true;

							// Photo and bars were skipped before layout, so the last event is
							// applied again now that sizes exist.
							if (mServerData != null)
								safeServerUpdate(mServerData);
						}
					}
				});

		// Forced so both buttons start unclickable even though no handlers were set; the first
		// update decides whether to enable them.
		clearOnClickHandlers(true);
		unhighlightAllChoices();
	}

	@Override
	public void safeServerUpdate(EventJson result) {
		// Same test as the controller: no previous event, a changed state, or a changed first poll
		// id.
		if (mServerData == null
				|| !mServerData.state.equals(result.state)
				|| (mServerData != null && result.getPollID(0) != mServerData
						.getPollID(0))) {
			mPhotoLoaded = false;
			mDefaultPhoto.setVisibility(View.VISIBLE);

			// == Question == //
			mPollQuestion.setText(result.getPollQuestion(0));

			EventPollJson poll = result.getPoll(0);

			// A kept vote whose id is not among the new poll's choices is dropped, -1 is stored
			// under the new poll's key and the plain buttons are shown again.
			if (mUserChoiceId >= 0 && !userChoiceExists(result)) {
				mUserChoiceId = -1;
				GameUtils.saveLongPref("decisiontime_pollid_" + poll.id
						+ "_choiceid", mUserChoiceId);
				unhighlightAllChoices();
			}

			// == Allow option click == //
			if (mUserChoiceId == -1)
				setOnClickHandlers();
			else
				clearOnClickHandlers(false); // Clear in case this is 1st act.
			highlightUserChoice(result);
		}

		// Stored before the photo step so a layout replay uses the newest event.
		mServerData = result;

		EventPollJson.EventChoiceSet[] choices = result.getChoices(0);

		// == Photo == //
		if (mGlobalLayout && mPhotoLoaded == false) {

			// Only the first poll's image is used; a missing or empty image keeps the default
			// photo.
			if (result.data.polls[0].data != null && result.data.polls[0].data.image != null
					&& !result.data.polls[0].data.image.isEmpty()) {
				String url = result.data.polls[0].data.image;

				// Relative image paths are prefixed with the server access point
				if (!GameUtils.checkUrlContainsHost(url)) {
					SharedConfigJson config = SharedConfig.getInstance()
							.getSharedConfigJson();
					url = config.serverAccesspoint + url;
				}

				// Requests the image at the measured photo size.
				url = ParamStringUtils.createParamUrl(url, mPhotoWidth,
						mPhotoHeight);

				Picasso.with(getParent().getActivity()).load(url)
						.into(mPhoto);

				mPhoto.setVisibility(View.VISIBLE);
				mDefaultPhoto.setVisibility(View.INVISIBLE);
			} else {
				mPhoto.setVisibility(View.GONE);
				mDefaultPhoto.setVisibility(View.VISIBLE);
			}

			// Set even without an image, so no further attempt is made until the next new poll.
			mPhotoLoaded = true;
		}

		// == Calculate + displays percentages == //
		int total_votes = 0;
		// With zero total votes both shares stay 0.
		for (EventPollJson.EventChoiceSet choice : choices)
			total_votes += choice.votes;

		double percent_green = 0;
		double percent_red = 0;

		int index = 0;
		// Whole-number percent of the choices already handled; the last choice gets the remainder
		// so the shares add up to 100, e.g. a running 75 leaves 1.0 - 0.75 = 0.25.
		int running_pct = 0;
		for (EventPollJson.EventChoiceSet choice : choices) {
			double percent = 0;
			String choice_label;

			// A boolean resource picks between the server's choice text and the configured yes/no
			// strings, chosen by index.
			if (getParent().getActivity().getResources()
					.getBoolean(R.bool.obay_playalong_server_choice_text)) {
				choice_label = choice.choice;
			} else {
				if (index == 0)
					choice_label = StringsConfig.getInstance().getJson().gameDecisiontimeYes;
				else
					choice_label = StringsConfig.getInstance().getJson().gameDecisiontimeNo;
			}

			if (total_votes > 0) {
				if (index >= (choices.length - 1))
					percent = (1.0 - (((double) running_pct) / 100.0)); // use
																		// remainder!
				else
					percent = ((double) choice.votes / (double) total_votes); // Get
																				// decimal
																				// percent
																				// value
																				// 0.0
																				// to
																				// 1.0

				if (index == 0)
					percent_green = percent;
				else
					percent_red = percent;
			}

			// Don't show stats yet
			if (mUserChoiceId == -1) {
				updatePollInfo(index, choice_label, 0.5); // 50% division no
															// meaning, just
															// default standard
															// look
				percent_green = 0;
				percent_red = 0;
			} else
				updatePollInfo(index, choice_label, percent);

			// Only the remainder step of the last choice reads this.
			running_pct += GameUtils.percentAsInt(percent);
			index++;
		}

		// == Decision bar widths == //
		if (mGlobalLayout) {
			// Each bar is the measured bar width times its share, e.g. 400 px at 0.25 gives 100
			// px; a zero share, including before a vote, gives a 4 dp stub so both bars stay
			// visible.
			int pct_green_width = (int) Math.abs(((double) mBarWidth)
					* percent_green);
			int pct_red_width = (int) Math.abs(((double) mBarWidth) * percent_red);

			if (percent_green > 0) {
				mBarGreen.getLayoutParams().width = pct_green_width;
				mBarGreen.setVisibility(View.VISIBLE);
			} else {
				mBarGreen.getLayoutParams().width = GameUtils.DpToPx(4);
				mBarGreen.setVisibility(View.VISIBLE);
			}

			if (percent_red > 0) {
				mBarRed.getLayoutParams().width = pct_red_width;
				mBarRed.setVisibility(View.VISIBLE);
			} else {
				mBarRed.getLayoutParams().width = GameUtils.DpToPx(4);
				mBarRed.setVisibility(View.VISIBLE);
			}

			mBarRed.requestLayout();
			mBarGreen.requestLayout();
		}
	}

	private void setOnClickHandlers() {
		// Needs both backgrounds to exist; the flag stops handlers being set twice.
		if (mPollChoiceBG.isEmpty() || mClickHandlersSet)
			return;

		mClickHandlersSet = true;

		mPollChoiceBG.get(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOnClick(0);
			}
		});

		mPollChoiceBG.get(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOnClick(1);
			}
		});

		for (ImageView button : mPollChoiceBG)
			button.setClickable(true);
	}

	private void handleOnClick(int index) {
		EventPollJson poll = mServerData.getPoll(0);
		// Recorded before voting so the highlight and later updates see the vote.
		mUserChoiceId = poll.choice_set[index].id;

		// Clicks are cleared right after, so this view sends one vote per poll.
		mParent.voteOnPoll(poll.choice_set[index], null);
		clearOnClickHandlers(true);
		GameUtils.saveLongPref("decisiontime_pollid_" + poll.id + "_choiceid",
				mUserChoiceId);

		highlightUserChoice(mServerData);
	}

	private void clearOnClickHandlers(boolean force) {
		// force clears the buttons even when the flag says no handlers are set.
		if (mPollChoiceBG.isEmpty() || (mClickHandlersSet == false && !force))
			return;

		mClickHandlersSet = false;

		for (ImageView button : mPollChoiceBG) {
			button.setOnClickListener(null);
			button.setClickable(false);
		}
	}

	@Override
	public void onDestroyView() {
		// Resets state for the next attach; a null mServerData makes the next update count as new.
		mServerData = null;
		mGlobalLayout = false;
		mPhotoLoaded = false;
		mPollQuestion = null;
		mPhoto = null;
		mBarRed = null;
		mBarGreen = null;
		mPollChoice.clear();
		mPollChoiceText.clear();
		mPollChoiceBG.clear();
	}

	@Override
	public void doAnimateViewIn() {
	}

	/**
	 * The percent is not used; only the upper-cased label is set.
	 */
	private void updatePollInfo(int index, String choice, double percent) {
		if (index == 0) {
			mPollChoiceText.get(0).setText(choice.toUpperCase());
		} else {
			mPollChoiceText.get(1).setText(choice.toUpperCase());
		}
	}

	private void highlightUserChoice(EventJson result) {
		EventPollJson.EventChoiceSet[] choices = result.getChoices(0);
		// Both overlays show only after a vote.
		mPollChoiceBGYes.setVisibility(mUserChoiceId >= 0 ? View.VISIBLE
				: View.GONE);
		mPollChoiceBGNo.setVisibility(mUserChoiceId >= 0 ? View.VISIBLE
				: View.GONE);
		int index = 0;

		for (EventPollJson.EventChoiceSet choice : choices) {
			// After a vote both plain backgrounds are disabled and hidden, leaving the overlays.
			if (mUserChoiceId >= 0) {
				mPollChoiceBG.get(index).setEnabled(false);
				mPollChoiceBG.get(index).setVisibility(View.GONE);
			}

			// For the picked choice, the avatar border colour comes from the controller, so the
			// parent must be a GameDecisionTimeController. Alphas from dimen resources mark the
			// picked side as selected and the other as unselected.
			if (choice.id == mUserChoiceId) {
				((GameDecisionTimeController) mParent)
						.setUsersAvatarBorder(choice.choice);

				TypedValue selected_bg_alpha = new TypedValue();
				mPollChoiceBGYes.getResources().getValue(
						R.dimen.decision_time_choice_selected_bg_alpha,
						selected_bg_alpha, true);
				float choice_selected_bg_alpha = selected_bg_alpha.getFloat();

				TypedValue unselected_bg_alpha = new TypedValue();
				mPollChoiceBGYes.getResources().getValue(
						R.dimen.decision_time_choice_unselected_bg_alpha,
						unselected_bg_alpha, true);
				float choice_unselected_bg_alpha = unselected_bg_alpha
						.getFloat();

				TypedValue selected_text_alpha = new TypedValue();
				mPollChoiceBGYes.getResources().getValue(
						R.dimen.decision_time_choice_selected_text_alpha,
						selected_text_alpha, true);
				float choice_selected_text_alpha = selected_text_alpha
						.getFloat();

				TypedValue unselected_text_alpha = new TypedValue();
				mPollChoiceBGYes.getResources().getValue(
						R.dimen.decision_time_choice_unselected_text_alpha,
						unselected_text_alpha, true);
				float choice_unselected_text_alpha = unselected_text_alpha
						.getFloat();

				if (index == 0) {
					mPollChoiceBGYes.setAlpha(choice_selected_bg_alpha);
					mPollChoiceBGNo.setAlpha(choice_unselected_bg_alpha);

					mPollChoiceTextNo.setAlpha(choice_unselected_text_alpha);
					mPollChoiceTextYes.setAlpha(choice_selected_text_alpha);

				} else {
					mPollChoiceBGNo.setAlpha(choice_selected_bg_alpha);
					mPollChoiceBGYes.setAlpha(choice_unselected_bg_alpha);

					mPollChoiceTextNo.setAlpha(choice_selected_text_alpha);
					mPollChoiceTextYes.setAlpha(choice_unselected_text_alpha);

				}
			}
			index++;
		}
	}

	/**
	 * Re-enables and shows the plain backgrounds; used on attach and when a stale vote is dropped.
	 */
	private void unhighlightAllChoices() {
		for (ImageView view : mPollChoiceBG) {
			view.setEnabled(true);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scans every choice of the first poll for the stored id.
	 */
	private boolean userChoiceExists(EventJson result) {
		boolean exists = false;

		EventPollJson.EventChoiceSet[] choices = result.getChoices(0);

		for (EventPollJson.EventChoiceSet choice : choices) {
			if (choice.id == mUserChoiceId)
				exists = true;
		}

		return exists;
	}
}
