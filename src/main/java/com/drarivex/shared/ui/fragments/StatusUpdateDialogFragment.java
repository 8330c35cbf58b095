/*
 * Shows a dialog for composing and posting a Twitter status, optionally as a reply, using the
 * account held by the TweetStore singleton. The initial text and reply id travel through fragment
 * arguments, are read in onCreate, and are applied once onViewCreated has collected the views into
 * a ViewReferences holder. A text watcher keeps a remaining-character counter against a 140 limit.
 * The send button checks the length before starting a TwitterStatusUpdateTask behind a
 * non-cancelable progress dialog. On success the dialog closes and the returned status is added to
 * the TweetStore; on failure an error dialog appears. If the account has no stored screen name, a
 * background task fetches it and removes the dialog when that fails.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterStatusUpdateTask;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * StatusUpdateDialogFragment - A dialogue for updating Twitter status
 */
public class StatusUpdateDialogFragment extends DialogFragment {

    /**
     * Every error dialog this fragment shows uses this tag, so displayErrorDialog can find and
     * remove an earlier one before adding the next.
     */
    private static final String NO_CONNECTION_DIALOG_TAG = "dialog";
    private static final String TWEETING_DIALOG_TAG = "tweet_progress";

    private String mInitialMessage;
    /**
     * A negative value, such as the -1 default read in onCreate, means the update is not a reply.
     */
    private long mInReplyToStatusId;

    /**
     * Twitter API
     */
    private Twitter mTwitter;

    /**
     * View references
     */
    private static class ViewReferences {
        Button cancel;
        TextView characterCount;
        Button sendTweet;
        TextView userName;
        EditText tweet;
    }

    /**
     * Null before onViewCreated and again after onDestroyView; FetchUserNameTask checks it for
     * null before writing the user name.
     */
    private ViewReferences mViewRefs;
    /**
     * True from just before the update task starts until either of its callbacks runs; the send
     * button ignores clicks while it is set, so one dialog cannot start two sends at once.
     */
    private boolean mTweeting;

