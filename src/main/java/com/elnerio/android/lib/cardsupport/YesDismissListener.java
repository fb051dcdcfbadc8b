/*
 * After the error prompt closes on Yes, clears SELECTED_FUND_SOURCE in the session. It then closes
 * the current checkout dialog with 6 when the session lists any fund source other than the failed
 * one, or with 9 otherwise.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.FundSource;

import java.util.List;

final class YesDismissListener implements OnDismissListener {
    final YesClickListener yesListener;

    YesDismissListener(YesClickListener listener) {
        yesListener = listener;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        List fundSources = CheckoutSession.getInstance().getFundSources();
        CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", null);
        // check if there is a fund source other than the failed one
        if (!fundSources.isEmpty() && (fundSources.size() != 1 || (((FundSource) fundSources.get(0)).getFundSourceId() != ConfirmDialog.fundSource.getFundSourceId()))) {
            CheckoutFlow.getInstance().getCurrentDialog().dismissWithResult(6);
        } else {
            CheckoutFlow.getInstance().getCurrentDialog().dismissWithResult(9);
        }
    }
}
