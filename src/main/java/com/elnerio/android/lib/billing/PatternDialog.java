/*
 * Runs the screen on which a user creates an unlock pattern during checkout: a first drawing is
 * kept, a second must match it, and the match is sent to the server as a PinCodeRequest through
 * PinSaveTask. createContentView builds the views, and restoreState must follow it to hide the
 * overlays, wire the listeners and, when forced is set, reapply the snapshot that saveState left
 * in a static map for a new instance. The pattern callbacks show the confirm, incorrect and saved
 * overlays through DelayTask and schedule clearing through ResetRunnable, while Finish closes the
 * dialog and ends checkout through DismissHandler.
 */
package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.d.pattern.DisplayMode;
import com.elnerio.android.lib.d.pattern.OnPatternListener;
import com.elnerio.android.lib.d.pattern.PatternLockView;
import com.elnerio.android.lib.request.PinCodeRequest;
import com.elnerio.android.lib.request.ServerRequest;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.DividerView;
import com.elnerio.android.lib.view.drawable.InfoButtonDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens both to its two buttons, told apart by view id, and to the pattern view; the fields
 * without private are read and changed by DelayTask, PinSaveTask and ResetRunnable.
 */
public final class PatternDialog extends CheckoutDialog implements View.OnClickListener, OnPatternListener {
    /**
     * The drawing surface; ResetRunnable clears it, and DelayTask and PinSaveTask lock and unlock
     * its input.
     */
    PatternLockView patternView;
    LinearLayout confirmLayout;
    LinearLayout savedLayout;
    private LinearLayout incorrectLayout;
    ImageButton helpButton;
    ActionButton finishButton;
    /**
     * The last drawing that met the minimum length, carried across rebuilds by saveState and
     * restoreState.
     */
    private List pattern;
    /**
     * Instruction above the pattern; DelayTask swaps in the redraw text after the first drawing
     * and hides it once the pattern is saved.
     */
    TextView instructionText;
    /**
     * String form of the first accepted drawing; while it is empty the next drawing becomes the
     * first, otherwise the next drawing is checked against it.
     */
    private String setupPatternString;
    /**
     * String form of the confirming drawing, compared with setupPatternString.
     */
    private String confirmPatternString;
    /**
     * Fewest points a drawing needs, read from PatternLockView in restoreState; until then it is 0
     * and every drawing passes the length check.
     */
    private int minSize;
    /**
     * Static, so it is shared by every instance and by PinSaveTask: true from the start of a save
     * until the save fails, and written into the snapshot so a rebuilt dialog keeps the pattern
     * locked.
     */
    static boolean inputDisabled;
    private TextView incorrectText;
    private InfoDialog helpDialog;

    /**
     * Snapshot filled by saveState and emptied by the next forced restoreState; static so it
     * outlives the dialog instance that wrote it, and null until the first saveState.
     */
    private static Map savedState;
    /**
     * Set when saveState closed an open help dialog, so that restoreState drops the reference to
     * it.
     */
    private static boolean helpDismissed;

    /**
     * One shared instance, so removeCallbacks can find and cancel a clear posted earlier.
     */
    private Runnable resetRunnable = new ResetRunnable(this);

    public PatternDialog() {
        super(CheckoutFlow.getInstance().getActivity());
    }

