/*
 * Shows the screen chosen in CheckoutDialog.dismissWithResult once the dialog has fully closed.
 */
package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;

final class DialogResultDismissListener
        implements DialogInterface.OnDismissListener {

    final CheckoutDialog dialog;
    final int resultCode;

    DialogResultDismissListener(CheckoutDialog dialog, int resultCode) {
        this.dialog = dialog;
        this.resultCode = resultCode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Leaving screen 13 or 14 clears the session's IS_SERVER_CALL flag and, unless portrait is
        // forced, lets the sensor set the orientation again.
        if (CheckoutFlow.getInstance().getCurrentScreen() == 14
                || CheckoutFlow.getInstance().getCurrentScreen() == 13) {
            CheckoutSession.getInstance().put("IS_SERVER_CALL", false);
            if (!CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT"))
                ((Activity) CheckoutFlow.getInstance().getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // false is passed here, whereas back navigation passes true only when leaving screen 1.
        CheckoutFlow.getInstance().showScreen(resultCode, false);
    }

}
