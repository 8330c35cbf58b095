/*
 * Drives a two-choice prediction poll, where the first server choice is "will" and the second is
 * "won't". attachView binds the views, shows default strings and clears the selection. It adds
 * click handlers that save the vote in a preference and send it with voteOnPoll, plus a layout
 * listener that settles the photo size. safeServerUpdate receives each server event, detects a new
 * predictor, records the choice ids, restores any saved vote, fills the texts, and requests the
 * photo only once layout is done. The fields mLastEvent, mGlobalLayout and mPhotoLoaded tie the
 * two paths together, and onDestroyView clears them so a later attachView starts fresh.
 */
package com.drarivex.game.playalong.predictor;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;

public class GamePredictorController extends GameController {

	private ImageView mPhoto = null;

	private ImageView mWillBuzzOffBtn = null;
	private ImageView mWontBuzzOffBtn = null;

	private FrameLayout mTalentCardFrame = null;

	/**
	 * Card backgrounds shown when the first or second choice is selected.
	 */
	private Drawable mWillBuzzCardFrame = null;
	private Drawable mWontBuzzCardFrame = null;

	/**
	 * Size requested for the resized photo, set once in the layout listener.
	 */
	private int mPhotoHeight = 0;
	private int mPhotoWidth = 0;

	/**
	 * mGlobalLayout turns true once photo sizes are known; mPhotoLoaded marks that the current
	 * predictor's photo was handled and is cleared for each new event.
	 */
	private boolean mGlobalLayout = false;
	private boolean mPhotoLoaded = false;

	private TextView mQuestion = null;
	private TextView mName = null;

	private TextView mTextWillBuzz = null;
	private TextView mTextWontBuzz = null;

	private static final String STATE_PREDICTOR = "predictor";

	/**
	 * Ids of the first and second choice, compared with the saved vote; they stay 0 until a
	 * predictor with choices arrives.
	 */
	private long mChoiceIdWillBuzz = 0;
	private long mChoiceIdWontBuzz = 0;

	public GamePredictorController(CommonGameListener parent) {
		super(parent);
	}

	@Override
	public void userPressedRestartGame() {
	}

