/*
 * Re-enables the link view once the consent web dialog closes, undoing the setClickable(false)
 * applied when the link opened that dialog.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.view.View;

final class ConsentDismissListener implements OnDismissListener {

    private final ConsentSpan span;
    private final View view;

    /*package*/ ConsentDismissListener(ConsentSpan span, View view) {
        this.span = span;
        this.view = view;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        view.setClickable(true);
    }
}
