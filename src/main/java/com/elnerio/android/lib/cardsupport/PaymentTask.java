/*
 * Fetches the e-wallet payment status for one source id and acts on the returned category.
 * handleResult either clears the selected fund source and dismisses the current dialog, or
 * finishes the session with the data and dismisses the callback dialog. handleFailure passes the
 * error to the pending action along with the session's selected fund source.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.util.Log;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.billing.CheckoutDialog;
import com.elnerio.android.lib.model.DwollaFundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.request.GetEWalletStatusRequest;

import java.util.List;

/**
 * Asynchronous task that retrieves the e-wallet payment status from the server.
 *
 */
public final class PaymentTask extends ServerTask
{
    private CheckoutDialog callback;
    private String sourceId;

    public PaymentTask(final Context context, final String sourceId, final CheckoutDialog callback)
    {
        super(context);
        this.sourceId = sourceId;
        this.callback = callback;
    }

    /**
     * Notify the user and start the pending action with the result and suffix.
     */
    @Override
    protected void handleFailure()
    {
        String errorMessage = error.getMessage();
        Log.d("GeneralAsyncTask", String.valueOf(errorMessage));

        String failureMessageSuffix = CheckoutSession.getInstance().getString("ERROR_MESSAGE_SUFFIX");
        if (!MoneyFormat.isEmpty(failureMessageSuffix))
        {
            errorMessage += (" " + failureMessageSuffix);
        }

        // The selection comes from the session, not from this task, and must be a DwollaFundSource
        // or null for the cast to pass.
        DwollaFundSource selectedFundSource = (DwollaFundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
        CheckoutFlow.getInstance().startPendingAction(errorMessage, selectedFundSource, this.context);
    }

    /**
     * Determine how to handle the result. If pending or failed, clear the selected fund source and
     * dismiss the current dialog. Otherwise finish with the result and dismiss the callback dialog.
     */
    @Override
    protected void handleResult(final Object result)
    {
        KeyValueEntry data = (KeyValueEntry) result;
        // Categories not listed in either group fall through with no action.
        switch (data.getCategory())
        {
            case Pending:
            case Failed:
                // The selection is cleared in both cases. This branch dismisses the flow's current
                // dialog rather than this task's callback.
                final List fundSources = CheckoutSession.getInstance().getFundSources();
                CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", null);
                // The dismiss result depends on whether any fund sources remain
                if (!fundSources.isEmpty())
                {
                    CheckoutFlow.getInstance().getCurrentDialog().dismissWithResult(6);
                } else
                {
                    CheckoutFlow.getInstance().getCurrentDialog().dismissWithResult(9);
                }
                break;
                
            case Succeed:
            case AuthorizationProcess:
            case POSCanceled:
            case TPCPending:
            case UserRejected:
                // The session is finished first. When a callback action is set and
                // IS_FINISH_CALLBACK is on, the method returns here and leaves the callback dialog
                // open.
                CheckoutSession.getInstance().finishWithResult(data);
                if ((CheckoutSession.getInstance().getString("CALLBACK_ACTION") != null) && CheckoutSession.getInstance().getBoolean("IS_FINISH_CALLBACK"))
                {
                    return;
                }
                
                // Otherwise IS_PIN_REQUIRED selects dismiss code 5, else 4.
                if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED"))
                {
                    this.callback.dismissWithResult(5);
                } else
                {
                    this.callback.dismissWithResult(4);
                }
                break;
        }
    }

    @Override
    protected Object runInBackground(final Object[] parameters)
    {
        // The task parameters are ignored; the source id from the constructor selects the status.
        return (new GetEWalletStatusRequest(this.context, this.sourceId)).execute();
    }
}
