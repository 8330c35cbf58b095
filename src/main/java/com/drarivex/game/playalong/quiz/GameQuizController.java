/*
 * Runs the quiz play-along screen. safeServerUpdate receives each server event, detects when the
 * state or the first poll changes, and picks one of three sub-views (start, play, end) to show in
 * a FrameLayout holder. The event's state is matched case-insensitively against the quiz_config
 * entries of a config snapshot, which tells whether the event is a reveal and which PollType
 * applies. attachView has to run before any stage switch, since it creates the sub-views and
 * registers them in mGameSubViews, the list that destroyAllViewsBut walks when pages are swapped.
 * The start page is left through userClickedTapToStart, and handlePlayalongCompleted moves to the
 * end page.
 */
package com.drarivex.game.playalong.quiz;

import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.types.GameConfigJson;
import com.drarivex.game.shared.engine.types.QuizConfigJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.GameUtils;

import java.util.ArrayList;
import java.util.Map;

public class GameQuizController extends GameController {


    /**
     * Holds every sub-view created by attachView; destroyAllViewsBut and onDestroyView work
     * through this list.
     */
    private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<>( );
    /**
     * The page currently in the holder, or null after it was destroyed; displayPage compares
     * against it to decide between refreshing a page and starting it.
     */
    private GameSubViewBase mCurrentSubView = null;

    private boolean mUserClickedStart = false; //when false on transition it shows the start page



    /**
     * Each stage maps to exactly one sub-view in displayPage.
     */
    public enum ViewStage {
        START,
        PLAY,
        END
    }


    /**
     * Parsed by getPollType from the poll_type string of the matching config entry.
     */
    public enum PollType {
        POLL,
        TRIVIA,
        SONGS,
        TRIVIA_QUIZ
    }




    //game config snapshot taken at construction
    private GameConfigJson mLocalGameConfigJson;

    /**
     * Returns the first config entry whose state name or reveal name equals the last event's
     * state, ignoring case. Returns null when there is no event or no match.
     */
    public QuizConfigJson currentStateQuizConfig( ) {
        if( mLastEvent != null ) {

            final String state = mLastEvent.state;

            for( final QuizConfigJson quiz : mLocalGameConfigJson.quiz_config ) {
                if( quiz.poll_state_name.equalsIgnoreCase( state ) || quiz.poll_reveal_name.equalsIgnoreCase( state ) ) {
                    return quiz;
                }
            }
        }

        return null;
    }

