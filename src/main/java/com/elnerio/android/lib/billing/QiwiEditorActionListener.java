/*
 * Lets the keyboard's Done key or Enter submit the Qiwi form, through the same listener as the pay
 * button.
 */
package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class QiwiEditorActionListener implements TextView.OnEditorActionListener
{
    final QiwiFormView form;

    QiwiEditorActionListener(QiwiFormView form)
    {
        super();
        this.form = form;
    }

    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Any other action returns false, so the text field keeps its default keyboard handling.
        if(actionId != EditorInfo.IME_ACTION_DONE && (event == null
            || event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
            return false;
        form.payClickListener.onClick(form.payButton);
        return true;
    }
}
