/*
 * Queues poll votes per choice and sends them to the server on a repeating background timer. Each
 * parsed response goes to the owning game fragment. Choices are registered through addChoices or
 * voteOnNumericPoll, which create one pending object per vote URL, and voteOnPoll then raises the
 * pending count on matching entries. On each tick, once OAuth is ready, the timer retries a failed
 * post held by the post handler, or else copies and resets the first entry with pending votes and
 * posts the copy. UI callers and the timer thread share the pending list, so access goes through
 * this object's lock.
 */
package com.drarivex.game.playalong;

import com.drarivex.game.engine.requests.EventPostHandler;
import com.drarivex.game.engine.requests.EventPostListener;
import com.drarivex.game.engine.requests.EventPostPendingObject;
import com.drarivex.game.engine.requests.EventPostRequest;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class GameVoteHandler implements EventPostListener {
    /**
     * One entry per registered choice, holding its vote URL and the votes not yet sent.
     */
    private final ArrayList<EventPostPendingObject> mPostPendingObjects = new ArrayList<EventPostPendingObject>();
    private final EventPostHandler mEventPostHandler = new EventPostHandler();
    private final GameFragment mParent;
    private Timer mPostTimer;
    private TimerTask mPostTimerTask;

    public GameVoteHandler(final GameFragment parent) {
        mParent = parent;
        // The post handler takes its allowed failure count from the fragment and reports completed
        // posts back through doServerUpdate.
        mEventPostHandler.setRequestFailsAllowed(mParent.getRequestFailsAllowed());
        mEventPostHandler.setListener(this);
    }

    /**
     * Drops every queued choice and its unsent votes. The timer keeps running and finds nothing to
     * send until choices are added again.
     */
    public synchronized void reset() {
        mPostPendingObjects.clear();
    }

    /**
     * Always resets, so any running timer is cancelled and replaced, and the first tick runs at
     * once.
     */
    public void startHandler() {
        startPostTimer(true);
    }

    public void stopHandler() {
        stopPostTimer();
    }
    
    /**
     * Registers each choice at most once by id. It uses the prediction URL when that is non-empty
     * and the vote URL otherwise, so a choice with an empty prediction_url is queued under its
     * vote_url. A null array is ignored.
     */
    public synchronized void addChoices(EventPollJson.EventChoiceSet[] choices){
  	//Dont want to add a choice to the post handler list if already exists
        if (choices != null) {
            for (EventPollJson.EventChoiceSet choice : choices) {
        	if (!isChoiceAlreadyAdded(choice)) {
                    if (choice.prediction_url != null && !choice.prediction_url.isEmpty())
                         mPostPendingObjects.add(new EventPostPendingObject(choice.prediction_url, choice.id));
                    else
                         mPostPendingObjects.add(new EventPostPendingObject(choice.vote_url, choice.id));
                }
            }
        }
    }

    /**
     * Adds increment to the votes of every choice with this id across all polls of the event, so
     * 10 votes with increment 1 becomes 11. A null event, data or poll list leaves everything
     * unchanged.
     */
    public void incrementChoiceValueAndUpdate(EventJson jsonObject, long choiceId, int increment) {
        if (jsonObject == null || jsonObject.data == null || jsonObject.data.polls == null) {
            return;
        }

        for (EventPollJson poll : jsonObject.data.polls) {
            for (EventPollJson.EventChoiceSet choice : poll.choice_set) {
                if (choice.id == choiceId) {
                    choice.votes += increment;
                }
            }
        }

    }

    private EventPostPendingObject getNextWaitingObject() {
        // Walks a copy of the list and returns the first entry, in insertion order, with at least
        // one pending vote, or null if there is none.
        ArrayList<EventPostPendingObject> pendingPosts = (ArrayList<EventPostPendingObject>) mPostPendingObjects.clone();

        for (EventPostPendingObject pendingObj : pendingPosts) {
            if (pendingObj.getPendingVotes() > 0) {
                return pendingObj;
            }
        }

        return null;
    }

    /**
     * Adds one pending vote to each queued entry whose id matches the choice, merging any extra
     * post data first. A choice never registered through addChoices or voteOnNumericPoll gets no
     * vote.
     */
    public synchronized void voteOnPoll(EventPollJson.EventChoiceSet choice, Map<String, String> extraPostData) {

        if (mPostPendingObjects == null || choice == null) {
            return;
        }

        for (EventPostPendingObject pendingObj : mPostPendingObjects) {
            if (pendingObj.getId() == choice.id) {
                if (extraPostData != null) {
                    pendingObj.addUpdateExtraPostData(extraPostData);
                }
                pendingObj.incrementPendingVotes();
            }
        }

    }

    public synchronized void voteOnNumericPoll(final String pollVoteUrl, final Integer choiceId) {

        // Skips the duplicate check that addChoices makes, so each call queues another entry for
        // this id. choiceId is unboxed and must not be null.
        mPostPendingObjects.add(new EventPostPendingObject(pollVoteUrl, choiceId.intValue()));

    }

    private boolean isChoiceAlreadyAdded(final EventPollJson.EventChoiceSet choice) {
        boolean rVal = false;
        for (EventPostPendingObject pendingObj : mPostPendingObjects) {
            if (pendingObj.getId() == choice.id) {
                rVal = true;
                break;
            }
        }

        return rVal;
    }

    private synchronized void stopPostTimer() {
        if (mPostTimer != null) {
            mPostTimer.cancel();
        }
        if (mPostTimerTask != null) {
            mPostTimerTask.cancel();
        }
    }

    private synchronized void startPostTimer(boolean timerReset) {
        startPostTimer(timerReset, GameConfig.getInstance().getGameConfigJson().serverVoteInterval);
    }
    
    /**
	 * 
	 * @return true if the OAuth consumer has both a token and a token secret
	 */
	private boolean isUserOAuthed() {
		final CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		return ((consumer != null) && (consumer.getToken() != null) && (consumer.getTokenSecret() != null));
	}


    /**
     * With timerReset, the old timer and task are cancelled and a new pair is built. Without it,
     * an existing timer is left as is. The interval is in seconds: 5 gives a period of 5000 ms,
     * with the first run after no delay.
     */
    private synchronized void startPostTimer(boolean timerReset, int interval) {
        if (timerReset) {
            stopPostTimer();
        }

        if (mPostTimer == null || timerReset) {
            mPostTimer = new Timer();
            mPostTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Nothing is taken from the list while the user is not authenticated, so
                    // queued votes wait for a later tick.
                    if (isUserOAuthed()) {
                        final OAuthServerRequestTask<VoteResponseJson> post =
                                new OAuthServerRequestTask<VoteResponseJson>(mEventPostHandler);

                        // Retry a failed post first, otherwise send the next object with pending votes
                        EventPostPendingObject sentPost = mEventPostHandler.firstFailedPost();
                        if (sentPost == null) {
                            synchronized (GameVoteHandler.this) {
                                EventPostPendingObject originalPost = getNextWaitingObject();
                                if (originalPost != null) {
                                    // The copy carries the counts to send. The original is reset
                                    // under the lock, so votes cast while the copy is in flight
                                    // collect on it for a later tick.
                                    sentPost = new EventPostPendingObject(originalPost);
                                    originalPost.reset();
                                }
                            }
                        }

                        //POST MESSAGE
                        if (sentPost != null && sentPost.getPendingVotes() > 0) {
                            final EventPostRequest eventRequest = new EventPostRequest(sentPost.getVoteURL(),
                                Http.CacheMode.FORCE_DONT_USE, sentPost,
                                OAuthController.getInstance().Consumer(),
                                new JsonParser<VoteResponseJson>(VoteResponseJson.class), mEventPostHandler);
                            post.execute(eventRequest);

                            try {
                                Log.debug(getClass(), "mPostTimerTask PRE-post.get();");
                                // Blocks the timer thread until the post finishes, so this timer
                                // has one post in flight and later ticks wait behind it.
                                post.get();
                                Log.debug(getClass(), "mPostTimerTask POST-post.get();");
                            } catch (InterruptedException e) {
                                Log.debug(getClass(), e.toString());
                            } catch (ExecutionException e) {
                                Log.debug(getClass(), e.toString());
                            }//catch
                        }
                    } else
                        Log.debug(getClass(), "Not attempting to send votes, user not oauthed!");

                }//run
            };//TimerTask VOTE
            mPostTimer.schedule(mPostTimerTask, 0, interval * 1000);
        }
    }

    @Override
    public void doServerUpdate(VoteResponseJson jsonObject) {
        // Null responses are dropped, and the rest go to the fragment.
        if (jsonObject != null) {
            mParent.updateFromPostCall(jsonObject);
        }
    }


}