    /**
     * Puts the dialog into its start state: no drawings, all three overlays hidden, Finish
     * disabled and both buttons routed to onClick. Must run after createContentView, since every
     * view it touches is created there.
     */
    public final void restoreState() {
        pattern = null;
        setupPatternString = null;
        confirmPatternString = null;
        confirmLayout.setVisibility(View.INVISIBLE);
        savedLayout.setVisibility(View.INVISIBLE);
        incorrectLayout.setVisibility(View.INVISIBLE);
        helpButton.setOnClickListener(this);
        finishButton.setEnabled(false);
        finishButton.setOnClickListener(this);
        inputDisabled = false;
        // forced comes from CheckoutDialog; when it is set, the snapshot must exist, because
        // savedState.get is called on it and each Boolean and Integer value is unboxed. Each
        // forced restore needs its own saveState, as the map is cleared at the end.
        if (forced) {
            // Bring back the state stored by saveState() before the dialog was recreated
            this.pattern = (List) PatternDialog.savedState.get("cosenPattern");
            this.setupPatternString = (String) PatternDialog.savedState.get("cosenPatternString");
            this.confirmPatternString = (String) PatternDialog.savedState.get("redrawnPatternString");
            this.instructionText.setText((CharSequence) PatternDialog.savedState.get("instructionText"));
            this.finishButton.setEnabled((Boolean) PatternDialog.savedState.get("btnExitEnable"));
            this.confirmLayout.setVisibility((Integer) PatternDialog.savedState.get("confirmView"));
            this.incorrectLayout.setVisibility((Integer) PatternDialog.savedState.get("incorrectView"));
            this.savedLayout.setVisibility((Integer) PatternDialog.savedState.get("savedView"));
            this.instructionText.setVisibility((Integer) PatternDialog.savedState.get("instructionVisibility"));
            this.helpButton.setVisibility((Integer) PatternDialog.savedState.get("btnHelpVisibility"));
            // A save was in progress or done when the state was stored, so the pattern stays
            // locked, through later rebuilds too.
            if ((Boolean) PatternDialog.savedState.get("disableInput")) {
                this.patternView.disableInput();
                PatternDialog.inputDisabled = true;
            }
            // The help dialog was closed by saveState, so the reference is dropped and the flag
            // reset; isHelpShowing then reports false until help is opened again.
            if (PatternDialog.helpDismissed) {
                this.helpDialog = null;
                PatternDialog.helpDismissed = false;
            }
            PatternDialog.savedState.clear();
        }
        // Read on every call, forced or not; the listener is attached only after the state above
        // is in place.
        this.minSize = PatternLockView.getMinPatternLength();
        this.patternView.setOnPatternListener(this);
    }

    /**
     * Keeps at most one clear pending: any earlier one is cancelled before a new one is posted,
     * always after the wrong pattern delay.
     */
    void postReset(PatternLockView patternLockView) {
        patternLockView.removeCallbacks(this.resetRunnable);
        patternLockView.postDelayed(this.resetRunnable, PatternLockView.getWrongPatternDelay());
    }

    /**
     * Dispatches on the ids given in createContentView: 31 is the help button and 32 the Finish
     * button; clicks with any other id do nothing.
     */
    public final void onClick(final View view) {
        switch (view.getId()) {
            case 31:
                // Same dialog that showHelp builds; the reference is kept so saveState can close
                // it and isHelpShowing can report it.
                this.helpDialog = new InfoDialog(this.getContext(), ResourceLoader.getString(R.string.pattern_create_help_title), ResourceLoader.getString(R.string.pattern_create_help_text), true, null, false);
                this.helpDialog.show();
                break;
            case 32:
                // The listener is set before dismiss so that closing through Finish ends the
                // checkout via DismissHandler.
                this.setOnDismissListener(new DismissHandler(this));
                this.dismiss();
                break;
        }
    }

    /**
     * A clear still pending from the last attempt is cancelled when a new drawing begins, so it
     * cannot wipe the stroke in progress.
     */
    public final void onPatternStart() {
        patternView.removeCallbacks(this.resetRunnable);
    }

