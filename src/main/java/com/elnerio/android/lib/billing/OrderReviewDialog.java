/*
 * Shows the pattern check that guards a checkout payment and, once the server accepts the pattern,
 * lets the user pay. createContentView builds the views. restoreState then wires the listeners and
 * either starts fresh or reapplies what saveState put in the static savedState map, so a new
 * instance continues where the old one stopped. onPatternDetected hands a long enough pattern to
 * CheckPatternTask, which works with PatternFeedbackTask and ResetPatternRunnable to drive the
 * display, the failure count and the pay button. onClick routes the pay button by its current id,
 * either to a payment task or, after blocking, to RememberUserTask.
 */
package com.elnerio.android.lib.billing;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.request.CheckPinCodeRequest;
import com.elnerio.android.lib.request.ServerRequest;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.EWalletTask;
import com.elnerio.android.lib.cardsupport.FundSourceTask;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.SubscriptionTask;
import com.elnerio.android.lib.model.DwollaFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.QiwiPaymentMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.elnerio.android.lib.d.pattern.DisplayMode;
import com.elnerio.android.lib.d.pattern.OnPatternListener;
import com.elnerio.android.lib.d.pattern.PatternLockView;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.DividerView;
import com.elnerio.android.lib.view.drawable.InfoButtonDrawable;

/**
 *         Dialog that checks the user's pattern before the payment is sent.<br>
 */
