/*
 * Dismiss listener that makes the given view clickable again when the dialog it is set on closes.
 * Both references are fixed at construction.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.view.View;

/**
 * Restores clicks on the terms link once its web dialog is dismissed, by any route.
 */
final class TermsDismissListener implements OnDismissListener {

    private final KlarnaTermsSpan span;
    private final View view;

    /*package*/ TermsDismissListener(KlarnaTermsSpan span, View view) {
        this.span = span;
        this.view = view;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        view.setClickable(true);
    }
}
