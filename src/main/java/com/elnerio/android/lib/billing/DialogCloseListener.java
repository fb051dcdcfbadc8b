/*
 * Click handler for the info dialog's close button: any click on the view it is attached to
 * dismisses that dialog.
 */
package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnClickListener;

final class DialogCloseListener implements OnClickListener {

    private final InfoDialog dialog;

    /*package*/ DialogCloseListener(InfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
