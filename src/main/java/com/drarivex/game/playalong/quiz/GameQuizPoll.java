/*
 * Runs a quiz or poll screen: it binds eight choice views, takes event updates from the server,
 * shows one question at a time, can run a countdown, stores answers in preferences and then
 * reveals results. safeServerUpdate accepts an update only when the state or the current poll id
 * has changed. It then picks a starting question and calls setupForNextQuestion, which fills the
 * title, choices, photo, timer and any reveal. A tap reaches userClickedQuizChoice, which votes
 * through the parent, saves the choice, reveals the answer and starts a 3 s pause;
 * pauseTimerCallback then moves to the next question or reports completion. Both timers run on
 * java.util.Timer threads and post Runnables to Handlers, so their work runs on the thread that
 * created this object. Preference keys built from the event id and poll id record the answered
 * choice, the last seen poll, timeouts and whether the result sound has played.
 */
package com.drarivex.game.playalong.quiz;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GameQuizPoll extends GameSubViewBase implements
        GameQuizChoiceListener {

	/**
	 * Countdown tick period. Each tick subtracts this from mMSLeft, so a 10 s timer needs 40 ticks
	 * to run out.
	 */
	final private int COUNTDOWN_DELAY_MS = 250;
		
	private FrameLayout mTimerHolder = null;
	private View mTimeLeft = null;
	private RelativeLayout mTimesUpHolder = null;
	private TextView mQuizTitle = null;
	private TextView mQuestion = null;
	private ImageView mImagePhoto;
	private LinearLayout mLayoutNOfN = null;
	private TextView mTextN = null;
	private TextView mTextOfN = null;
	private Resources mResources;
	/**
	 * This list and mQuizChoices are index-aligned: holder ii contains the view of choice ii. Both
	 * are filled in attachView and cleared in onDestroyView.
	 */
	private final ArrayList<FrameLayout> mQuizChoiceHolders = new ArrayList<FrameLayout>();
	private final ArrayList<GameQuizChoice> mQuizChoices = new ArrayList<GameQuizChoice>();

	private FrameLayout mLayoutWaiting;
    private TextView mTextWaitSubtitle;

	/**
	 * Index into the event's polls, or its results in reveal mode. It is reset to 0 whenever an
	 * accepted update arrives.
	 */
	private int mCurrentQuestionIndex = 0;
	private int mNumQuestions = 0;
	private Timer mPauseTimer;
	private TimerTask mPauseTimerTask;
	private final Handler mPauseTimerHandler = new Handler();
	/**
	 * -1 means the user has not answered. Otherwise it is the position of the chosen choice in the
	 * current choice set.
	 */
	private int mUserChoiceIndex = -1;

	private Timer mCountdownTimer;
	private TimerTask mCountdownTimerTask;
	private int mMaxTime = 0;
	/**
	 * The last tick can take this below zero, which is why the checks use <= 0 rather than == 0.
	 */
	private int mMSLeft = 0;
	private final Handler mHandler = new Handler();

	/**
	 * Set in safeServerUpdate: true only when the config asks for a timer, the user has not
	 * answered and reveal mode is off.
	 */
	private boolean mTimedPoll = false;

	/**
	 * The last accepted event; each new update is compared against it to detect a change.
	 */
	private EventJson mServerData = null;

	/**
	 * Must match the eight holders added in attachView. attachView also indexes ChoiceColor values
	 * and choice_options with 0..7.
	 */
	private static final int QUIZ_CHOICES = 8;

	@Override
	protected int getLayoutResID() {
		return R.layout.game_quiz_poll;
	}

	@Override
	public void attachView(View view) {
        // Used later to read the photo width dimension in setupForNextQuestion.
        mResources = AppContextProvider.getContext().getResources();

		// Inflater for the choice views
        LayoutInflater inf = (LayoutInflater) AppContextProvider.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		StringsConfig.setTextViewText(view,
				R.id.text_quiz_times_up,
                StringsConfig.getInstance().getJson().quizTimesUp);
        StringsConfig.setTextViewText(view,
                R.id.text_wait_title,
                StringsConfig.getInstance().getJson().quizWaitRevealTitle);

        mTimerHolder = (FrameLayout) view.findViewById(R.id.layout_timer);
        mTimeLeft = view.findViewById(R.id.timeleft);

		mTimesUpHolder = (RelativeLayout) view.findViewById(R.id.layout_times_up);

		mLayoutWaiting = (FrameLayout) view.findViewById(R.id.layout_waiting);
		mTextWaitSubtitle = (TextView) view.findViewById(R.id.text_wait_subtitle);
		// The overlay stays hidden until a reveal step decides whether the user is waiting for
		// results.
		showWaitingOverlay(false);
		
		mQuizTitle = (TextView) view.findViewById(R.id.text_title);
		mQuestion = (TextView) view.findViewById(R.id.text_question);
		mImagePhoto = (ImageView) view.findViewById(R.id.image_photo);
		mLayoutNOfN = (LinearLayout) view.findViewById(R.id.layout_question_n_of_n);
		mTextN = (TextView) view.findViewById(R.id.text_question_n);
		mTextOfN = (TextView) view.findViewById(R.id.text_question_of_n);
		mQuizChoiceHolders.add((FrameLayout) view.findViewById(R.id.layout_choice_1));
		mQuizChoiceHolders.add((FrameLayout) view.findViewById(R.id.layout_choice_2));
		mQuizChoiceHolders.add((FrameLayout) view.findViewById(R.id.layout_choice_3));
		mQuizChoiceHolders.add((FrameLayout) view.findViewById(R.id.layout_choice_4));
		mQuizChoiceHolders.add((FrameLayout) view.findViewById(R.id.layout_choice_5));
		mQuizChoiceHolders.add((FrameLayout) view.findViewById(R.id.layout_choice_6));
		mQuizChoiceHolders.add((FrameLayout) view.findViewById(R.id.layout_choice_7));
		mQuizChoiceHolders.add((FrameLayout) view.findViewById(R.id.layout_choice_8));
		
		// Builds one GameQuizChoice per holder. Choice ii takes colour ii and choice_options[ii],
		// so the config array needs at least eight entries.
		for (int ii = 0; ii < QUIZ_CHOICES; ii++) {
			GameQuizChoice.ChoiceColor color = GameQuizChoice.ChoiceColor.values()[ii];
			final GameQuizChoice new_choice = new GameQuizChoice();
			new_choice.setListener(this);
			new_choice.createChoice(inf);
            new_choice.setColor(color,
                    ((GameQuizController) mParent).currentStateQuizConfig().properties.number_as_icon,
                    ((GameQuizController) mParent).currentStateQuizConfig().properties.choice_options[ii]);
			new_choice.setStyle(GameQuizChoice.ChoiceStyle.TRIVIA);
			new_choice.setChoiceIndex(ii);
			mQuizChoices.add(new_choice);
			if (new_choice.getView() != null) {
				mQuizChoiceHolders.get(ii).addView(new_choice.getView());
			}
			// Makes the choice view fill its holder, centred vertically.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			new_choice.getView().setLayoutParams(params);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Frees the looping in-question sound started by startCountdownTimer.
        DJ.getDJ().releasePlayer(DJ.SFX.TRIVIA_DURING);
	}

	@Override
	public void onDestroyView() {
        // Cancelling the timers first stops new ticks from being posted, and removing callbacks
        // drops ticks already queued. Without this, a pending tick could run after the views below
        // are nulled.
        stopPauseTimer();
        stopCountdownTimer();
        mPauseTimerHandler.removeCallbacks(mPauseTimerTick);
        mHandler.removeCallbacks(mCountdownTimerTick);
		
		mTimerHolder = null;
		mTimesUpHolder = null;
		mServerData = null;
		mQuestion = null;
        // With the lists emptied, setupForNextQuestion skips all view work because it checks that
        // mQuizChoices is not empty.
        mQuizChoices.clear();
        mQuizChoiceHolders.clear();
	}

	private void showWaitingOverlay(boolean show) {
		if (show) {
			mLayoutWaiting.setVisibility(View.VISIBLE);
            // The subtitle comes from the current state's quiz config each time the overlay is
            // shown.
            String subtitle = ((GameQuizController) mParent).currentStateQuizConfig().getWaitMessage();
            mTextWaitSubtitle.setText(subtitle);
		} else {
			mLayoutWaiting.setVisibility(View.GONE);
		}
	}

	private boolean isRevealMode() {
		return ((GameQuizController)mParent).isRevealMode();
	}

	/**
	 * True when the poll's show_result is 1 or -1 and the user has either answered or timed out.
	 * For example, show_result 1 with mUserChoiceIndex 2 gives true, and show_result 0 gives
	 * false. Needs mServerData to be set.
	 */
	private boolean isInstantReveal() {
		EventPollJson poll = mServerData.getPoll(mCurrentQuestionIndex);
		return poll != null &&
				((poll.show_result == 1 || poll.show_result == -1) &&
						(mUserChoiceIndex >= 0 || userRanOutOfTimeForPoll()));
	}

	/**
	 * More than one poll in the last event means the quiz has several questions.
	 */
	private boolean isMultiChoicePoll() {
		return getLastEvent() != null &&
				getLastEvent().data != null &&
				getLastEvent().data.polls != null &&
				getLastEvent().data.polls.length > 1;
	}

    private boolean isSongsQuiz() {
        return ((GameQuizController)mParent).getPollType() == GameQuizController.PollType.SONGS;
    }

	private boolean isTriviaQuiz() {
		return ((GameQuizController)mParent).getPollType() == GameQuizController.PollType.TRIVIA_QUIZ;
	}

	private boolean shouldRevealAnswer() {
		return isRevealMode() || isInstantReveal();
	}

	@Override
	public void safeServerUpdate(EventJson result) {
		if (result != null) {
			//Ensure the server update has actually changed poll (state and chosen pollid)
			final long pollid = isRevealMode() ? result.data.results[mCurrentQuestionIndex].id : result.getPollID(mCurrentQuestionIndex);
			long prevpollid = -1;
			if (mServerData != null) {
				if (mServerData.data.results != null) {
					prevpollid = mServerData.data.results[mCurrentQuestionIndex].id;
				} else {
					prevpollid = mServerData.getPollID(mCurrentQuestionIndex);
				}
			}
			// An update with the same state and the same poll id at the current index does not
			// restart the screen. For example, a repeated "live" update for poll 42 falls through
			// to the poll refresh below.
			if (mServerData == null ||
					!mServerData.state.equals(result.state)  || pollid != prevpollid)  {
				showWaitingOverlay(false);
				mServerData = result;
                mParent.setActivityTitle("");
				// Each accepted change restarts at the first question, unless a songs quiz resumes
				// below.
				mCurrentQuestionIndex = 0;
				mNumQuestions = mServerData.numPolls();

                if (isSongsQuiz()) {
                    //If this is the songs quiz, scroll to the last poll recorded as being answered
                    int last_seen_index = indexOfLastAnsweredPoll();
                    if (last_seen_index >= 0) {
                        int answered_choice_index = indexIfUserAnsweredPoll(last_seen_index);
                        if (answered_choice_index >= 0) {
                            mCurrentQuestionIndex = last_seen_index;
                            // pauseTimerCallback increments the index, so an already answered song
                            // is skipped. If it was the last one, the quiz completes here. The
                            // early return leaves mUserChoiceIndex as it was.
                            mTimedPoll = ((GameQuizController) mParent).currentStateQuizConfig().isTimedPoll() &&
                                    !isRevealMode();
                            pauseTimerCallback(); //Move on to next question
                            return;
                        }
                        // An unanswered last-seen song becomes the current question, so an
                        // interrupted quiz resumes where it stopped.
                        if (last_seen_index < mNumQuestions) {
                            mCurrentQuestionIndex = last_seen_index;
                        }
                    }
                }

                if (isTriviaQuiz() || isSongsQuiz()) {
                    mUserChoiceIndex = -1; //Never give a user a second chance to answer
                } else {
                    //Trivia quizzes only ever get asked a question once, polls can be answered many times
                    mUserChoiceIndex = indexIfUserAnsweredPoll(mCurrentQuestionIndex);
                }
				// setupForNextQuestion computes mUserChoiceIndex again itself, but the timer
				// decision is fixed here before it runs.
				mTimedPoll = ((GameQuizController) mParent).currentStateQuizConfig().isTimedPoll() &&
						mUserChoiceIndex < 0 && !isRevealMode();
				setupForNextQuestion();
			}
			
			//If it is a poll and its updating the results, update now
			//Answers appear on a timed event, not on the next time we get server data
			//(if returned) - needs to be outside the above conditional
			if (((GameQuizController)mParent).getPollType() == GameQuizController.PollType.POLL &&
					shouldRevealAnswer()) {
				// For polls in reveal, the stored data is replaced on every update, even an
				// unchanged one, so the percentages follow live vote counts.
				mServerData = result;
				updatePollRevealResults(mUserChoiceIndex);
			}

		}


	}

    @Override
    public void doAnimateViewIn() {
    }

    @Override
    public void choiceLayoutCompleted(int choice_index) {
        // This is called once per choice as its layout finishes, and only index 3 reacts. Passing
        // the stored event back in changes neither the state nor the id, so only the poll-results
        // refresh runs; the font sizes are then recomputed.
        if (choice_index == 3) {
            //Update data to set choices properly
            if (mServerData != null) {
                safeServerUpdate(mServerData);
                resetChoiceFontSizes();
                alignChoiceFontSizes(mCurrentQuestionIndex);
            }
        }
    }


    /**
     * Sets every label, used or not, back to the default size from dimens.
     */
    private void resetChoiceFontSizes() {
        float default_size = mParent.getActivity().getResources().getDimension(R.dimen.quiz_choice_label);
        for (GameQuizChoice gamechoice : mQuizChoices) {
            gamechoice.setLabelFontSize(default_size);
        }
    }

	/**
	 * Setting all labels to the smallest size among the used choices keeps the text sizes
	 * matching.
	 */
	private void alignChoiceFontSizes(int pollindex) {
		//With this given poll, set all views to use the same font size
        float smallest_font = calculateSmallestFontSize(pollindex);
        //Set all to smallest
        for (GameQuizChoice gamechoice : mQuizChoices) {
            gamechoice.setLabelFontSize(smallest_font);
        }
	}


    /**
     * Only the first N choice views are checked, where N is the length of the poll's choice set.
     * With null or empty choices the starting value 999999 is returned unchanged.
     */
    private float calculateSmallestFontSize(int pollindex) {
        float smallest = 999999.0f;
        EventPollJson.EventChoiceSet[] choices;
        if (isRevealMode()) {
            choices = mServerData.getResultChoices(pollindex);
        } else {
            choices = mServerData.getChoices(pollindex);
        }
        int index = 0;
        //Loop over the used choices to find the smallest font
        if (choices != null) {
            // The choice set is used only to count; its length must not exceed the eight choice
            // views.
            for(EventPollJson.EventChoiceSet set : choices) {
                GameQuizChoice gamechoice = mQuizChoices.get(index);
                if (gamechoice.getLabelFontSize() < smallest) {
                    smallest = gamechoice.getLabelFontSize();
                }
                index++;
            }
        }
        return smallest;
    }

	/**
	 * A vote is accepted only if the answer is not revealed, the user has not answered, no saved
	 * timeout exists and the running timer has not reached zero.
	 */
	@Override
	public void userClickedQuizChoice(final int choice_index) {
		//show server choice selection, send to server
		//Ensure user hasnt already answered
		if (!shouldRevealAnswer() &&
				mUserChoiceIndex < 0 &&
				!userRanOutOfTimeForPoll() &&
				!(mTimedPoll && mMSLeft <= 0)) {

			// Stopping the countdown first prevents it from expiring and writing a timeout after
			// the vote.
			stopCountdownTimer();

			//Send to server
			EventPollJson.EventChoiceSet[] choices = getEventChoiceSet();
			// An index beyond the current choice set is ignored.
			if (choices != null && choice_index < choices.length) {
				long choiceid = choices[choice_index].id;
				mParent.voteOnPoll(choices[choice_index], null);
				//Mark user as having answered, and choice index
				long eventid = mServerData.eventid;
				// Stores the choice id under "game_quiz_<eventid>_poll_<pollid>_answered"; the
				// next line reads it back as an index. For example, with ids 11, 12 and 13,
				// tapping index 1 saves 12, which maps back to 1.
				GameUtils.saveLongPref("game_quiz_" + eventid + "_poll_" + getPollID() + "_answered", choiceid);
				mUserChoiceIndex = indexIfUserAnsweredPoll(mCurrentQuestionIndex);

				setupForRevealAnswer(choice_index);

				// After 3 s the pause tick calls pauseTimerCallback, which advances trivia and
				// songs quizzes.
				startPauseTimer(3);
			}

		}
	}

	
	private boolean userRanOutOfTimeForPoll() {
        // -2 is written by countdownTimerCallback when time runs out. For trivia quizzes,
        // setupForNextQuestion resets it to -1.
        return GameUtils.getIntPref("quiz_timer_expired_" + mServerData.eventid + "_" + getPollID(), -1) == -2; //-2 means timed out
	}


    /**
     * Returns -1 when no poll was saved as seen or the saved id is not among the current polls. It
     * reads data.polls directly, not the results.
     */
    private int indexOfLastAnsweredPoll() {
        long eventid = mServerData.eventid;
        long last_seen_pollid = GameUtils.getLongPref("game_quiz_" + eventid + "_poll_seen", -1); //Get last seen poll id
        int index = 0;
        for (EventPollJson poll : mServerData.data.polls) {
            if (poll.id == last_seen_pollid) {
                return index;
            }
            index++;
        }
        return -1;
    }

	/**
	 * Maps the saved choice id for this poll to its position in the choice set. For example, if id
	 * 13 is saved and the ids are 11, 12 and 13, it returns 2. It returns -1 when nothing is saved
	 * (the default is -1) or when no id matches.
	 */
	private int indexIfUserAnsweredPoll(int pollindex)
	{
		//return -1 means no, otherwise the index of the chosen choice
		EventPollJson.EventChoiceSet[] choices;
		if (isRevealMode()) {
			choices = mServerData.getResultChoices(pollindex);
		} else {
            EventPollJson poll = mServerData.getPoll(pollindex);
            choices = poll.choice_set;
		}
		long eventid = mServerData.eventid;
        //Check that the chosen choice is for the same poll
        long last_voted_choiceid = GameUtils.getLongPref("game_quiz_" + eventid + "_poll_" + getPollID(pollindex) + "_answered", -1);
        int index = 0;
        if (last_voted_choiceid >= 0) {
            for (EventPollJson.EventChoiceSet choice : choices) {
                if (choice.id == last_voted_choiceid) {
                    return index;
                }
                index++;
            }
        }
        return -1;
	}


    private void setupForNextQuestion() {
        //Copy questions from server data => quiz choices
        //Reset state to allow user to pick an answer (choice selected, etc)
        //Setup timer
        String poll_title;
        EventPollJson.EventChoiceSet[] choices = null;
        long poll_id = 0;
        poll_title = "";
        //If the reveal mode, use the results instead
        if (isRevealMode()) {
            mImagePhoto.setVisibility(View.GONE);
            EventJson.EventResult poll = mServerData.getResultPoll(mCurrentQuestionIndex);
            if (poll != null) {
                choices = poll.choice_set;
                poll_id = poll.id;
                // The configured panel title is used when the global override is set, the panel
                // does not use poll titles, or the server title is empty; otherwise the server
                // title is shown.
                if (GameConfig.getInstance().getGameConfigJson().quizForceOverrideServerTitle ||
                        !((GameQuizController)mParent).currentStateQuizConfig().team_panel.use_poll_title ||
                        poll.data.title.isEmpty()) {
                    poll_title = StringsConfig.getFinalString(((GameQuizController) mParent).currentStateQuizConfig().team_panel.title);
                } else {
                    poll_title = poll.data.title;
                }
            }
        } else {
            //Otherwise, use choices from current data
            EventPollJson poll = mServerData.getPoll(mCurrentQuestionIndex);
            if (poll != null) {
                choices = poll.choice_set;
                poll_id = poll.id;
                if (GameConfig.getInstance().getGameConfigJson().quizForceOverrideServerTitle ||
                        !((GameQuizController)mParent).currentStateQuizConfig().team_panel.use_poll_title ||
                        poll.data.title.isEmpty()) {
                    poll_title = StringsConfig.getFinalString(((GameQuizController) mParent).currentStateQuizConfig().team_panel.title);
                } else {
                    poll_title = poll.data.title;
                }
                // Set photo if it exists
                if (poll.data.image != null &&
                        !poll.data.image.isEmpty()) {
                    mImagePhoto.setVisibility(View.VISIBLE);
                    final int width = (int)mResources.getDimension(R.dimen.quiz_poll_photo_width);
                    final String url = ParamStringUtils.createParamUrl(poll.data.image,
                            width, ParamStringUtils.ImageRatio.RATIO_16BY9);
                    Picasso.with(getParent().getActivity()).load(url).into(mImagePhoto);
                } else {
                    mImagePhoto.setVisibility(View.GONE);
                }
            }
        }

        // For a trivia quiz both the answer and the saved timeout for this poll are cleared, so
        // the question starts fresh.
        if (isTriviaQuiz()) {
            mUserChoiceIndex = -1; //Never tell user already voted as they cant go back for second chance
            //also reset to unexpired
            GameUtils.saveIntPref("quiz_timer_expired_" + mServerData.eventid + "_" + poll_id, -1);
        } else {
            mUserChoiceIndex = indexIfUserAnsweredPoll(mCurrentQuestionIndex);
        }
        mParent.refreshFriendsPanel();

        // Views are updated only while they are bound and the choices fit the eight holders.
        // mUserChoiceIndex above has already been updated either way.
        if (mQuestion != null &&
                !mQuizChoices.isEmpty() && choices != null &&
                choices.length <= mQuizChoices.size()) {

            mQuizTitle.setText(poll_title);
            mQuestion.setText(getPollQuestion());

            // Shows a counter such as "2" and " of 5" built from the format strings; it is hidden
            // for a single question.
            if (mNumQuestions > 1) {
                String n = String.format(StringsConfig.getInstance().getJson().stringQuizN,
                        String.valueOf(mCurrentQuestionIndex + 1));
                String of_n = String.format(StringsConfig.getInstance().getJson().stringQuizOfN,
                        String.valueOf(mNumQuestions));
                mTextN.setText(n);
                mTextOfN.setText(" " + of_n);
                mLayoutNOfN.setVisibility(View.VISIBLE);
            } else {
                mLayoutNOfN.setVisibility(View.GONE);
            }

            long eventid = mServerData.eventid;
            // This id is what indexOfLastAnsweredPoll uses to resume a songs quiz.
            GameUtils.saveLongPref("game_quiz_" + eventid + "_poll_seen", poll_id);


            int index = 0;

            // Fonts are reset before the labels are set and aligned only after all labels are in
            // place.
            resetChoiceFontSizes();

            for(EventPollJson.EventChoiceSet choice : choices) {
                final GameQuizChoice gamechoice = mQuizChoices.get(index);
                final FrameLayout gamechoice_holder = mQuizChoiceHolders.get(index);
                if (gamechoice_holder != null) {
                    gamechoice_holder.setVisibility(View.VISIBLE);
                }
                gamechoice.setLabel(choice.choice);
                if (((GameQuizController)mParent).getPollType() == GameQuizController.PollType.POLL) {
                    gamechoice.setStyle(GameQuizChoice.ChoiceStyle.POLL);
                } else {
                    gamechoice.setStyle(GameQuizChoice.ChoiceStyle.TRIVIA);
                }
                // Clears any selection, reveal or percentage left from the previous question.
                gamechoice.setChoiceSelected(false,
                        false,
                        false,
                        false,
                        0.0f,
                        false,
                        false);

                index++;
            }

        	alignChoiceFontSizes(mCurrentQuestionIndex);
        	
            //Get rid of unused choices
            if (index < QUIZ_CHOICES) {
                for (int ii = index; ii < QUIZ_CHOICES; ii++) {
                    final FrameLayout gamechoice_holder = mQuizChoiceHolders.get(ii);
                    if (gamechoice_holder != null) {
                        gamechoice_holder.setVisibility(View.GONE);
                    }
                }
            }

            if (mTimedPoll) {
                //Setup timer now
                mTimerHolder.setVisibility(View.VISIBLE);
                // The configured duration is in seconds, so 10.0 becomes 10000 ms. The bar starts
                // full.
                float time = ((GameQuizController)mParent).currentStateQuizConfig().getTimerDuration(getPoll().data.time);
                mMaxTime = (int)(time * 1000);
                mMSLeft = mMaxTime;
                setTimerWidth(1.0f);
                // Counts down only for an unanswered question with no saved timeout; otherwise the
                // bar stays full.
                if (mUserChoiceIndex < 0 && !userRanOutOfTimeForPoll()) {
                    startCountdownTimer();
                }
            } else {
                mTimerHolder.setVisibility(View.GONE);
                stopCountdownTimer();
            }
            mTimesUpHolder.setVisibility(View.GONE);

            // An answered or revealed question shows its answer state right away.
            if (mUserChoiceIndex >= 0 || shouldRevealAnswer()) {
                setupForRevealAnswer(mUserChoiceIndex);
            }
        }
	}



	/**
	 * Polls show vote percentage bars; every other type shows trivia correct or incorrect marks.
	 */
	private void setupForRevealAnswer(int choice_index) {
		if (((GameQuizController)mParent).getPollType() == GameQuizController.PollType.POLL) {
			updatePollRevealResults(choice_index);
		}
		else {
			revealTriviaAnswer(choice_index);
		}	
	}
	
	/**
	 * Each choice is marked selected when its position matches choice_index, and -1 selects none.
	 * The bar is always full (1.0), and percentages and correctness are shown as the config
	 * allows.
	 */
	private void revealTriviaAnswer(int choice_index) {
		EventPollJson.EventChoiceSet[] choices = getEventChoiceSet();
			
		int index = 0;
		boolean sfx_played = false;
		boolean user_correct = false;
		for(EventPollJson.EventChoiceSet choice : choices)
		{
            final GameQuizChoice gamechoice = mQuizChoices.get(index);
			boolean selected = false;
			final float pct = 1.0f;
			if (choice_index == index) {
				selected = true;
				if (choice.is_correct) {
					user_correct = true;
				}
			}
			if (choice_index == index) {
				((GameQuizController)mParent).setUsersAvatarBorder(choice.choice);
			}
			final boolean is_correct = choice.is_correct;
			boolean show_pct = ((GameQuizController)mParent).currentStateQuizConfig().shouldShowPercentages();
            boolean show_correct = ((GameQuizController)mParent).currentStateQuizConfig().shouldShowCorrectAnswer();
			gamechoice.setChoiceSelected(selected,
                    !selected,
					shouldRevealAnswer(),
					is_correct,
					pct,
					show_pct,
                    show_correct);
			
			index++;
		}
		
		// The popup and sound play once per poll. The "sfx_played_for_poll_" preference stops a
		// later update or re-entry from repeating them. The three outcomes are: no answer, correct
		// (with the poll's score as points) and incorrect (0 points).
		if (shouldRevealAnswer() || isMultiChoicePoll()) {
            //Result SFX and score popup are only shown for single trivia polls
            if (!isMultiChoicePoll() && !isSongsQuiz()) {
                final EventPollJson poll = mServerData.getPoll(mCurrentQuestionIndex);
                sfx_played = GameUtils.getBooleanPref("sfx_played_for_poll_" + mServerData.eventid + "_" + poll.id, false);
                if (!sfx_played) {
                    //Show user score
                    String message;
                    String guessMessage;
                    DJ.SFX sfx;
                    int playerPoints = 0;
                    if (mUserChoiceIndex < 0) {
                        message = StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongScoringMessages.trivia.noanswer);
                        guessMessage = StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongScoringMessages.trivia.bad_luck);
                        sfx = DJ.SFX.TRIVIA_INCORRECT;
                    } else if (user_correct) {
                        message = StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongScoringMessages.trivia.correct);
                        playerPoints = getPoll().data.score;
                        guessMessage = StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongScoringMessages.trivia.well_done);
                        sfx = DJ.SFX.TRIVIA_CORRECT;
                    } else {
                        message = StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongScoringMessages.trivia.incorrect);
                        guessMessage = StringsConfig.getFinalString(GameConfig.getInstance().getGameConfigJson().playalongScoringMessages.trivia.bad_luck);
                        sfx = DJ.SFX.TRIVIA_INCORRECT;
                    }
                    DJ.getDJ().playSoundFX(sfx);
                    getParent().getGameListener().getFriendsPanel().showPlayerScoredPopup(message, guessMessage, playerPoints);

                    GameUtils.saveBooleanPref("sfx_played_for_poll_" + mServerData.eventid + "_" + poll.id, true);
                }
            }
			showWaitingOverlay(false);
		}
		else {
			// Without a reveal the user is told to wait for the result.
			showWaitingOverlay(true);
		}
	}

	/**
	 * Percentages come from the server's percentage when it is present and non-negative, for
	 * example 40 gives 0.4. Otherwise they are votes divided by the total: votes of 3 and 1 give
	 * 0.75 and 0.25. With zero total votes every bar is 0.
	 */
	private void updatePollRevealResults(long choice_index) {
		EventPollJson.EventChoiceSet[] choices = getEventChoiceSet();
		// Find total votes, we need this to work out the
		// percentage for each choice.
		int index = 0;
		int total_votes = 0;
		float pct = 0.0f;
		for(EventPollJson.EventChoiceSet choice : choices) {
			// getChoiceVotes reads result in reveal mode and votes otherwise, so the total matches
			// the mode.
			total_votes += getChoiceVotes(choice);
		}
		
		for(EventPollJson.EventChoiceSet choice : choices) {
			final GameQuizChoice gamechoice = mQuizChoices.get(index);
			boolean filled = false;
			boolean selected = false;
			boolean highlight = false;

			if (choice_index == index) {
				filled = true;
				((GameQuizController) mParent).setUsersAvatarBorder(choice.choice);
			}
			if (choice_index == index) {
				selected = true;
			}

            if (total_votes > 0) {
                if (choice.percentage != null && choice.percentage.intValue() >= 0) {
                    pct = choice.percentage.intValue() / 100.0f;
                } else {
                    pct = (float)getChoiceVotes(choice) / (float) total_votes;
                }
            } else { pct = 0.0f; }

            boolean show_pct = ((GameQuizController)mParent).currentStateQuizConfig().shouldShowPercentages();
			gamechoice.setChoiceSelected(selected,
					!filled,
					shouldRevealAnswer(),
					highlight,
					pct,
					show_pct,
					false);
			index++;
		}

		if (shouldRevealAnswer()) {
			showWaitingOverlay(false);
		} else {
			showWaitingOverlay(true);
		}
	}
	
	/**
	 * Returns null in reveal mode or without data, so callers in reveal mode cannot read poll data
	 * through this.
	 */
	private EventPollJson getPoll() {
		if (mServerData != null && mServerData.data != null && !isRevealMode()) {
			return mServerData.getPoll(mCurrentQuestionIndex);
		}
		return null;
	}
	
	private long getPollID() {
		return getPollID(mCurrentQuestionIndex);
	}

	/**
	 * Uses the results id only in reveal mode when results exist; without data it returns -1.
	 */
	private long getPollID(int poll_index) {
        if (mServerData != null && mServerData.data != null) {
            return isRevealMode() && mServerData.data.results!=null ? mServerData.data.results[poll_index].id : mServerData.getPollID(poll_index);
        } else {
            return -1;
        }
	}

	private String getPollQuestion() {
		if (mServerData != null && mServerData.data != null) {
            return isRevealMode() && mServerData.data.results!=null ? mServerData.data.results[mCurrentQuestionIndex].question : mServerData.getPollQuestion(mCurrentQuestionIndex);
        } else {
            return "";
        }
	}

    private EventPollJson.EventChoiceSet[] getEventChoiceSet() {
        if (mServerData != null && mServerData.data != null) {
            return isRevealMode() && mServerData.data.results!=null ? mServerData.data.results[mCurrentQuestionIndex].choice_set : mServerData.getChoices(mCurrentQuestionIndex);
        } else {
            return null;
        }
	}

    private int getChoiceVotes(EventPollJson.EventChoiceSet choice) {
        // A null choice counts as 0 votes.
        return choice == null ? 0 : isRevealMode() ? choice.result : choice.votes;
    }


    /**
     * Pivoting at the left edge makes the bar shrink toward the left; 0.5 shows half its width.
     */
    private void setTimerWidth(float pct) {
        mTimeLeft.setPivotX(0);
        mTimeLeft.setScaleX(pct);
    }
    

    /**
     * Also stops the looping in-question sound. Like the other timer methods, it is synchronized
     * on this object.
     */
    synchronized void stopCountdownTimer() {
        DJ.getDJ().stopMediaSound(DJ.SFX.TRIVIA_DURING);
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        if (mCountdownTimerTask != null) {
            mCountdownTimerTask.cancel();
            mCountdownTimerTask = null;
        }
    }

    /**
     * Any running countdown is stopped before a new one starts. The TRIVIA type also plays a
     * starting cue.
     */
    synchronized void startCountdownTimer() {
        stopCountdownTimer();
        DJ.getDJ().playMediaSound(DJ.SFX.TRIVIA_DURING, true);
        if (((GameQuizController)mParent).getPollType() == GameQuizController.PollType.TRIVIA) {
            DJ.getDJ().playSoundFX(DJ.SFX.TRIVIA_SINGLE_STARTING);
        }
        if (mCountdownTimer == null) {
            mCountdownTimer = new Timer();
            mCountdownTimerTask = new TimerTask() {
                @Override
                public void run() {
                    //Run on UI thread
                    mHandler.post(mCountdownTimerTick);
                }
            };

            // The first tick fires at once and then every 250 ms. The task runs on the Timer
            // thread, so it only posts the tick to mHandler.
            mCountdownTimer.schedule(mCountdownTimerTask, 0, COUNTDOWN_DELAY_MS);
        }
    }

    private final Runnable mCountdownTimerTick = new Runnable() {
        @Override
        public void run() {
            countdownTimerCallback();
        }
    };

    /**
     * With mMaxTime 10000, the first tick leaves 9750 and the bar at 0.975. At zero or below, an
     * unrevealed question saves the -2 timeout and reveals with the current choice index. The
     * times-up banner then zooms in and a 3 s pause is started.
     */
    private void countdownTimerCallback() {
        mMSLeft -= COUNTDOWN_DELAY_MS;
        float pct = (float) mMSLeft / (float) mMaxTime;
        setTimerWidth(pct);
        if (mMSLeft <= 0) {
            stopCountdownTimer();
            if (!shouldRevealAnswer()) {
                EventPollJson poll = mServerData.getPoll(mCurrentQuestionIndex);
                GameUtils.saveIntPref("quiz_timer_expired_" + mServerData.eventid + "_" + poll.id, -2); //Time out pref
                setupForRevealAnswer(mUserChoiceIndex);
            }
            if (((GameQuizController) mParent).currentStateQuizConfig().shouldHideOnTimeUp() ) {
                mTimerHolder.setVisibility(View.GONE);
            }
            mTimesUpHolder.setVisibility(View.VISIBLE);
            final Animation zoomInAnimation = AnimationUtils.loadAnimation(AppContextProvider.getContext(), R.anim.zoom_in_with_bounce);
            mTimesUpHolder.startAnimation(zoomInAnimation);
            if (mCountdownTimer == null) {
                startPauseTimer(3.0);
            }
        }
    }

    private final Runnable mPauseTimerTick = new Runnable() {
        @Override
        public void run() {
            // Stopping first makes the repeating pause schedule fire only once for each start.
            stopPauseTimer();
            pauseTimerCallback();
        }
    };

    /**
     * Only trivia and songs quizzes advance; a poll stays on its question. Going past the last
     * question reports completion to the controller.
     */
    private void pauseTimerCallback() {
        if (isTriviaQuiz() || isSongsQuiz()) {
            mCurrentQuestionIndex++;
            if (mCurrentQuestionIndex >= mNumQuestions) {
                //This is end of quiz, tell parent we are done
                ((GameQuizController) mParent).handlePlayalongCompleted();
            } else {
                setupForNextQuestion();
            }
        }
    }


    synchronized void stopPauseTimer() {
        if (mPauseTimer != null) {
            mPauseTimer.cancel();
            mPauseTimer = null;
        }
        if (mPauseTimerTask != null) {
            mPauseTimerTask.cancel();
            mPauseTimerTask = null;
        }
    }

    /**
     * The delay is cast to int before multiplying, so 3.0 gives 3000 ms and 2.5 gives 2000 ms. The
     * same value is used as both the first delay and the period.
     */
    synchronized void startPauseTimer(double delay) {
        stopPauseTimer();
        if (mPauseTimer == null) {
            mPauseTimer = new Timer();
            mPauseTimerTask = new TimerTask() {
                @Override 
                public void run() {
                    //Run on UI thread
                    mPauseTimerHandler.post(mPauseTimerTick);
                }
            };
            //Delay is given in seconds
            mPauseTimer.schedule(mPauseTimerTask, (int)delay * 1000, (int)delay * 1000);
        }
    }
}