	@Override
	public StatusPanelType statusPanelType() {
		return StatusPanelType.FRIENDS;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	int mCurrentEventId = -1;

	@Override
	public void safeServerUpdate(EventJson result) {
		super.safeServerUpdate(result);

		// Without predictor data the update is ignored entirely, including the photo load and
		// mLastEvent.
		if (result == null || result.data == null
				|| result.data.predictor == null
				|| result.data.predictor.data == null) {
			return;
		}

		// A new event is the first one, a state change, or a different predictor id, for example
		// predictor 7 followed by 8 in the same state; mLastEvent.state must be non-null here.
		boolean new_event = mLastEvent == null
				|| !mLastEvent.state.equals(result.state)
				|| (mLastEvent != null && mLastEvent.data != null
						&& mLastEvent.data.predictor != null && result.data.predictor.id != mLastEvent.data.predictor.id);

		if (new_event) {
			// New event to display
			mLastEvent = result;
			mPhotoLoaded = false;

			// Only the first two choices are mapped to will and won't; any further choices are
			// ignored.
			int index = 0;
			if (result.data.predictor.choice_set != null)
			for (EventPollJson.EventChoiceSet choice : result.data.predictor.choice_set) {

				if (index == 0) {
					mChoiceIdWillBuzz = choice.id;
				}
				
				if (index == 1) {
					mChoiceIdWontBuzz = choice.id;
				}
				
				index++;
			}
			
			addChoiceSetToPool(result.data.predictor.choice_set);
			
			// Reads the saved vote with the same key the click handlers write, such as eventid 12
			// and predictorid 7; -1 is returned when no vote is saved.
			long playerSelection = GameUtils.getLongPref(
					String.format("predictor_vote_eventid_%s_predictorid_%s",
							mLastEvent.eventid, mLastEvent.data.predictor.id), -1L);

			if (playerSelection == mChoiceIdWillBuzz) {
				setWillBuzz();
			}else 	if (playerSelection == mChoiceIdWontBuzz) {
				setWontBuzz();
			} else if (mWillBuzzOffBtn != null && mWontBuzzOffBtn != null) {
				mWillBuzzOffBtn.setSelected(false);
				mWontBuzzOffBtn.setSelected(false);
				mTalentCardFrame.setBackground(null);
				mGameListener.setUsersAvatarBorder(R.color.social_item_border_default);
			}
			
			if (result.data.predictor.question != null) {
				mQuestion.setText(result.data.predictor.question);
			}

			if (result.data.predictor.data.name != null) {
				mName.setText(result.data.predictor.data.name);
			}

			// Button labels change only when at least two choices exist; otherwise the earlier
			// labels stay.
			if (result.data != null && result.data.predictor != null
					&& result.data.predictor.choice_set != null
					&& result.data.predictor.choice_set.length >= 2) {

				mTextWillBuzz.setText(result.data.predictor.choice_set[0].choice);
				mTextWontBuzz.setText(result.data.predictor.choice_set[1].choice);
			}
		}

		// The photo is requested only after layout has fixed the size, and once per new event.
		if (!mGlobalLayout || mPhotoLoaded) {
			// View isn't ready yet
			// Or already displayed

		} else {
			// Need to load/update image
			if (result.data.predictor.image != null
					&& !result.data.predictor.image.isEmpty()) {

				String url = result.data.predictor.image;

				// Prefix the server address when the url has no host
				if (!GameUtils.checkUrlContainsHost(url)) {
					// A URL without a host gets the configured server address prepended.
					SharedConfigJson config = SharedConfig.getInstance()
							.getSharedConfigJson();
					url = config.serverAccesspoint + url;
				}

				// Create a resized copy
				String resized_url = ParamStringUtils.createParamUrl(url,
						mPhotoWidth, mPhotoHeight);
				Picasso.with(getActivity()).load(resized_url).noFade()
						.into(mPhoto);
			}

			// Set even when the image is empty, so no retry happens until the next new event.
			mPhotoLoaded = true;
		}

		// Runs for every update that passed the null checks, new or not.
		updateEventWithPendingValues(result);

		// Stored last so the next update compares against this one.
		mLastEvent = result;
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.game_predictor;
	}

	@Override
	public void onDestroyView() {
		// Clearing these flags makes the next attachView measure again and reload the photo; the
		// layout listener skips its work while mPhoto is null.
		mGlobalLayout = false;
		mPhotoLoaded = false;
		mLastEvent = null;
		mPhoto = null;
	}

	@Override
	public void attachView(final View view) {

		setActivityTitle("");

		mPhoto = (ImageView) view.findViewById(R.id.img_photo);

		mWillBuzzOffBtn = (ImageView) view
				.findViewById(R.id.predictor_will_buzz_off);
		mWontBuzzOffBtn = (ImageView) view
				.findViewById(R.id.predictor_wont_buzz_off);
		mTalentCardFrame = (FrameLayout) view
				.findViewById(R.id.predictor_card_frame);

		mWillBuzzCardFrame = view.getResources().getDrawable(
				R.drawable.predictor_card_frame_will);
		mWontBuzzCardFrame = view.getResources().getDrawable(
				R.drawable.predictor_card_frame_wont);

		mQuestion = (TextView) view.findViewById(R.id.predictor_question);
		StringsConfig.setTextViewText(mQuestion, StringsConfig.getInstance()
				.getJson().predictorQuestionDefault);

		mName = (TextView) view.findViewById(R.id.predictor_name_text);
		StringsConfig.setTextViewText(mName, StringsConfig.getInstance()
				.getJson().predictorSubtitleDefault);

		mTextWillBuzz = (TextView) view.findViewById(R.id.text_will_buzz);
		mTextWontBuzz = (TextView) view.findViewById(R.id.text_wont_buzz);

		// Clears both buttons and the frame and plays the starting sound.
		resetPredictor();

		if (mWillBuzzOffBtn != null) {
			mWillBuzzOffBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks do nothing until an event has arrived, because the preference key and
					// the choices come from mLastEvent.
					if (mLastEvent == null) return;
					setWillBuzz();
					
					// Saving the choice id lets safeServerUpdate restore the selection when the
					// same predictor shows up as a new event.
					GameUtils.saveLongPref(String.format("predictor_vote_eventid_%s_predictorid_%s",
							mLastEvent.eventid, mLastEvent.data.predictor.id),
							mChoiceIdWillBuzz);
					EventPollJson.EventChoiceSet[] choices = mLastEvent.data.predictor.choice_set;
					
					// The vote is sent only if the first choice exists; the second handler needs a
					// length above 1.
					if (choices != null && choices.length > 0) {
						voteOnPoll(choices[0], null);
					}
				}
			});
		}

		if (mWontBuzzOffBtn != null) {
			mWontBuzzOffBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLastEvent == null) return;
					setWontBuzz();
					
					GameUtils.saveLongPref(String.format("predictor_vote_eventid_%s_predictorid_%s",
							mLastEvent.eventid, mLastEvent.data.predictor.id),
							mChoiceIdWontBuzz);
					EventPollJson.EventChoiceSet[] choices = mLastEvent.data.predictor.choice_set;
					if (choices != null && choices.length > 1) {
						voteOnPoll(choices[1], null);
					}
				}
			});
		}

		final View v = view;
		ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Ensure this is performed once and also
				// make sure the image maxWidth has been set up
				if (!mGlobalLayout && mPhoto != null) {
					mGlobalLayout = true;
					// Sizes come from dimension resources first; if either is zero, the size is
					// derived from the view's actual width.
					mPhotoWidth = (int) v.getResources().getDimension(
							R.dimen.predictor_image_width);
					mPhotoHeight = (int) v.getResources().getDimension(
							R.dimen.predictor_image_height);

					if (mPhotoWidth == 0 || mPhotoHeight == 0) {
						mPhotoWidth = mPhoto.getWidth();
						// 0.5625 is 9/16, so a 640 px width gives a 360 px height.
						mPhotoHeight = (int) (mPhotoWidth * 0.5625);

						mPhoto.getLayoutParams().width = mPhotoWidth;
						mPhoto.getLayoutParams().height = mPhotoHeight;
						mPhoto.requestLayout();

						// An update that came before layout skipped the photo; replaying it now
						// loads the photo at the new size. This replay happens only in the
						// zero-dimension branch.
						if (mLastEvent != null) {
							// Layout isn't ready yet
							// but a server update arrived
							safeServerUpdate(mLastEvent);
						}
					}

				}
			}

		});
	}

	/**
	 * Selects the first choice: button state, matching card frame and avatar border colour; it
	 * does nothing before the buttons are bound.
	 */
	private void setWillBuzz() {
		if (mWillBuzzOffBtn != null && mWontBuzzOffBtn != null) {
			mWillBuzzOffBtn.setSelected(true);
			mWontBuzzOffBtn.setSelected(false);
			mTalentCardFrame.setBackground(mWillBuzzCardFrame);
			mGameListener.setUsersAvatarBorder(R.color.predictor_choice_will_selected);
		}
	}

	private void setWontBuzz() {
		if (mWillBuzzOffBtn != null && mWontBuzzOffBtn != null) {
			mWillBuzzOffBtn.setSelected(false);
			mWontBuzzOffBtn.setSelected(true);
			mTalentCardFrame.setBackground(mWontBuzzCardFrame);
			mGameListener.setUsersAvatarBorder(R.color.predictor_choice_wont_selected);
		}
	}

	/**
	 * Same clearing as in safeServerUpdate, plus the predictor starting sound.
	 */
	private void resetPredictor() {
		if (mWillBuzzOffBtn != null && mWontBuzzOffBtn != null) {
			mWillBuzzOffBtn.setSelected(false);
			mWontBuzzOffBtn.setSelected(false);
			mTalentCardFrame.setBackground(null);

			DJ.getDJ().playSoundFX(DJ.SFX.PREDICTOR_STARTING);
			mGameListener.setUsersAvatarBorder(R.color.social_item_border_default);
		}
	}

	@Override
	public void userPressedHelp() {
		
	}

	/**
	 * Finds the position of the named choice among mLastEvent's choices; 0 gives the will colour,
	 * 1 the won't colour, and any other position, including no match (index equals the choice
	 * count), falls back to super. mLastEvent must be non-null.
	 */
	@Override
	public int getFriendCircleColorForChoice(String name) {
		int index = 0;

		EventPollJson.EventChoiceSet[] choices = mLastEvent.getChoices(0);
		for (EventPollJson.EventChoiceSet choice : choices) {
			if (choice.choice.equals(name)) {
				break;
			}
			++index;
		}

		switch (index) {
		case 0:
			// Will buzz choice
			return R.color.predictor_choice_will_selected;
		case 1:
			// Won't buzz choice
			return R.color.predictor_choice_wont_selected;
		}

		return super.getFriendCircleColorForChoice(name);
	}
}