    /**
     * True only when the state equals some entry's reveal name; a state that matches only a
     * poll_state_name is not a reveal.
     */
    public boolean isRevealMode( ) {
        if( mLastEvent != null ) {

            final String state = mLastEvent.state;

            for( final QuizConfigJson quiz : mLocalGameConfigJson.quiz_config ) {
                if( quiz.poll_reveal_name.equalsIgnoreCase( state ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Entries are scanned in order, and a matching entry with an unrecognised poll_type is skipped
     * while the scan continues. If nothing usable matches, or there is no event yet, the result is
     * POLL.
     */
    public PollType getPollType( ) {

        if( mLastEvent == null ) {
            return PollType.POLL;
        } else {

            final String state = mLastEvent.state;

            for( final QuizConfigJson quiz : mLocalGameConfigJson.quiz_config ) {

                if( quiz.poll_state_name.equalsIgnoreCase( state ) || quiz.poll_reveal_name.equalsIgnoreCase( state ) ) {

                    //the poll type comes from the json config entry matching the current state
                    if( quiz.poll_type.equalsIgnoreCase( "trivia" ) ) {
                        return PollType.TRIVIA;
                    } else if( quiz.poll_type.equalsIgnoreCase( "trivia_quiz" ) ) {
                        return PollType.TRIVIA_QUIZ;
                    } else if( quiz.poll_type.equalsIgnoreCase( "poll" ) ) {
                        return PollType.POLL;
                    } else if( quiz.poll_type.equalsIgnoreCase( "songs" ) ) {
                        return PollType.SONGS;
                    }
                }
            }
        }

        return PollType.POLL;
    }

    /**
     * Kept here so statusPanelType can report it; changed through updateFriendsPanelStyle.
     */
    private StatusPanelType mStatusStyle = StatusPanelType.FRIENDS;
    @Override
    public StatusPanelType statusPanelType( ) {
        return mStatusStyle;
    }

    /**
     * The style is stored before the listener is notified, so the controller passed to the
     * listener already reports the new value.
     */
    void updateFriendsPanelStyle( final StatusPanelType newStyle ) {
        mStatusStyle = newStyle;
        mGameListener.updateFriendsPanelStyle( this  );
    }





    /**
     * Takes the config snapshot at once; later config changes are seen only after
     * refreshLocalGameConfig.
     */
    public GameQuizController( final CommonGameListener parent ) {
        super( parent );
        refreshLocalGameConfig( );
    }

    void refreshLocalGameConfig() {
        mLocalGameConfigJson = GameConfig.getInstance().getGameConfigJson();
    }

    @Override
    public void safeServerUpdate( final EventJson result ) {

        super.safeServerUpdate( result );

        boolean is_new = false;

        // An event counts as new when there was none before, when its state differs, or when its
        // poll ID at index 0 differs. For example, the same state with a new first poll ID still
        // resets the avatar border and picks the stage again.
        if( ( mLastEvent == null ) || !mLastEvent.state.equals( result.state ) || ( mLastEvent != null && result.getPollID( 0 ) != mLastEvent.getPollID( 0 ) ) ) {

            //state or poll changed, reset the avatar border
            mGameListener.resetUsersAvatarBorder( );

            // Stored before the isRevealMode check below, because that check reads mLastEvent.
            mLastEvent = result;
            is_new = true;
            // Cleared on each new event, so a new TRIVIA_QUIZ or SONGS event opens on the start
            // page.
            mUserClickedStart = false;

            //NOTE: in reveal mode the choiceset is at data.results[0].choice_set!
            if( !isRevealMode( ) ) {

                // A polls array takes precedence; the single poll, read through getPoll(0), is
                // used only when the array is missing.
                if( result.data.polls != null ) {
                    for( final EventPollJson poll : result.data.polls ) {
                        addChoiceSetToPool( poll.choice_set );
                    }
                } else if( result.data.poll != null ) {
                    final EventPollJson poll = result.getPoll( 0 );
                    addChoiceSetToPool( poll.choice_set );
                }
            }
        }

        updateEventWithPendingValues( result );

        // The stage changes only for a new event; repeated updates for the same state keep the
        // current page.
        if( is_new ) {
            if( getPollType( ) == PollType.POLL ) {
                // POLL and TRIVIA skip the start page by marking it as already passed.
                mUserClickedStart = true; //force play mode
                switchViewStage( ViewStage.PLAY );
            } else if( getPollType( ) == PollType.TRIVIA ) {
                mUserClickedStart = true; //force play mode
                switchViewStage( ViewStage.PLAY );
            } else if( getPollType( ) == PollType.TRIVIA_QUIZ || getPollType( ) == PollType.SONGS ) {

                if( !mUserClickedStart ) { //start as normal start mode, IF the user hasn't already
                    switchViewStage( ViewStage.START );
                } else {
                    switchViewStage( ViewStage.PLAY );
                }
            }
        }





        // Passes every event, new or not, to the play page while it is shown; the start and end
        // pages get events only through displayPage and updateViewEventData.
        if( mCurrentSubView == mPollTriviaView ) {
            mCurrentSubView.safeServerUpdate( result );
        }

        // Stored on every call, so the latest event is the one that displayPage and
        // updateViewEventData hand to sub-views.
        mLastEvent = result;
    }

    @Override
    protected int getLayoutResID( ) {
        return R.layout.game_quiz;
    }

    private FrameLayout mHolderView;
    private GameQuizPoll mPollTriviaView;
    private GameQuizStart mGameQuizStart;
    private GameQuizEnd mGameQuizEnd;
    @Override
    public void attachView( final View view ) {
        // The sub-views are created here, but each one is added to the holder only when
        // displayPage starts it.
        mHolderView = (FrameLayout)mView.findViewById( R.id.view_container );
        mPollTriviaView = new GameQuizPoll( );
        mPollTriviaView.setParent( this );

        mGameQuizStart = new GameQuizStart( );
        mGameQuizStart.setParent(this);

        mGameQuizEnd = new GameQuizEnd( );
        mGameQuizEnd.setParent(this);

        mGameSubViews.add( mPollTriviaView );
        mGameSubViews.add( mGameQuizStart );
        mGameSubViews.add( mGameQuizEnd );


        setActivityTitle( "" );
        mGameListener.resetUsersAvatarBorder( );
    }

    @Override
    public void onDestroyView( ) {

        // Passing null keeps no page, so every sub-view is torn down before the list and the
        // holder are cleared.
        destroyAllViewsBut( null );

        mGameSubViews.clear();
        mHolderView.removeAllViews();
        mHolderView = null;

        mPollTriviaView = null;
        mGameQuizStart = null;
        mGameQuizEnd = null;

        super.onDestroyView( );
    }

    @Override
    public void onDestroy( ) {
        super.onDestroy( );
    }

    @Override
    public void voteOnPoll( EventPollJson.EventChoiceSet choiceid, final Map<String, String> postData ) {
        super.voteOnPoll( choiceid, postData );
        // After the base class handles the vote, the shown page is refreshed with the stored
        // event.
        updateViewEventData( mLastEvent );
    }

    @Override
    public void userPressedHelp( ) {
    }

    @Override
    public void userPressedRestartGame( ) {
    }

    /**
     * Gives the user's avatar border the same colour as the named choice.
     */
    public void setUsersAvatarBorder( final String choice ) {
        mGameListener.setUsersAvatarBorder( getFriendCircleColorForChoice( choice ) );
    }


    /**
     * If the stage's page is already current, it only receives the latest event. Otherwise it is
     * started with the activity's inflater, added to the holder, given the latest event and
     * animated in.
     */
    private void displayPage( final ViewStage page ) {

        GameSubViewBase view = null;

        if( page == ViewStage.PLAY ) {
            view = mPollTriviaView;
        } else if( page == ViewStage.START ) {
            view = mGameQuizStart;
        } else if( page == ViewStage.END ) {
            view = mGameQuizEnd;
        }

        if( view != null ) {

            if( mCurrentSubView == view ) {
                //simply refreshes
                mCurrentSubView.safeServerUpdate( mLastEvent );
            } else {
                mCurrentSubView = view;

                // Without an activity the page is not started, and its view is added only if
                // getView returns non-null.
                if( mGameListener != null && mGameListener.getActionBarActivity( ) != null ) {
                    mCurrentSubView.start( mGameListener.getActionBarActivity( ).getLayoutInflater( ) );
                }

                if( mCurrentSubView.getView( ) != null ) {
                    mHolderView.addView( mCurrentSubView.getView( ) );
                }

                mCurrentSubView.safeServerUpdate( mLastEvent );
                mCurrentSubView.doAnimateViewIn( );
            }
        }
    }

    private void updateViewEventData( final EventJson data ) {
        // Does nothing while no page is current.
        if( mCurrentSubView != null ) {
            mCurrentSubView.safeServerUpdate( mLastEvent );
        }
    }


    @Override
    public int getCurrentShowingPollIndex( ) {
        // Returns 0 when no page is shown.
        return ( mCurrentSubView != null ) ? mCurrentSubView.getCurrentShowingPollIndex( ) : 0;
    }

    /**
     * Tears down the page's view and detaches it from the holder. If it was the shown page,
     * mCurrentSubView is cleared, so a later displayPage starts it again.
     */
    private void destroyPage( final GameSubViewBase view ) {

        if( view != null ) {
            view.onDestroyView( );

            if( view.getView( ) != null ) {
                mHolderView.removeView( view.getView( ) );
            }
            if( mCurrentSubView == view ) {
                mCurrentSubView = null;
            }
        }
    }

    /**
     * The kept page is left alone, so if it is already current, displayPage only refreshes it.
     */
    private void destroyAllViewsBut( final GameSubViewBase view ) {

        for( final GameSubViewBase subview : mGameSubViews ) {
            if( subview != view ) {
                destroyPage( subview );
            }
        }
    }

    /**
     * Each stage destroys the other pages, sets the status panel (hidden for start and end,
     * friends for play) and then shows its own page.
     */
    private void switchViewStage( final ViewStage stage ) {
        mCurrentView = stage;

        switch( mCurrentView ) {
            case START:
                destroyAllViewsBut( mGameQuizStart );
                updateFriendsPanelStyle( StatusPanelType.NONE );

                displayPage( stage );
                break;

            case END:
                destroyAllViewsBut( mGameQuizEnd );
                updateFriendsPanelStyle( StatusPanelType.NONE );

                displayPage( stage );
                break;

            case PLAY:
                destroyAllViewsBut( mPollTriviaView );
                updateFriendsPanelStyle( StatusPanelType.FRIENDS );

                displayPage( stage );

                // The sound plays each time a TRIVIA_QUIZ enters PLAY, including after the tap on
                // the start page.
                if( getPollType( ) == PollType.TRIVIA_QUIZ ) {
                    DJ.getDJ( ).playSoundFX( DJ.SFX.TRIVIA_QUIZ_STARTING );
                }

                break;
        }
    }


    @Override
    public int getFriendCircleColorForChoice( final String name ) {

        // Looks up the order of the named choice in the current choice set; orders 1 to 8 map to
        // colours a to h, so order 3 gives social_item_border_quiz_choice_c. With no choice set,
        // no match (order stays 0) or an order above 8, the base class colour is used.
        final EventPollJson.EventChoiceSet[] choices = getEventChoiceSet( );

        int order = 0;
        if( choices != null ) {
            for( final EventPollJson.EventChoiceSet choice : choices ) {
                if( choice.choice.equals( name ) ) {
                    order = choice.order;
                    break;
                }
            }
        }

        int colorRes;
        switch( order ) {
            case 1:
                colorRes = R.color.social_item_border_quiz_choice_a;
                break;
            case 2:
                colorRes = R.color.social_item_border_quiz_choice_b;
                break;
            case 3:
                colorRes = R.color.social_item_border_quiz_choice_c;
                break;
            case 4:
                colorRes = R.color.social_item_border_quiz_choice_d;
                break;
            case 5:
                colorRes = R.color.social_item_border_quiz_choice_e;
                break;
            case 6:
                colorRes = R.color.social_item_border_quiz_choice_f;
                break;
            case 7:
                colorRes = R.color.social_item_border_quiz_choice_g;
                break;
            case 8:
                colorRes = R.color.social_item_border_quiz_choice_h;
                break;

            default:
                colorRes = super.getFriendCircleColorForChoice( name );
                break;
        }

        return colorRes;
    }

    @Override
    public void onPause( ) {
    }

    @Override
    public void onResume( ) {
    }


    private EventPollJson.EventChoiceSet[] getEventChoiceSet( ) {
        // In reveal mode with results, the first result's choice set is used; otherwise the
        // choices of poll 0 are used. Returns null when there is no event or no event data.
        return ( ( mLastEvent != null && mLastEvent.data != null ) ? ( ( isRevealMode( ) && ( mLastEvent.data.results != null ) ) ? mLastEvent.data.results[ 0 ].choice_set : mLastEvent.getChoices( 0 ) ) : null );
    }

    private ViewStage mCurrentView = ViewStage.START;


    public void userClickedTapToStart( ) {
        //prevent them from ever being auto forced back to the start page
        mUserClickedStart = true;
        switchViewStage( ViewStage.PLAY );
    }

    public void handlePlayalongCompleted( ) {

        // getPollType returns TRIVIA_QUIZ only when mLastEvent is set, so eventid is read only
        // when there is an event; for eventid 42 the key is game_quiz_42_poll_seen.
        if( getPollType( ) == PollType.TRIVIA_QUIZ ) {
            GameUtils.saveLongPref( "game_quiz_" + mLastEvent.eventid + "_poll_seen", -1L ); // -1 for COMPLETED
        }

        switchViewStage( ViewStage.END );
    }
}
