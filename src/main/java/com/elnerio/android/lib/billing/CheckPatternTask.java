/*
 * Sends a drawn pattern to the server and updates the owning OrderReviewDialog's views with the
 * outcome. handleResult shows the pattern as correct and unlocks the pay button. handleFailure
 * shows the pattern as wrong and counts the miss. The fifth miss turns the pay button into the
 * retry button and shows the block overlay instead of the wrong-pattern overlay.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.view.View;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.request.CheckPinCodeRequest;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.ServerTask;
import com.elnerio.android.lib.d.pattern.DisplayMode;

final class CheckPatternTask extends ServerTask {

    final OrderReviewDialog owner;

    CheckPatternTask(OrderReviewDialog owner, Context context) {
        super(context);
        this.owner = owner;
    }

    protected final Object runInBackground(Object[] params) {
        // Only the first element is sent; onPatternDetected always passes an array with exactly
        // one request.
        return ((CheckPinCodeRequest[]) params)[0].execute();
    }

    /**
     * The result object itself is never read. Setting patternSolved here also keeps input disabled
     * if the dialog is later restored with forcing.
     */
    protected final void handleResult(Object result) {
        owner.patternView.setDisplayMode(DisplayMode.Correct);
        owner.patternView.disableInput();
        owner.patternSolved = true;
        owner.payButton.setEnabled(true);
        owner.instructionText.setText(ResourceLoader.getString(R.string.pattern_check_confirm_text));
        owner.helpButton.setVisibility(View.INVISIBLE);
    }

    protected final void handleFailure() {
        owner.patternView.setDisplayMode(DisplayMode.Wrong);
        owner.scheduleReset(owner.patternView);
        // The count is read before the increment at the end, so counts 0 to 3 show the wrong
        // overlay and the fifth failure, at count 4, blocks.
        if (owner.failedAttempts < 4) {
            owner.errorText.setText(ResourceLoader.getString(R.string.incorrect_pattern_text));
            new PatternFeedbackTask(owner, owner.wrongLayout).execute(new Void[0]);
        } else {
            owner.payButton.setText(ResourceLoader.getString(R.string.pattern_blocked_text));
            // retry button id
            owner.payButton.setId(72);
            owner.payButton.setEnabled(true);
            new PatternFeedbackTask(owner, owner.blockLayout).execute(new Void[0]);
        }

        owner.failedAttempts++;
    }
}
