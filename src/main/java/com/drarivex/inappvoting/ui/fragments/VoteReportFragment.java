/*
 * Builds and submits the problem-report form. onCreateView inflates the form and fills its titles
 * and field hints from configuration strings. It collects the optional issue spinner plus the
 * name, email, phone and question inputs into mEditField, whose order must match the configured
 * field names and hints index by index. On submit, each field is read, trimmed of trailing
 * whitespace and checked by its configured name. The first failure shows an alert and keeps the
 * form open; otherwise the values go into a JSON report handed to VotingController, and the host
 * activity finishes.
 */
package com.drarivex.inappvoting.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteReportFragment extends Fragment {
    /**
     * Holds the form inputs in order. Position i pairs with entry i of the configured field names
     * and hints, so an added spinner shifts every later field by one.
     */
    private final ArrayList<View> mEditField = new ArrayList<>();
    private RelativeLayout mButtonSubmit = null;
    private Spinner mSpinnerIssue = null;
    private FrameLayout mLayoutQuestionCatchAll = null;
    private TextView mTextEmailNote = null;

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
    public void onDestroy() {
        // onCreateView only appends to this list, so it is emptied here when the fragment is
        // destroyed.
        mEditField.clear();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        if (Utils.isTablet()) {
            AppUtils.hideNextShowBanner(view);
        } else {
            AppUtils.updateNextShowBanner(view);
        }
        StringsConfig.setTextViewText(view, R.id.text_heading, StringsConfig.getInstance().getJson().votingReportProblemTitle);
        StringsConfig.setTextViewText(view, R.id.text_subheading, StringsConfig.getInstance().getJson().votingReportProblemText);
        StringsConfig.setTextViewText(view, R.id.button_submit_text, StringsConfig.getInstance().getJson().votingReportSendButton);

        // setup email note at bottom of form.
        String email_note = StringsConfig.getInstance().getJson().votingReportNote;
        mTextEmailNote = (TextView) view.findViewById(R.id.text_note);
        // The note is HTML, and LinkMovementMethod makes any links in it tappable.
        mTextEmailNote.setMovementMethod(LinkMovementMethod.getInstance());
        mTextEmailNote.setText(Html.fromHtml(email_note));

        mLayoutQuestionCatchAll = (FrameLayout) view.findViewById(R.id.layout_question);
        // A tap anywhere in the question container moves focus to the question box and asks for
        // the soft keyboard, but only while that box is visible.
        mLayoutQuestionCatchAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View child = mLayoutQuestionCatchAll.findViewById(R.id.edittxt_question);
                if (child != null && child instanceof EditText) {
                    if (child.getVisibility() == View.VISIBLE) {
                        child.requestFocus();
                        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(child, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
        mSpinnerIssue = (Spinner) view.findViewById(R.id.spinner_select_issue);
        // The spinner joins the field list only when it is present and visible. It is reset to its
        // first entry, which the category check treats as no choice.
        if (mSpinnerIssue != null && mSpinnerIssue.getVisibility() == View.VISIBLE) {
            mSpinnerIssue.setSelection(0);
            mEditField.add(mSpinnerIssue);
        }
        mEditField.add((EditText) view.findViewById(R.id.edittxt_name));
        mEditField.add((EditText) view.findViewById(R.id.edittxt_email));
        mEditField.add((EditText) view.findViewById(R.id.edittxt_phone));
        mEditField.add((EditText) view.findViewById(R.id.edittxt_question));

        // set hint/placeholder text for each field.
        int index = 0;
        String[] formfieldHints = SharedConfig.getInstance().getSharedConfigJson().inappVotingReportFieldHints;
        // Hints apply only when the configured array covers every field. With the spinner visible
        // there are five fields, so at least five hints are needed. Hint 0 is skipped because the
        // spinner is not an EditText, but the index still advances.
        if ((formfieldHints != null) && (formfieldHints.length >= mEditField.size())) {
            for (View editview : mEditField) {
                if (editview instanceof EditText) {
                    String s = StringsConfig.getFinalString(formfieldHints[index]);
                    ((EditText) editview).setHint(s);
                }
                index++;
            }
        }

        mButtonSubmit = (RelativeLayout) view.findViewById(R.id.button_submit);
        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] entered_fields = new String[mEditField.size()];
                // Configured names such as email, postcode, phone, category or question choose
                // each field's check and are matched ignoring case.
                String[] formfields = SharedConfig.getInstance().getSharedConfigJson().inappVotingReportFields;

                SharedConfigJson sharedConfig = SharedConfig.getInstance().getSharedConfigJson();

                // validate each entered field before sending the report.
                if ((formfields != null) && (formfields.length >= mEditField.size())) {
                    // These defaults stay in the report text when the form has no category field
                    // or no question field.
                    String question = "unknown question";
                    String issue = "unknown issue";
                    JSONObject report = new JSONObject();
                    boolean checks_passed = true;
                    int index = 0;
                    for (View editview : mEditField) {
                        // Reset for each field. Any failure returns at once, so only the first
                        // invalid field gets an alert.
                        checks_passed = true;
                        if (editview instanceof EditText) {
                            entered_fields[index] = ((EditText) editview).getText().toString();
                        } else if (editview instanceof Spinner) {
                            entered_fields[index] = String.valueOf(((Spinner) editview).getSelectedItem());
                        }
                        // Only trailing whitespace is removed, so "  Bob  " becomes "  Bob". A
                        // field of spaces alone becomes empty and fails the next check.
                        if (entered_fields[index].length() > 0) {
                            // remove trailing whitespace from the entered value.
                            entered_fields[index] = entered_fields[index].replaceFirst("\\s+$", "");
                        }

                        // Every empty field fails. An empty email gets the email-specific alert;
                        // any other empty field gets the generic one.
                        if (entered_fields[index].isEmpty()) {
                            // Not all fields entered.
                            if (formfields[index].equalsIgnoreCase("email")) {
                                showErrorAlert(StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.email.title), StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.email.message));
                            } else {
                                showErrorAlert(StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.all.title), StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.all.message));
                            }
                            checks_passed = false;
                        } else if (formfields[index].equalsIgnoreCase("postcode")) {
                            // String.matches needs the whole value to match the configured
                            // pattern, not just part of it.
                            String pattern = SharedConfig.getInstance().getSharedConfigJson().inappVotingPostcodeRegexp;
                            boolean matches = entered_fields[index].matches(pattern);
                            if (!matches) {
                                checks_passed = false;
                                showErrorAlert(StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.postcode.title), StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.postcode.message));
                            }
                        } else if (formfields[index].equalsIgnoreCase("email")) {
                            String pattern = SharedConfig.getInstance().getSharedConfigJson().inappVotingEmailRegexp;
                            boolean matches = entered_fields[index].matches(pattern);
                            if (!matches) {
                                checks_passed = false;
                                showErrorAlert(StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.email.title), StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.email.message));
                            }
                        } else if (formfields[index].equalsIgnoreCase("phone")) {
                            // Phone numbers use the platform's global-number check rather than a
                            // configured pattern.
                            boolean matches = PhoneNumberUtils.isGlobalPhoneNumber(entered_fields[index]);
                            if (!matches) {
                                checks_passed = false;
                                showErrorAlert(StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.phone.title), StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.phone.message));
                            }
                        } else if (formfields[index].equalsIgnoreCase("category")) {
                            // the first dropdown entry is a placeholder, so a different selection is required.
                            int issue_index = mSpinnerIssue.getSelectedItemPosition();
                            if (issue_index == 0) {
                                checks_passed = false;
                                showErrorAlert(StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.category.title), StringsConfig.getFinalString(sharedConfig.inappVotingFormErrors.category.message));
                            } else {
                                // The selected entry's text becomes the first line of the report's
                                // question entry.
                                issue = mSpinnerIssue.getSelectedItem().toString();
                            }
                        }

                        if (!checks_passed){
                            // abort submission and keep the form open.
                            return;
                        } else {
                            // The question value is kept aside for the combined entry below. Every
                            // other field goes into the report under its configured name.
                            if (formfields[index].equalsIgnoreCase("question")) {
                                question = entered_fields[index];
                            } else {
                                try {
                                    report.put(formfields[index], entered_fields[index]);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        index++;
                    }

                    // now proceed with report.
                    try {
                        // The issue and question are joined on two lines: "Login" and "App
                        // crashes" give "Login\nApp crashes". Without a category field the entry
                        // starts with "unknown issue".
                        report.put("question", String.format("%s\n%s", issue, question));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The trimmed question text is also passed separately, alongside the combined
                    // report.
                    VotingController.getInstance().sendReport(report, question);
                }
                // Reached after a send, and also when the field names are missing or fewer than
                // the fields, in which case nothing is checked or sent.
                closeActivity();
            }
        });

        return view;
    }

    /**
     * The alert's single OK button only dismisses it, leaving the filled form open underneath.
     */
    private void showErrorAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringsConfig.getInstance().getJson().stringOK, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void closeActivity() {
        // Finishing the host activity closes the whole report screen, whether full screen or
        // tablet popup.
        getActivity().finish();
    }

    @SuppressWarnings("SameReturnValue")
    int getLayoutId() {
        return R.layout.frag_vote_report;
    }
}
