/*
 * Runs when the blocked user presses the retry button. It sends a RememberUserRequest and, on
 * success, clears the session's PIN-required and PIN-set flags. Success and failure both close the
 * owning dialog with result 2.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.request.RememberUserRequest;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.ServerTask;

final class RememberUserTask extends ServerTask {

    /**
     * The constructor sets this to false. When it is true, no request is sent and the session
     * flags are left unchanged, though the dialog still closes.
     */
    boolean skipRequest;
    Context context;
    final OrderReviewDialog owner;

    /**
     * Creates new server task that resets the remembered user's PIN state.
     *
     * @param owner   Owner of instance.
     * @param context Context in the environment.
     */
    protected RememberUserTask(OrderReviewDialog owner, Context context) {
        super(context, ResourceLoader.getString(R.string.connecting));
        this.owner = owner;
        this.context = context;
        this.skipRequest = false;
    }

    @Override
    protected final Object runInBackground(Object[] params) {
        if (this.skipRequest)
            return null;
        return new RememberUserRequest(context, skipRequest).sendRequest();
    }

    @Override
    protected final void handleResult(Object result) {
        if (!this.skipRequest) {
            // The flags are cleared only when a request was actually sent.
            CheckoutSession.getInstance().put("IS_PIN_REQUIRED", false);
            CheckoutSession.getInstance().put("IS_PIN_SET", false);

        }
        owner.dismissWithResult(2);
    }

    @Override
    protected final void handleFailure() {
        owner.dismissWithResult(2);
    }
}
