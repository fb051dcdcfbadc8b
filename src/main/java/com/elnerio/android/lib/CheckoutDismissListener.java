package com.elnerio.android.lib;

import android.content.DialogInterface;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;

final class CheckoutDismissListener
    implements DialogInterface.OnDismissListener
{
    final CheckoutActivity activity;

    CheckoutDismissListener(CheckoutActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Any dismissal, whether by the user or by code, ends the whole checkout. The activity is
     * finished here too, because an error shown before the flow is attached leaves the flow
     * without it.
     */
    public final void onDismiss(DialogInterface dialog)
    {
        CheckoutFlow.getInstance().finishCheckout();
        this.activity.finish();
    }
}
