package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class QiwiEditorActionListener implements TextView.OnEditorActionListener
{
    final QiwiFormView form;

    QiwiEditorActionListener(QiwiFormView qiwiformview)
    {
        super();
        form = qiwiformview;
    }

    public final boolean onEditorAction(TextView textview, int actionId, KeyEvent keyevent)
    {
        if(actionId != EditorInfo.IME_ACTION_DONE && (keyevent == null
            || keyevent.getKeyCode() != KeyEvent.KEYCODE_ENTER))
            return false;
        form.payClickListener.onClick(form.payButton);
        return true;
    }
}