    /**
     * Handles each finished drawing in one of four ways: too short, first drawing, matching
     * confirmation or mismatch. For example with a minimum of 4, a three point drawing gets the
     * short message; a five point drawing with no first string becomes the first and shows the
     * confirm overlay; the next drawing is then saved if its string matches or shown as incorrect.
     */
    public final void onPatternDetected(final List pattern) {
        // Short drawings never reach the stored strings, so the setup step does not advance.
        if (pattern.size() < this.minSize) {
            this.patternView.setDisplayMode(DisplayMode.Wrong);
            this.postReset(this.patternView);
            this.incorrectText.setText(ResourceLoader.getString(R.string.pattern_short));
            // DelayTask keeps the incorrect overlay up for about two seconds, then hides it and
            // re-enables input.
            new DelayTask(this, this.incorrectLayout).execute(new Void[0]);
        } else {
            this.pattern = pattern;
            // No first drawing recorded yet, as MoneyFormat.isEmpty judges the string, so this one
            // becomes the first.
            if (MoneyFormat.isEmpty(this.setupPatternString)) {
                this.setupPatternString = PatternLockView.patternToString(this.pattern);
                // DelayTask on the confirm overlay later sets the redraw instruction, hides the
                // overlay and re-enables input.
                new DelayTask(this, this.confirmLayout).execute(new Void[0]);
            } else {
                this.confirmPatternString = PatternLockView.patternToString(this.pattern);
                // Drawings are compared only by the strings patternToString makes of them.
                if (this.confirmPatternString.equals(this.setupPatternString)) {
                    // PinSaveTask marks the drawing correct and locks input before the request
                    // runs; the request carries the first string, which equals this one.
                    PinSaveTask pinSaveTask = new PinSaveTask(this, this.getContext());
                    ServerRequest[] requests = new ServerRequest[1];
                    final Activity activity = CheckoutFlow.getInstance().getActivity();
                    final PinCodeRequest pinCodeRequest = new PinCodeRequest(activity, this.setupPatternString);
                    requests[0] = pinCodeRequest;
                    pinSaveTask.execute(requests);
                } else {
                    // On a mismatch the first string is kept, so the next drawing is compared with
                    // it again instead of starting the setup over.
                    this.patternView.setDisplayMode(DisplayMode.Wrong);
                    this.postReset(this.patternView);
                    this.incorrectText.setText(ResourceLoader.getString(R.string.incorrect_pattern_text));
                    new DelayTask(this, this.incorrectLayout).execute(new Void[0]);
                }
            }
        }
        // Runs after every branch and replaces the reset posted in the short and mismatch
        // branches, so one clear is pending when this returns and the drawing is cleared after the
        // delay unless a new one starts first.
        this.postReset(this.patternView);
    }

    /**
     * Cancels any pending clear once the pattern view reports it was cleared.
     */
    public final void onPatternCleared() {
        patternView.removeCallbacks(this.resetRunnable);
    }