    /**
     * New Dialog
     *
     * @param initialMessage The initial message
     * @param inReplyToStatusId Status ID for which this message is a reply (optional)
     * @return The dialogue fragment
     */
    public static StatusUpdateDialogFragment newInstance(String initialMessage, long inReplyToStatusId) {
        // Create Instance
        StatusUpdateDialogFragment frag = new StatusUpdateDialogFragment();

        // Arguments
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate; values kept in the arguments
        // bundle are restored when the fragment is recreated.
        args.putString("initialMessage", initialMessage);
        args.putLong("inReplyToStatusId", inReplyToStatusId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        mInitialMessage = getArguments().getString("initialMessage");
        mInReplyToStatusId = getArguments().getLong("inReplyToStatusId", -1);

        // Fetch Twitter API
        mTwitter = TweetStore.getInstance().getAccount().getTwitter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate Layout
        return inflater.inflate(R.layout.frag_dialog_twitter_update_status, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window is adjusted before the dialog is returned; requestWindowFeature has to be
        // called before content is added to the dialog, which happens later in the DialogFragment
        // lifecycle.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Prevent Screen Title
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Create ViewReferences
        mViewRefs = new ViewReferences();

        // Get Views
        mViewRefs.cancel = (Button) view.findViewById(R.id.cancel);
        mViewRefs.characterCount = (TextView) view.findViewById(R.id.characters);
        mViewRefs.sendTweet = (Button) view.findViewById(R.id.send_tweet);
        mViewRefs.userName = (TextView) view.findViewById(R.id.username);
        mViewRefs.tweet = (EditText) view.findViewById(R.id.tweet);

        // Strings
        StringsConfig.setTextViewText(mViewRefs.cancel, StringsConfig.getInstance().getJson().stringCancel);
        StringsConfig.setTextViewText(mViewRefs.sendTweet, StringsConfig.getInstance().getJson().twitterSend);
        // This overload looks the header view up by id inside the inflated root, since no
        // ViewReferences field holds it.
        StringsConfig.setTextViewText(view, R.id.text_tweet_header, StringsConfig.getInstance().getJson().twitterTweetHeader);

        // User Name (Fetch on Background Thread)
        if(TweetStore.getInstance().getAccount().getScreenName().equals(""))
            fetchUserName();
        else {
            mViewRefs.userName.setText("@" + TweetStore.getInstance().getAccount().getScreenName());
        }

        // Character Count
        mViewRefs.tweet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Blank
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, including the setText of the initial message below, so the
                // counter stays in step with the text.
                updateCharacterCount(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Blank
            }
        });
        // The cursor moves to the end only for replies; a non-reply, such as the hashtag that
        // TwitterFragment.comment passes with -1, keeps whatever selection setText leaves.
        if(mInitialMessage != null) {
            mViewRefs.tweet.setText(mInitialMessage);
            if(mInReplyToStatusId >= 0) {
                mViewRefs.tweet.setSelection(mInitialMessage.length());
            }
        }

        // Listeners
        mViewRefs.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // A missing connection is reported on every press, even while a send is running; only when
        // online does mTweeting block a second send.
        mViewRefs.sendTweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check Internet Connection
                if (!Utils.hasInternet()) {
                    // No Internet
                    displayErrorDialog(StringsConfig.getInstance().getJson().noNetworkConnectionTitle, StringsConfig.getInstance().getJson().noNetworkConnectionMessage);
                } else if(!mTweeting) {
                    tweet();
                }
            }
        });

        // Called directly because the watcher fires only on changes; without an initial message
        // the counter would otherwise keep its inflated text instead of showing 140.
        updateCharacterCount(mViewRefs.tweet.getText());

        // Display Keyboard
        InputMethodManager imm = (InputMethodManager) AppContextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the soft keyboard without forcing it, so the user can start
        // typing straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // Fix Fragment width
        mViewRefs.tweet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                float margin = getResources().getDimension(R.dimen.padding_medium);
                // Width is the screen width minus padding_medium on each side; for example, a 1080
                // px screen with a 32 px margin gives 1080 - 64 = 1016 px.
                params.width = (int) (getResources().getDisplayMetrics().widthPixels - (margin * 2));
                window.setAttributes(params);
                // The listener removes itself so the width is set only once, after the first
                // layout pass when the dialog window exists.
                mViewRefs.tweet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void cancel() {
        dismiss();
    }

    private void tweet() {
        // Character Count
        Editable tweetEditable = mViewRefs.tweet.getText();
        // Same rule as updateCharacterCount: 150 typed characters give -10 and are rejected here,
        // while exactly 140 give 0 and are allowed.
        int characterCount = 140 - tweetEditable.length();
        if(characterCount < 0) {
            // Too many characters
            if(getActivity() != null) {
                Toast.makeText(getActivity(), StringsConfig.getInstance().getJson().twitterMessageTooLong, Toast.LENGTH_SHORT).show();
            }
        } else if(tweetEditable.length() == 0) {
            // Blank Tweet
            if(getActivity() != null) {
                Toast.makeText(getActivity(), StringsConfig.getInstance().getJson().twitterNoMessage, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Without a fragment manager the progress dialog cannot be shown, so nothing is sent
            // and mTweeting stays false.
            if(getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                return;
            }
            // Send Tweet
            StatusUpdate update = new StatusUpdate(tweetEditable.toString());
            if(mInReplyToStatusId >= 0) {
                update.setInReplyToStatusId(mInReplyToStatusId);
            }
            final ProgressDialogFragment pd =
                    ProgressDialogFragment.show(getActivity().getSupportFragmentManager(), null,
                    StringsConfig.getInstance().getJson().twitterStatusUpdateTweeting, TWEETING_DIALOG_TAG);
            // Not cancelable, so the user cannot dismiss it mid-send; the two callbacks below are
            // the only places it is dismissed.
            pd.setCancelable(false);

            // Update Twitter Status Task
            TwitterStatusUpdateTask updateTask = new TwitterStatusUpdateTask(mTwitter, update, new TwitterStatusUpdateTask.OnReceivedStatus() {
                @Override
                public void onReceivedStatus(twitter4j.Status status) {
                    // Things to do:
                    // 1. Dismiss Progress Dialogue
                    // 2. Close this dialogue
                    // 3. Add Tweet to Store
                    mTweeting = false;
                    pd.dismiss();
                    cancel();
                    TweetStore.getInstance().addUserTweet(status);
                }

                @Override
                public void onFailed(String message) {
                    mTweeting = false;
                    // The compose dialog stays open with its text intact, and the task's message
                    // is shown as the error body.
                    pd.dismiss();
                    // Display Error!
                    displayErrorDialog(StringsConfig.getInstance().getJson().twitterErrorTitle, message);
                }
            });
            // The flag is set before execute, so a click handled while the task is starting is
            // already ignored.
            mTweeting = true;
            updateTask.execute();
        }
    }

    private void fetchUserName() {
        // Fetch User Name and Send Initial Request
        new FetchUserNameTask().execute();
    }

    /**
     * Destroy View
     */
    @Override
    public void onDestroyView() {
        // Clear View References and call super
        mViewRefs = null;
        // Views are released before the base class tears down; a FetchUserNameTask result that
        // arrives later finds mViewRefs null and skips the update.
        super.onDestroyView();
    }

    private void updateCharacterCount(CharSequence charSequence) {
        // Characters left out of 140, turned yellow once negative; for example, 145 characters
        // shows -5 in yellow, and deleting down to 140 shows 0 in white.
        int characterCount = 140 - charSequence.length();
        mViewRefs.characterCount.setText(String.valueOf(characterCount));
        if(characterCount < 0) {
            // Change Text Colour
            mViewRefs.characterCount.setTextColor(Color.YELLOW);
        } else {
            mViewRefs.characterCount.setTextColor(Color.WHITE);
        }
    }

    /**
     * Displays the error dialog, with the given title and message text.
     *
     * @param title   The title of the error dialog.
     * @param message The Message of the error dialog.
     */
    void displayErrorDialog(int title, int message) {
        // Resource ids are resolved to strings through AppContextProvider and then passed on to
        // the String overload.
        String titleString = AppContextProvider.getContext().getString(title);
        String messageString = AppContextProvider.getContext().getString(message);
        displayErrorDialog(titleString, messageString);
    }

    /**
     * Displays the error dialog, with the given title and message text.
     *
     * @param title   The title of the error dialog.
     * @param message The Message of the error dialog.
     */
    void displayErrorDialog(String title, String message) {
        // Check activity and retrieve manager
        if (getActivity() == null || getActivity().getSupportFragmentManager() == null)
            return;

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Any error dialog already shown under the shared tag is removed in the same transaction
        // that adds the new one, so at most one of them is on screen.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(NO_CONNECTION_DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // With a back stack entry, pressing back pops the new error dialog and reverses the
        // removal of the earlier one.
        ft.addToBackStack(null);
        // Create and show the dialog.
        ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(title, message);
        // show(ft, tag) adds the dialog to the given transaction and commits it.
        newFragment.show(ft, NO_CONNECTION_DIALOG_TAG);
    }

    private class FetchUserNameTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // A TwitterException or IllegalStateException becomes null, which onPostExecute
                // treats as no connection.
                return "@" + mTwitter.getScreenName();
            } catch (TwitterException | IllegalStateException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String str) {
            // Check Fragment is visible
            if(!isVisible())
                return;

            // A null result shows a toast and removes this dialog through a new transaction;
            // results that arrive while the dialog is not visible were already dropped above.
            if(str == null) {
                // No Connection
                if(getActivity() != null) {
                    // Toast Message
                    Toast.makeText(getActivity(), StringsConfig.getInstance().getJson().toastNoConnection, Toast.LENGTH_LONG).show();

                    // Dismiss
                    getActivity().getSupportFragmentManager().beginTransaction().remove(StatusUpdateDialogFragment.this).commit();
                }
            } else if(mViewRefs != null) {
                // Update View
                mViewRefs.userName.setText(str);
            }
        }
    }
}
