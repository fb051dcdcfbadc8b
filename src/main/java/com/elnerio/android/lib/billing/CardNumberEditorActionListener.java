/*
 * Editor-action handler of the card number field. A Next action or an Enter key moves focus to the
 * expiry month input instead of using the default focus search, and any other action falls through
 * unconsumed.
 */
package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
   * The event is null for IME actions, hence the null check. Returning true consumes the action.
   */
  public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
  {
    // "Next" action or Enter key moves focus on
    if ((actionId == EditorInfo.IME_ACTION_NEXT) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
    {
      // Focus goes straight to the month field, so it skips the camera button even when that
      // button shares the number row.
      owner.expMonthInput.requestFocus();
      return true;
    }
    return false;
  }
}
