/*
 * Saves the confirmed pattern on the server in the background and drives the dialog around it:
 * before the request it shows the drawing as correct and locks input through the shared static
 * flag; on failure it unlocks input and shows a generic error; on success it records IS_PIN_SET in
 * the session and shows the saved overlay.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.ServerTask;
import com.elnerio.android.lib.d.pattern.DisplayMode;
import com.elnerio.android.lib.request.ServerRequest;

final class PinSaveTask extends ServerTask {
    final PatternDialog owner;

    protected PinSaveTask(PatternDialog dialog, Context context) {
        super(context);
        owner = dialog;
    }

    @Override
    protected final void onPreExecute() {
        this.owner.patternView.setDisplayMode(DisplayMode.Correct);
        this.owner.patternView.disableInput();
        PatternDialog.inputDisabled = true;
        super.onPreExecute();
    }

    @Override
    protected final void handleFailure() {
        // The save failed, so the pattern is unlocked for another try.
        owner.patternView.enableInput();
        PatternDialog.inputDisabled = false;
        CheckoutFlow.getInstance().showError(ResourceLoader.getString(R.string.error_default_message));
    }

    @Override
    protected final void handleResult(Object o) {
        CheckoutSession.getInstance().put("IS_PIN_SET", Boolean.valueOf(true));
        // Input stays locked after success: DelayTask on the saved overlay enables Finish but,
        // unlike the other overlays, never re-enables the pattern.
        owner.postReset(owner.patternView);
        new DelayTask(owner, owner.savedLayout).execute(new Void[0]);
    }

    @Override
    protected final Object runInBackground(Object[] serverRequests) {
        return (Void) ((ServerRequest[]) serverRequests)[0].execute();
    }
}