public class OrderReviewDialog extends CheckoutDialog implements OnClickListener,
        OnPatternListener {

    /**
     * These views are package-private because CheckPatternTask, PatternFeedbackTask and
     * ResetPatternRunnable read and change them directly. They stay null until createContentView
     * runs.
     */
    PatternLockView patternView;
    LinearLayout wrongLayout, blockLayout;
    ImageButton helpButton;
    /**
     * Counts patterns the server rejected; patterns that are too short are not counted. It is set
     * to 0 by restoreState and carried across instances through saveState.
     */
    int failedAttempts;
    TextView instructionText, errorText;
    /**
     * After blocking, its id, text and enabled state change, and onClick picks its branch from
     * that id.
     */
    ActionButton payButton;

    private static final String TAG = OrderReviewDialog.class.getSimpleName();

    /**
     * These are constant variables (70, 71, 72), which lets onClick use them as case labels.
     * CheckPatternTask sets the literal 72 as the retry id, so it must stay equal to
     * RETRY_BUTTON_ID.
     */
    private final int HELP_BUTTON_ID = 70;
    private final int PAY_BUTTON_ID = HELP_BUTTON_ID + 1;
    private final int RETRY_BUTTON_ID = PAY_BUTTON_ID + 1;
    private double amount;
    private int minPatternLength;
    /**
     * pattern holds the string form of the last pattern sent for checking. It is forwarded to the
     * payment tasks and stays null until a long enough pattern is drawn.
     */
    private String currency, pattern, requestId;
    /**
     * A single shared instance lets removeCallbacks find and cancel whichever reset is pending.
     */
    private Runnable resetRunnable = new ResetPatternRunnable(this);
    /**
     * It is static so it outlives the dialog instance. saveState replaces it, and restoreState
     * empties it after reading.
     */
    private static Map savedState;
    private InfoDialog helpDialog;
    /**
     * Set by saveState when it dismisses an open help dialog, and cleared again by restoreState.
     */
    private static boolean helpDialogWasOpen;
    /**
     * Static, so a forced restore keeps the previous instance's value. It is true after a match
     * and also while any feedback overlay is shown, and it stays true once the block overlay
     * appears.
     */
    static boolean patternSolved;

    /**
     * Constructs Dialog for Order Review display.
     */
    public OrderReviewDialog() {
        // Amount and currency are read once, here, from the session and reused for every payment
        // attempt.
        super(CheckoutFlow.getInstance().getActivity());
        amount = CheckoutSession.getInstance().getDouble("PAY_AMOUNT");
        currency = CheckoutSession.getInstance().getString("CURRENCY_CODE");
        // A new id is made for each dialog instance and passed unchanged to whichever payment task
        // the pay button starts.
        requestId = UUID.randomUUID().toString();

    }

    /**
     * Must run after createContentView, because it dereferences the views built there. It also
     * hides both overlays, which createContentView leaves visible. The pay button stays disabled
     * until a match.
     */
    public final void restoreState() {
        failedAttempts = 0;
        wrongLayout.setVisibility(View.INVISIBLE);
        blockLayout.setVisibility(View.INVISIBLE);
        helpButton.setOnClickListener(this);

        payButton.setOnClickListener(this);
        payButton.setEnabled(false);
        pattern = null;
        // Without forcing, the check starts over. With forcing, every key written by saveState is
        // unboxed back, so saveState must have run first.
        if (!forced) {
            patternSolved = false;
            minPatternLength = PatternLockView.getMinPatternLength();
            patternView.setOnPatternListener(this);
        } else {
            pattern = (String) savedState.get("checkPatternString");
            failedAttempts = (Integer) savedState.get("failedAttempts");
            // After the blocking failure the pay button is the retry button.
            payButton.setId((Integer) savedState.get("btnPayNowId"));
            payButton.setText((CharSequence) savedState.get("btnPayNowText"));
            payButton.setEnabled((Boolean) savedState.get("btnPayNowEnable"));
            blockLayout.setVisibility((Integer) savedState.get("blockView"));
            wrongLayout.setVisibility((Integer) savedState.get("wrongView"));
            instructionText.setText((CharSequence) savedState.get("instructionText"));
            helpButton.setVisibility((Integer) savedState.get("btnHelpVisibility"));
            // The flag is consumed here and the old dialog reference dropped; this method does not
            // reopen the help dialog.
            if(helpDialogWasOpen) {
                this.helpDialog = null;
                helpDialogWasOpen = false;
            }
            savedState.clear();
            // A solved pattern, or one caught under the block overlay, keeps input disabled;
            // otherwise listening resumes with a freshly read minimum length.
            if (!patternSolved) {
                minPatternLength = PatternLockView.getMinPatternLength();
                patternView.setOnPatternListener(this);
            } else {
                patternView.disableInput();
            }
        }
        // The label changes only while the id is still PAY_BUTTON_ID, so a restored retry button
        // keeps its blocked text.
        if (CheckoutSession.getInstance().getBoolean("DONATE_TEXT") && payButton.getId() == PAY_BUTTON_ID)
            payButton.setText(ResourceLoader.getString(R.string.donate));
    }

    /**
     * Clears the pattern shown on the given view after the wrong pattern delay.
     *
     * @param patternView View whose pattern is cleared.
     */
    final void scheduleReset(PatternLockView patternView) {
        // Removing first keeps at most one reset pending, so a quick second failure restarts the
        // delay instead of queuing a second clear.
        patternView.removeCallbacks(resetRunnable);
        patternView.postDelayed(resetRunnable,
                PatternLockView.getWrongPatternDelay());
    }

    /**
     * Cancels a pending clear so that a pattern the user has just begun drawing is not wiped
     * partway through.
     */
    public final void onPatternStart() {
        patternView.removeCallbacks(resetRunnable);
    }

    /**
     * Executes upon end of pattern entry.
     *
     * @param pattern Cells entered by the user.
     */
    public final void onPatternDetected(final List pattern) {
        // Short patterns are rejected locally, with no server call and no change to
        // failedAttempts. For example, with a minimum of 4, a three-cell pattern shows the
        // short-pattern message and the wrong overlay.
        if (pattern.size() < minPatternLength) {
            patternView.setDisplayMode(DisplayMode.Wrong);
            scheduleReset(patternView);
            errorText.setText(ResourceLoader.getString(R.string.pattern_short));
            new PatternFeedbackTask(this, wrongLayout).execute(new Void[0]);
            return;
        }

        // Kept in the field because the pay button later forwards this same string to the
        // fund-source or e-wallet task.
        this.pattern = PatternLockView.patternToString(pattern);
        new CheckPatternTask(this, this.getContext()).execute(new CheckPinCodeRequest[]{new CheckPinCodeRequest(
                CheckoutFlow.getInstance().getActivity(),
                this.pattern)});
    }

    public final void onPatternCleared() {
        patternView.removeCallbacks(resetRunnable);
    }

    public void onClick(View view) {
        // Once CheckPatternTask blocks the user, the pay button carries RETRY_BUTTON_ID, so the
        // same button leads to the retry branch. Any id not listed throws.
        switch (view.getId()) {
            case HELP_BUTTON_ID:
                helpDialog = new InfoDialog(getContext(), ResourceLoader.getString(R.string.pattern_check_help_title), ResourceLoader.getString(R.string.pattern_check_help_text), true, null, false);
                helpDialog.show();
                break;
            case PAY_BUTTON_ID:
                FundSource fs = (FundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
                // Qiwi and Dwolla sources go to EWalletTask. Other sources go to FundSourceTask
                // when the session has no subscription and to SubscriptionTask otherwise.
                // SubscriptionTask is the one task not given the pattern.
                if (fs instanceof QiwiPaymentMethod || fs instanceof DwollaFundSource) {
                    new EWalletTask(this.getContext(), fs, requestId, amount, currency, pattern, this).execute(new Void[0]);
                    return;
                }
                if(CheckoutSession.getInstance().getSubscription() == null)
                    new FundSourceTask(this.getContext(), fs, requestId, amount, currency, true, this, pattern).execute(new Void[0]);
                else
                    new SubscriptionTask(this.getContext(), fs, requestId, amount, currency, true, this).execute(new Void[0]);
                break;
            case RETRY_BUTTON_ID:
                // RememberUserTask closes this dialog with result 2 whether or not its request
                // succeeds.
                new RememberUserTask(this, this.getContext()).execute(new ServerRequest[0]);
                break;
            default:
                throw new RuntimeException(ResourceLoader.getString(R.string.error));
        }
    }


    /**
     * Creates a View according to defined layout specifications,<br>
     * upon start of dialog.<br>
     *
     * @return The View to be placed in the dialog.
     */
    @Override
    protected final View createContentView() {
        int padding;
        TextView titleView;
        LinearLayout.LayoutParams parent, title, leftColumnParams,
                rightColumnParams, mainParams, patternTextParams,
                buttonsParams, patternContainerParams, buttonParams;
        LinearLayout mainLayout, contentLayout, buttons, leftColumn, rightColumn;
        RelativeLayout.LayoutParams patternParams, errorTextParams;
        RelativeLayout patternContainer;
        // Portrait or forced portrait stacks every control in one column. Landscape splits the
        // content into two columns, and right-to-left languages mirror which column holds the
        // controls.
        boolean portrait = CheckoutSession.getInstance().getBoolean("IS_PORTRAIT");
        boolean forcePortrait = CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT");
        boolean rtl = CheckoutSession.isRtlLanguage();
        boolean tablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
        mainLayout = new LinearLayout(getContext());
        parent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(parent);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundColor(0xffeeeeee);
        // Base 10dp padding, used for the phone title, the pattern margins and the button row.
        padding = DimenUtils.dpToPx(10);

        titleView = new TextView(this.getContext());
        titleView.setId(75);
        titleView.setText(ResourceLoader.getString(R.string.secure_payment));
        if (tablet) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            titleView.setPadding(DimenUtils.dpToPx(30), DimenUtils.dpToPx(15), DimenUtils.dpToPx(30), DimenUtils.dpToPx(15));
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setPadding(padding, padding, padding, padding);
        }
        titleView.setTextColor(0xff221f1f);
        titleView.setSingleLine();
        title = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // In right-to-left languages the title is pushed to the right edge.
        if (rtl)
            title.gravity = Gravity.RIGHT;
        mainLayout.addView(titleView, title);
        mainLayout.addView(new DividerView(getContext(), false));

        contentLayout = new LinearLayout(getContext());
        mainParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        leftColumn = new LinearLayout(getContext());
        rightColumn = new LinearLayout(getContext());
        if (portrait || forcePortrait) {
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setGravity(Gravity.CENTER_VERTICAL);
            mainLayout.addView(contentLayout, mainParams);
        } else {
            leftColumn.setOrientation(LinearLayout.VERTICAL);
            leftColumn.setGravity(Gravity.CENTER);
            // Zero width with weight 1 on both columns makes them split the row's width equally.
            leftColumnParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);

            rightColumn.setOrientation(LinearLayout.VERTICAL);
            rightColumn.setGravity(Gravity.CENTER);
            rightColumnParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);

            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            mainLayout.addView(contentLayout, mainParams);
            contentLayout.addView(leftColumn, leftColumnParams);
            contentLayout.addView(rightColumn, rightColumnParams);
        }

        int mainPadding = DimenUtils.dpToPx(5);
        buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setId(73);
        buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        instructionText = new TextView(getContext());
        // Zero width with weight 1 lets the instruction text fill whatever width the fixed-size
        // help button leaves in the row.
        patternTextParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        instructionText.setText(ResourceLoader.getString(R.string.draw_pattern));
        instructionText.setTextColor(0xff221f1f);
        if (tablet) {
            buttonsParams.bottomMargin = DimenUtils.dpToPx(30);
            patternTextParams.setMargins(DimenUtils.dpToPx(30), mainPadding, 0, mainPadding);
            instructionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            patternTextParams.setMargins(mainPadding, mainPadding, mainPadding, mainPadding);
            instructionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
        instructionText.setGravity(Gravity.CENTER_VERTICAL);
        buttons.addView(instructionText, patternTextParams);

        helpButton = new ImageButton(getContext());
        int size = DimenUtils.dpToPx(30);
        // The variable is reused here for the help button's 30dp square parameters; the
        // instruction text keeps the earlier object.
        patternTextParams = new LinearLayout.LayoutParams(size,
                size);
        if (tablet)
            patternTextParams.setMargins(DimenUtils.dpToPx(30), mainPadding, DimenUtils.dpToPx(30), mainPadding);
        else
            patternTextParams.setMargins(0, mainPadding, 0, mainPadding);
        helpButton.setBackgroundDrawable(new InfoButtonDrawable());
        helpButton.setId(HELP_BUTTON_ID);
        buttons.addView(helpButton, patternTextParams);


        // A RelativeLayout lets both overlays sit centred on top of the pattern view, because
        // later children are drawn over earlier ones.
        patternContainer = new RelativeLayout(getContext());
        patternContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        patternContainer.setGravity(Gravity.CENTER);
        patternContainer.setPadding(DimenUtils.dpToPx(3), 0, DimenUtils.dpToPx(3),
                DimenUtils.dpToPx(3));
        patternContainerParams.gravity = Gravity.CENTER;

        patternView = new PatternLockView(getContext());
        // The pattern view is a fixed 240dp square. Portrait and tablet layouts give it a 20dp top
        // margin; phone landscape gives it no bottom margin.
        patternParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(240),
                DimenUtils.dpToPx(240));
        if (portrait || forcePortrait || tablet)
            patternParams.setMargins(padding, DimenUtils.dpToPx(20), padding, padding);
        else
            patternParams.setMargins(padding, padding, padding, 0);
        patternParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        patternView.setLayoutParams(patternParams);
        patternView.setId(74);
        patternContainer.addView(patternView);

        payButton = new ActionButton(getContext());
        buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        payButton.setText(ResourceLoader.getString(R.string.pay_now));
        payButton.setId(PAY_BUTTON_ID);

        // In portrait the order is button row, pattern, then pay button, from top to bottom. In
        // landscape, right-to-left puts the controls on the left and the pattern on the right, and
        // other languages swap them.
        if (portrait || forcePortrait) {
            buttons.setPadding(padding, padding, padding, 0);
            contentLayout.addView(buttons, buttonsParams);
            contentLayout.addView(patternContainer, patternContainerParams);
            contentLayout.addView(payButton, buttonParams);
        } else {
            buttons.setPadding(padding, padding, padding, padding);
            if (rtl) {
                leftColumn.addView(buttons, buttonsParams);
                leftColumn.addView(payButton, buttonParams);
                rightColumn.addView(patternContainer, patternContainerParams);
            } else {
                rightColumn.addView(buttons, buttonsParams);
                rightColumn.addView(payButton, buttonParams);
                leftColumn.addView(patternContainer, patternContainerParams);
            }
        }

        // These margins are set after addView and still take effect, because the pay button holds
        // this same params object.
        if (tablet)
            buttonParams.setMargins(DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), padding);
        else
            buttonParams.setMargins(padding, mainPadding, padding, mainPadding);

        // The 60dp bottom padding lifts the overlay text above the centre of the pattern.
        wrongLayout = new LinearLayout(getContext());
        wrongLayout.setOrientation(LinearLayout.VERTICAL);
        wrongLayout.setGravity(Gravity.CENTER);
        wrongLayout.setPadding(0, 0, 0, DimenUtils.dpToPx(60));

        patternParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        patternParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        patternContainer.addView(wrongLayout, patternParams);

        titleView = new TextView(getContext());
        titleView.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(ResourceLoader.getString(R.string.incorrect_pattern_title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xffff2c00);
        wrongLayout.addView(titleView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Its text is later swapped between the short-pattern message and the incorrect-pattern
        // message by onPatternDetected and CheckPatternTask.
        errorText = new TextView(getContext());
        errorText.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        errorText.setGravity(Gravity.CENTER);
        errorText.setText(ResourceLoader.getString(R.string.incorrect_pattern_text));
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        errorText.setTypeface(Typeface.DEFAULT_BOLD);
        errorText.setTextColor(0xffff2c00);
        errorTextParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        errorTextParams.topMargin = DimenUtils.dpToPx(5);
        wrongLayout.addView(errorText, errorTextParams);

        // The block overlay shows only the title, with no message line under it.
        blockLayout = new LinearLayout(getContext());
        patternParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        patternParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        blockLayout.setOrientation(LinearLayout.VERTICAL);
        blockLayout.setGravity(Gravity.CENTER);
        blockLayout.setPadding(0, 0, 0, DimenUtils.dpToPx(60));
        patternContainer.addView(blockLayout, patternParams);

        titleView = new TextView(getContext());
        titleView.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(ResourceLoader.getString(R.string.incorrect_pattern_title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xffff2c00);
        blockLayout.addView(titleView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        return mainLayout;
    }

    /**
     * Captures exactly the keys that a forced restoreState reads back. Visibilities and the
     * enabled state are stored boxed. An open help dialog is dismissed and flagged.
     */
    public final void saveState() {
        savedState = new HashMap();
        savedState.put("checkPatternString", pattern);
        savedState.put("failedAttempts", failedAttempts);
        savedState.put("btnPayNowId", payButton.getId());
        savedState.put("btnPayNowText", payButton.getText());
        savedState.put("btnPayNowEnable", payButton.isEnabled());
        savedState.put("blockView", blockLayout.getVisibility());
        savedState.put("wrongView", wrongLayout.getVisibility());
        savedState.put("instructionText", instructionText.getText());
        savedState.put("btnHelpVisibility", helpButton.getVisibility());
        if(isHelpShowing()){
            helpDialog.dismiss();
            helpDialogWasOpen = true;
        }
    }

    /**
     * Returns false both when no help dialog has been created yet and when the last one is no
     * longer showing.
     */
    public final boolean isHelpShowing() {
        if (this.helpDialog == null || !this.helpDialog.isShowing())
            return false;
        return true;
    }

    /**
     * Builds the same help dialog as the help button in onClick, replacing any earlier reference.
     */
    public final void showHelp() {
        this.helpDialog = new InfoDialog(getContext(), ResourceLoader.getString(R.string.pattern_check_help_title), ResourceLoader.getString(R.string.pattern_check_help_text), true, null, false);
        this.helpDialog.show();
    }

    public final void hideHelp() {
        helpDialog.dismiss();
    }
}
