/*
 * Listens for a FINISH_ZOOZ broadcast. When the session's IS_FINISH_CALLBACK flag is true, it runs
 * a DismissTask with a RememberUserRequest for the current checkout activity and dialog. The
 * activity passed to the constructor is stored, but onReceive uses the activity held by
 * CheckoutFlow instead.
 */
package com.elnerio.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DismissTask;
import com.elnerio.android.lib.request.RememberUserRequest;
import com.elnerio.android.lib.request.ServerRequest;

final class FinishReceiver extends BroadcastReceiver
{
    final CheckoutActivity activity;

    FinishReceiver(CheckoutActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Any other action is ignored, and so is a missing or false IS_FINISH_CALLBACK, since
        // getBoolean reads a missing key as false.
        if (("FINISH_ZOOZ".equals(intent.getAction())) && (CheckoutSession.getInstance().getBoolean("IS_FINISH_CALLBACK")))
        {
            // In kiosk mode the user's details are never remembered
            if (CheckoutSession.getInstance().getBoolean("KIOSK_MODE"))
            {
                new DismissTask(CheckoutFlow.getInstance().getActivity(), CheckoutFlow.getInstance().getCurrentDialog()).execute(new ServerRequest[] { new RememberUserRequest(CheckoutFlow.getInstance().getActivity(), false) });
                return;
            }
            // Outside kiosk mode, the remember flag comes from REMEMBER_USER_DETAILS, which is
            // false when unset.
            new DismissTask(CheckoutFlow.getInstance().getActivity(), CheckoutFlow.getInstance().getCurrentDialog()).execute(new ServerRequest[] { new RememberUserRequest(CheckoutFlow.getInstance().getActivity(), CheckoutSession.getInstance().getBoolean("REMEMBER_USER_DETAILS")) });
        }
    }
}
