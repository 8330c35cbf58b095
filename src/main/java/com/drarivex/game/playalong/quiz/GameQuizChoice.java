/*
 * Builds and drives one answer tile of a quiz question. createChoice inflates the layout, caches
 * its child views, and wires a click listener and a one-shot layout listener; both report this
 * tile's index to a GameQuizChoiceListener. createChoice must run before any setter that touches a
 * view, because those fields stay null until then. setColor picks the letter icon and one tint
 * shared by the fill, the percentage bar and the icon text. setChoiceSelected then decides which
 * of the border, fill, ticks, dimming and percentage bar are shown, depending on whether the style
 * is TRIVIA or POLL, and a revealed POLL result animates the bar from the last width it reached.
 */
package com.drarivex.game.playalong.quiz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.game.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.ui.views.AutoResizeTextView;

public class GameQuizChoice extends Fragment {

    // fill layout backgrounds
    private View mSelectedChoiceBorder = null;
    /**
     * Tinted with the choice colour by setColor, and shown only while a TRIVIA choice is selected.
     */
    private ImageView mChoiceFill = null;
    /**
     * Bar whose horizontal scale shows a POLL result; it grows from its left edge, see setFillPct.
     */
    private View mChoicePercentageFill = null;
    /**
     * Scale the bar last finished animating to, used as the start of the next animation; reset to
     * 0 while a poll is not revealed.
     */
    private float mCurrentPercentage = 0;

    // choice icon
    private ImageView mChoiceIcon = null;
    /**
     * Used in place of mChoiceIcon when setColor is told not to use the numbered icon.
     */
    private TextView mChoiceIconText = null;

    // pct layout
    private ImageView mImageCorrectTick = null;
    /**
     * Tick images appear, with a bounce, only when correct answers are shown in TRIVIA style.
     */
    private ImageView mImageIncorrectTick = null;
    private AutoResizeTextView mTextChoice = null;
    private TextView mTextChoicePct = null;

    // view
    private View mView;

    // style and color
    private ChoiceStyle mChoiceStyle = ChoiceStyle.TRIVIA;
    private ChoiceColor mChoiceColor = ChoiceColor.CHOICE_1;
    /**
     * Reported to the listener on click and on first layout. It is read when the event fires, so a
     * value set after createChoice is still the one reported.
     */
    private int mChoiceIndex = 0;

    // ref
    private GameQuizChoiceListener mListener = null;

    // resources
    private final Resources mResources = AppContextProvider.getContext().getResources();

    public enum ChoiceStyle {
        TRIVIA, POLL
    }

    public enum ChoiceColor {
        CHOICE_1, CHOICE_2, CHOICE_3, CHOICE_4, CHOICE_5, CHOICE_6, CHOICE_7, CHOICE_8
    }

    /**
     * Alpha for the labels of unselected wrong choices once answers are shown; every
     * setChoiceSelected call first restores NORMAL.
     */
    private static final float DIMMED = 0.3f;
    private static final float NORMAL = 1.0f;

    // <editor-fold defaultstate="collapsed" desc=" ... methods ... ">

    public void setListener(GameQuizChoiceListener listener) {
        mListener = listener;
    }

    public void setStyle(ChoiceStyle style) {
        mChoiceStyle = style;
    }

    public void setChoiceIndex(int choice_index) {
        mChoiceIndex = choice_index;
    }

    public void setLabel(String label) {
        mTextChoice.setText(label);
    }

    /**
     * The text is whatever GameUtils.percentAsString makes of pct, followed by a percent sign.
     */
    private void setLabelPct(double pct) {
        final String label = GameUtils.percentAsString(pct) + "%";
        mTextChoicePct.setText(label);
    }

    /**
     * Animates the bar's scaleX over 500 ms from the last finished value to pct. With the pivot at
     * x = 0 the bar grows from the left, so a pct of 0.4 leaves it at 40% of its laid-out width.
     */
    private void setFillPct(final float pct) {

        mChoicePercentageFill.setPivotX(0);
        mChoicePercentageFill.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(mChoicePercentageFill, "scaleX", mCurrentPercentage, pct);
        anim.setDuration(500);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Later calls start from this value, so revealing the same pct again after a
                // finished animation does not replay the growth.
                mCurrentPercentage = pct;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        anim.start();
    }

