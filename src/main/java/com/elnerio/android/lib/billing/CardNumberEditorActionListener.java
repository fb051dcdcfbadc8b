package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.widget.TextView;

final class CardNumberEditorActionListener
  implements TextView.OnEditorActionListener
{
  final CreditCardFormView owner;

  CardNumberEditorActionListener(CreditCardFormView formView)
  {
    owner = formView;
  }

  /**
   * Action 5 is IME_ACTION_NEXT and key 66 is KEYCODE_ENTER. The event is null for IME actions,
   * hence the null check. Returning true consumes the action.
   */
  public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
  {
    // "Next" action or Enter key moves focus on
    if ((actionId == 5) || ((event != null) && (event.getKeyCode() == 66)))
    {
      owner.expMonthInput.requestFocus();
      return true;
    }
    return false;
  }
}