    @Override
    protected final View createContentView() {
        final boolean isPortrait = CheckoutSession.getInstance().getBoolean("IS_PORTRAIT");
        final boolean forcePortrait = CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT");
        final boolean rtl = CheckoutSession.isRtlLanguage();
        final boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
        final LinearLayout root = new LinearLayout(this.getContext());
        final LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(rootParams);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(-1118482);
        final int spacing = DimenUtils.dpToPx(10);
        final TextView titleView = new TextView(this.getContext());
        titleView.setId(34);
        titleView.setText(ResourceLoader.getString(R.string.secure_payment));
        if (isTablet) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
            titleView.setPadding(DimenUtils.dpToPx(30), DimenUtils.dpToPx(15), DimenUtils.dpToPx(30), DimenUtils.dpToPx(15));
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            titleView.setPadding(spacing, spacing, spacing, spacing);
        }
        titleView.setTextColor(-14541025);
        titleView.setSingleLine();
        final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (rtl) {
            // Right-aligns the title for right-to-left languages.
            titleParams.gravity = Gravity.RIGHT;
        }
        root.addView(titleView, titleParams);
        root.addView(new DividerView(this.getContext(), false));
        // Finish is created before the layout branch because both branches place it.
        this.finishButton = new ActionButton(this.getContext());
        // The ids 30 to 34 in this method are plain numbers; onClick depends on 31 and 32 staying
        // on the help and Finish buttons.
        this.finishButton.setId(32);
        final LinearLayout contentLayout = new LinearLayout(this.getContext());
        final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout firstColumn = new LinearLayout(this.getContext());
        final LinearLayout secondColumn = new LinearLayout(this.getContext());
        if (!isPortrait && !forcePortrait) {
            // Landscape: two columns side by side
            firstColumn.setOrientation(LinearLayout.VERTICAL);
            firstColumn.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 in both columns gives each exactly half of the row.
            final LinearLayout.LayoutParams firstColumnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            secondColumn.setOrientation(LinearLayout.VERTICAL);
            secondColumn.setGravity(Gravity.CENTER);
            final LinearLayout.LayoutParams secondColumnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(contentLayout, contentParams);
            contentLayout.addView(firstColumn, firstColumnParams);
            contentLayout.addView(secondColumn, secondColumnParams);
        }
        else {
            // Portrait or forced portrait: one centred vertical stack; header, pattern and Finish
            // are added to it further down.
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setGravity(Gravity.CENTER_VERTICAL);
            root.addView(contentLayout, contentParams);
        }
        final LinearLayout headerLayout = new LinearLayout(this.getContext());
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setId(33);
        final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int margin = DimenUtils.dpToPx(5);
        this.instructionText = new TextView(this.getContext());
        final LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        this.instructionText.setText(ResourceLoader.getString(R.string.draw_pattern));
        if (isTablet) {
            // On tablets the header gets 30 dp below it and the instruction a 30 dp left margin.
            headerParams.bottomMargin = DimenUtils.dpToPx(30);
            instructionParams.setMargins(DimenUtils.dpToPx(30), margin, 0, margin);
            this.instructionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        }
        else {
            instructionParams.setMargins(margin, margin, margin, margin);
            this.instructionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        }
        this.instructionText.setGravity(Gravity.CENTER_VERTICAL);
        this.instructionText.setTextColor(-14541025);
        headerLayout.addView(this.instructionText, instructionParams);
        this.helpButton = new ImageButton(this.getContext());
        this.helpButton.setBackgroundDrawable(new InfoButtonDrawable());
        final int helpSize = DimenUtils.dpToPx(30);
        final LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(helpSize, helpSize);
        if (isTablet) {
            helpParams.setMargins(DimenUtils.dpToPx(30), margin, DimenUtils.dpToPx(30), margin);
        }
        else {
            helpParams.setMargins(0, margin, 0, margin);
        }
        this.helpButton.setId(31);
        headerLayout.addView(this.helpButton, helpParams);
        // The pattern view and the three overlays share this RelativeLayout, each centred in it;
        // the overlays are added after the pattern view, so they are drawn over it.
        final RelativeLayout patternContainer = new RelativeLayout(this.getContext());
        final LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        patternContainer.setGravity(Gravity.CENTER);
        patternContainer.setPadding(DimenUtils.dpToPx(3), 0, DimenUtils.dpToPx(3), DimenUtils.dpToPx(3));
        containerParams.gravity = Gravity.CENTER;
        this.patternView = new PatternLockView(this.getContext());
        // The pattern view is fixed at 240 by 240 dp and centred in its container.
        final RelativeLayout.LayoutParams patternParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(240), DimenUtils.dpToPx(240));
        // Only landscape phones use a 10 dp top margin and no bottom margin; portrait, forced
        // portrait and tablets use 20 dp on top and 10 dp below.
        if (!isPortrait && !forcePortrait && !isTablet) {
            patternParams.setMargins(spacing, spacing, spacing, 0);
        }
        else {
            patternParams.setMargins(spacing, DimenUtils.dpToPx(20), spacing, spacing);
        }
        patternParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.patternView.setLayoutParams(patternParams);
        this.patternView.setId(30);
        patternContainer.addView(this.patternView);
        final LinearLayout.LayoutParams finishParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.finishButton.setText(ResourceLoader.getString(R.string.finish));
        final int buttonMargin = DimenUtils.dpToPx(5);
        // In landscape the pattern sits in the first column and the header with Finish in the
        // second; for right-to-left languages the two swap sides.
        if (!isPortrait && !forcePortrait) {
            headerLayout.setPadding(spacing, spacing, spacing, spacing);
            if (!rtl) {
                secondColumn.addView(headerLayout, headerParams);
                secondColumn.addView(this.finishButton, finishParams);
                firstColumn.addView(patternContainer, containerParams);
            }
            else {
                firstColumn.addView(headerLayout, headerParams);
                firstColumn.addView(this.finishButton, finishParams);
                secondColumn.addView(patternContainer, containerParams);
            }
        }
        else {
            // In portrait the header gets no bottom padding and the stack runs header, pattern,
            // Finish.
            headerLayout.setPadding(spacing, spacing, spacing, 0);
            contentLayout.addView(headerLayout, headerParams);
            contentLayout.addView(patternContainer, containerParams);
            contentLayout.addView(this.finishButton, finishParams);
        }
        // Tablets get 30 dp on the sides and top and 10 dp below; phones 10 dp at the sides and 5
        // dp above and below.
        if (isTablet) {
            finishParams.setMargins(DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), DimenUtils.dpToPx(30), spacing);
        }
        else {
            finishParams.setMargins(spacing, buttonMargin, spacing, buttonMargin);
        }
        // Confirm overlay, shown after the first accepted drawing to ask for the redraw.
        this.confirmLayout = new LinearLayout(this.getContext());
        this.confirmLayout.setOrientation(LinearLayout.VERTICAL);
        this.confirmLayout.setGravity(Gravity.CENTER);
        final RelativeLayout.LayoutParams confirmParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        patternContainer.addView(this.confirmLayout, confirmParams);
        final TextView confirmTitle = new TextView(this.getContext());
        confirmTitle.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        confirmTitle.setGravity(Gravity.CENTER);
        confirmTitle.setText(ResourceLoader.getString(R.string.redraw_pattern_title));
        confirmTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34.0f);
        confirmTitle.setTypeface(Typeface.DEFAULT_BOLD);
        confirmTitle.setTextColor(-14695110);
        this.confirmLayout.addView(confirmTitle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView confirmText = new TextView(this.getContext());
        confirmText.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        confirmText.setGravity(Gravity.CENTER);
        confirmText.setText(ResourceLoader.getString(R.string.redraw_pattern_text));
        confirmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        confirmText.setTypeface(Typeface.DEFAULT_BOLD);
        confirmText.setTextColor(-14695110);
        final RelativeLayout.LayoutParams confirmTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmTextParams.topMargin = DimenUtils.dpToPx(5);
        this.confirmLayout.addView(confirmText, confirmTextParams);
        // Saved overlay, shown after a successful save and, unlike the other two, left up by
        // DelayTask.
        this.savedLayout = new LinearLayout(this.getContext());
        this.savedLayout.setOrientation(LinearLayout.VERTICAL);
        this.savedLayout.setGravity(Gravity.CENTER);
        final RelativeLayout.LayoutParams savedParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        savedParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        patternContainer.addView(this.savedLayout, savedParams);
        final TextView savedTitle = new TextView(this.getContext());
        savedTitle.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        savedTitle.setGravity(Gravity.CENTER);
        savedTitle.setText(ResourceLoader.getString(R.string.saved_pattern_title));
        savedTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34.0f);
        savedTitle.setTypeface(Typeface.DEFAULT_BOLD);
        savedTitle.setTextColor(-14695110);
        this.savedLayout.addView(savedTitle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView savedText = new TextView(this.getContext());
        savedText.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        savedText.setGravity(Gravity.CENTER);
        savedText.setText(ResourceLoader.getString(R.string.saved_pattern_text));
        savedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        savedText.setTypeface(Typeface.DEFAULT_BOLD);
        savedText.setTextColor(-14695110);
        final RelativeLayout.LayoutParams savedTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        savedTextParams.topMargin = DimenUtils.dpToPx(5);
        this.savedLayout.addView(savedText, savedTextParams);
        // Incorrect overlay: its title is fixed, while incorrectText is kept in a field because
        // onPatternDetected swaps in the short or mismatch message.
        this.incorrectLayout = new LinearLayout(this.getContext());
        this.incorrectLayout.setOrientation(LinearLayout.VERTICAL);
        this.incorrectLayout.setGravity(Gravity.CENTER);
        final RelativeLayout.LayoutParams incorrectParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        incorrectParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        patternContainer.addView(this.incorrectLayout, incorrectParams);
        final TextView incorrectTitle = new TextView(this.getContext());
        incorrectTitle.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        incorrectTitle.setGravity(Gravity.CENTER);
        incorrectTitle.setText(ResourceLoader.getString(R.string.incorrect_pattern_title));
        incorrectTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
        incorrectTitle.setTypeface(Typeface.DEFAULT_BOLD);
        incorrectTitle.setTextColor(-54272);
        this.incorrectLayout.addView(incorrectTitle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.incorrectText = new TextView(this.getContext());
        this.incorrectText.setShadowLayer(1.5f, 1.5f, 1.5f, Color.WHITE);
        this.incorrectText.setGravity(Gravity.CENTER);
        this.incorrectText.setText(ResourceLoader.getString(R.string.incorrect_pattern_text));
        this.incorrectText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        this.incorrectText.setTypeface(Typeface.DEFAULT_BOLD);
        this.incorrectText.setTextColor(-54272);
        final RelativeLayout.LayoutParams incorrectTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        incorrectTextParams.topMargin = DimenUtils.dpToPx(5);
        this.incorrectLayout.addView(this.incorrectText, incorrectTextParams);
        // All three overlays are still visible at this point; restoreState is what hides them.
        return root;
    }

    /**
     * Writes a fresh snapshot of the drawings, instruction, Finish state, overlay and header
     * visibilities and the lock flag into the static map, replacing any earlier one, so a later
     * forced restoreState on a new instance can rebuild the same screen.
     */
    public final void saveState() {
        PatternDialog.savedState = new HashMap();
        PatternDialog.savedState.put("cosenPattern", this.pattern);
        PatternDialog.savedState.put("cosenPatternString", this.setupPatternString);
        PatternDialog.savedState.put("redrawnPatternString", this.confirmPatternString);
        // Stored as a String; restoreState sets it back as the instruction text.
        PatternDialog.savedState.put("instructionText", this.instructionText.getText().toString());
        PatternDialog.savedState.put("btnExitEnable", this.finishButton.isEnabled());
        PatternDialog.savedState.put("confirmView", this.confirmLayout.getVisibility());
        PatternDialog.savedState.put("incorrectView", this.incorrectLayout.getVisibility());
        PatternDialog.savedState.put("savedView", this.savedLayout.getVisibility());
        // The static flag is saved too, because restoreState resets it to false before reading the
        // snapshot.
        PatternDialog.savedState.put("disableInput", PatternDialog.inputDisabled);
        PatternDialog.savedState.put("instructionVisibility", this.instructionText.getVisibility());
        PatternDialog.savedState.put("btnHelpVisibility", this.helpButton.getVisibility());
        // An open help dialog is only closed and flagged here; restoreState does not reopen it.
        if (this.isHelpShowing()) {
            this.helpDialog.dismiss();
            PatternDialog.helpDismissed = true;
        }
    }

    /**
     * False when help was never opened or its reference was dropped by restoreState.
     */
    public final boolean isHelpShowing() {
        return this.helpDialog != null && this.helpDialog.isShowing();
    }

    /**
     * Builds a new help dialog on each call, with the same title and text as the help button
     * shows.
     */
    public final void showHelp() {
        this.helpDialog = new InfoDialog(this.getContext(), ResourceLoader.getString(R.string.pattern_create_help_title), ResourceLoader.getString(R.string.pattern_create_help_text), true, null, false);
        this.helpDialog.show();
    }

    /**
     * Expects help to have been opened first, by showHelp or the help button, since helpDialog is
     * used without a null check.
     */
    public final void hideHelp() {
        this.helpDialog.dismiss();
    }
}