    public float getLabelFontSize() {
        return mTextChoice.getTextSize();
    }

    public void setLabelFontSize(float size) {
        mTextChoice.setTextSize(size);
    }

    /**
     * set the choice color, and show icon. note the drawable resources used are of the form option_a.png
     * see R.drawable for the names.
     *
     * @param color          color
     * @param number_as_icon if false, treats {@code icon} as a string, and uses text instead
     * @param icon           text to show in the icon
     */
    @SuppressWarnings("SameParameterValue")
    public void setColor(final ChoiceColor color, boolean number_as_icon, String icon) {

        // Only one of the two icon forms is meant to show: the numbered path hides the text view,
        // and the text path hides the icon image.
        mChoiceColor = color;
        if (number_as_icon) {
            mChoiceIconText.setVisibility(View.GONE);
        } else {
            // hide the choice background image and instead show a text view
            mChoiceIcon.setVisibility(View.GONE);

            // update the icon text
            mChoiceIconText.setText(icon);
        }

        // Each colour maps to the matching option drawable and content description, and one colour
        // resource is used for the fill image, the percentage bar and the icon text, so all three
        // share a tint; for example, CHOICE_3 uses option_c and social_item_border_quiz_choice_c.
        switch (mChoiceColor) {
            case CHOICE_1:
                mChoiceIcon.setImageResource(R.drawable.option_a);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceA));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_a);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_a);
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_a));
                break;

            case CHOICE_2:
                mChoiceIcon.setImageResource(R.drawable.option_b);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceB));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_b);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_b);
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_b));
                break;

            case CHOICE_3:
                mChoiceIcon.setImageResource(R.drawable.option_c);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceC));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_c);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_c);
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_c));
                break;

            case CHOICE_4:
                mChoiceIcon.setImageResource(R.drawable.option_d);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceD));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_d);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_d);
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_d));
                break;

            case CHOICE_5:
                mChoiceIcon.setImageResource(R.drawable.option_e);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceE));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_e);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_e);
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_e));
                break;

            case CHOICE_6:
                mChoiceIcon.setImageResource(R.drawable.option_f);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceF));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_f);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_f);
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_f));
                break;

            case CHOICE_7:
                mChoiceIcon.setImageResource(R.drawable.option_g);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceG));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_g);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_g);
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_g));
                break;

            case CHOICE_8:
                mChoiceIcon.setImageResource(R.drawable.option_h);
                mChoiceIcon.setContentDescription(mResources.getString(R.string.contentDescription_choiceH));

                mChoiceFill.setImageResource(R.color.social_item_border_quiz_choice_h);
                mChoicePercentageFill.setBackgroundResource(R.color.social_item_border_quiz_choice_h);
                mChoiceIconText.setTextColor(mChoiceIconText.getResources().getColor(R.color.social_item_border_quiz_choice_h));
                break;
        }

        // The fill stays hidden after recolouring; only setChoiceSelected shows it, for a selected
        // TRIVIA choice.
        mChoiceFill.setVisibility(View.INVISIBLE);
    }

    /**
     *
     * @param selected if this choice was selected by the user
     */
    @SuppressWarnings({"SameParameterValue", "RedundantIfStatement"})
    public void setChoiceSelected(final boolean selected, final boolean dimmed, final boolean revealed, final boolean is_correct, final float pct, final boolean show_pct, final boolean show_correct) {

        // by default hide all UI elements
        mImageCorrectTick.setVisibility(View.GONE);
        mImageIncorrectTick.setVisibility(View.GONE);
        mSelectedChoiceBorder.setVisibility(View.GONE);
        mChoiceFill.setVisibility(View.INVISIBLE);
        mChoicePercentageFill.setVisibility(View.INVISIBLE);

        mTextChoicePct.setVisibility(View.GONE);
        mTextChoicePct.setAlpha(NORMAL);
        mTextChoice.setAlpha(NORMAL);

        // Because all indicators were reset above, the outcome depends only on the arguments and
        // the style, apart from where the percentage bar starts animating.
        if (mChoiceStyle == ChoiceStyle.TRIVIA) {

            // fill and border follow the selection state

            mChoiceFill.setVisibility(selected ? View.VISIBLE : View.GONE);
            mSelectedChoiceBorder.setVisibility(selected ? View.VISIBLE : View.GONE);

            // The correct choice gets the tick whether or not it was picked, a picked wrong choice
            // gets the cross, and every other choice has both labels dimmed. For example,
            // selected=true with is_correct=false shows the fill, the border and the cross
            // bouncing in.
            if (show_correct) {

                // One Animation is loaded per call and handed to whichever tick is shown.
                final Animation animationIn = AnimationUtils.loadAnimation(AppContextProvider.getContext(), R.anim.zoom_in_with_bounce);
                Boolean showToast = false;

                if (is_correct) {
                    mImageCorrectTick.setVisibility(View.VISIBLE);
                    mImageCorrectTick.setAnimation(animationIn);
                } else if (selected) {
                    mImageIncorrectTick.setVisibility(View.VISIBLE);
                    mImageIncorrectTick.setAnimation(animationIn);
                } else {
                    mTextChoicePct.setAlpha(DIMMED);
                    mTextChoice.setAlpha(DIMMED);
                }
            }

        } else {

            // poll: border follows the selection, percentage shown once revealed

            mSelectedChoiceBorder.setVisibility(selected ? View.VISIBLE : View.GONE);

            // Label and bar are updated on every revealed call, but the percentage text becomes
            // visible only when show_pct is set.
            if (revealed) {
                setLabelPct(pct);
                setFillPct(pct);

                if (show_pct) {
                    mTextChoicePct.setVisibility(View.VISIBLE);
                }
            } else {
                mChoicePercentageFill.setVisibility(View.INVISIBLE);
                // Zeroed so the next reveal grows the bar from empty.
                mCurrentPercentage = 0;
            }

        }

        // Visibility and text changes above can change the tile's size, so a new layout pass is
        // requested.
        if (getView() != null) {
            getView().requestLayout();
        }
    }

    /**
     * Returns the view inflated by createChoice instead of the Fragment's own, so it is null until
     * createChoice has run.
     */
    public View getView() {
        return mView;
    }

    /**
     * Must be called once before any other method that touches a view.
     */
    public void createChoice(LayoutInflater layoutInflater) {

        // Inflated without a parent, so the caller has to add mView to its container.
        mView = layoutInflater.inflate(R.layout.game_quiz_choice, null);
        mSelectedChoiceBorder = mView.findViewById(R.id.choice_selected_border);
        mChoiceIcon = (ImageView) mView.findViewById(R.id.choice_icon);
        mChoiceIconText = (TextView) mView.findViewById(R.id.choice_icon_text);
        mChoiceFill = (ImageView) mView.findViewById(R.id.trivia_button);
        mChoicePercentageFill = mView.findViewById(R.id.percentage_fill);
        mImageCorrectTick = (ImageView) mView.findViewById(R.id.image_correct_tick);
        mImageIncorrectTick = (ImageView) mView.findViewById(R.id.image_incorrect_tick);
        mTextChoice = (AutoResizeTextView) mView.findViewById(R.id.text_choice);
        mTextChoicePct = (TextView) mView.findViewById(R.id.text_choice_pct);

        mTextChoice.setMinTextSize(mTextChoice.getResources().getDimension(R.dimen.quiz_choice_label_min));

        // set default view state
        setChoiceSelected(false, false, false, false, 1.0f, false, false);
        // The reset above already ran with the TRIVIA default; setStyle does not redraw, so
        // setChoiceSelected must be called again after a style change.
        setStyle(ChoiceStyle.TRIVIA);

        // A click does nothing until a listener has been set.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    //noinspection ConstantConditions
                    mListener.userClickedQuizChoice(mChoiceIndex);
                }
            }
        });

        // smart scaling algorithm needs to determine layout dimensions for label
        mTextChoice.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Runs on the label's first layout pass, when its size is known, and then
                // unregisters itself, so each tile reports only once.
                if (mListener != null) {
                    mListener.choiceLayoutCompleted(mChoiceIndex);
                }

                // destroy self
                if (mTextChoice != null) {
                    // removeOnGlobalLayoutListener exists from API 16; older releases only offer
                    // the deprecated removeGlobalOnLayoutListener.
                    if (android.os.Build.VERSION.SDK_INT < 16) {
                        //noinspection deprecation
                        mTextChoice.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mTextChoice.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    // </editor-fold>
}
