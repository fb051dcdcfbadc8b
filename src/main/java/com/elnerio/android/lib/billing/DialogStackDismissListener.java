/*
 * Carries out back navigation for CheckoutDialog.onBackPressed: after the dialog closes it pops
 * the back stack and either shows the earlier screen or ends the checkout.
 */
package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;

final class DialogStackDismissListener
        implements DialogInterface.OnDismissListener {

    final CheckoutDialog dialog;
    final CheckoutFlow navigator;

    DialogStackDismissListener(CheckoutDialog dialog, CheckoutFlow navigator) {
        this.dialog = dialog;
        this.navigator = navigator;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (CheckoutFlow.getInstance().getCurrentScreen() == 14
                || CheckoutFlow.getInstance().getCurrentScreen() == 13) {
            CheckoutSession.getInstance().put("IS_SERVER_CALL", false);
            if (!CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT"))
                ((Activity) CheckoutFlow.getInstance().getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The first pop drops the top entry and the second yields the screen to return to;
        // onBackPressed installs this listener only when the stack holds more than one entry.
        CheckoutFlow.getInstance().getBackStack().pop();
        Integer previousScreen = (Integer) CheckoutFlow.getInstance().getBackStack().pop();

        int screenId = CheckoutFlow.getInstance().getCurrentScreen();
        // From screen 9, back may lead only to screen 6 and any other earlier screen ends the
        // checkout; for example previous 6 shows screen 6, while previous 4 finishes.
        if (screenId == 9 && (previousScreen != 6)) {
            navigator.finishCheckout();
        } else {
            CheckoutFlow.getInstance().showScreen(previousScreen, screenId == 1);
        }
    }

}
