/*
 * Focus-change listener that keeps a reference to the form but takes no action, so attaching it
 * leaves focus behaviour as it was.
 */
package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnFocusChangeListener;

@SuppressWarnings("synthetic-access")
final class EmptyFocusListener implements OnFocusChangeListener {

    private final KlarnaForm owner;

    /*package*/ EmptyFocusListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Intentionally does nothing on focus change
    }
}
