/*
 * Reformats the card number field after every edit and puts the cursor back where the user was
 * typing. beforeTextChanged resets the cursor state, and onTextChanged records where the edit
 * happened and whether it was a deletion. afterTextChanged then caps the length, rewrites the text
 * with spacing, moves focus to the next enabled field once the number is complete, and restores
 * the cursor. The watcher detaches itself while it rewrites the text, so its own edit does not
 * call it again.
 */
package com.ixrerex.netswipe.sdk;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;

import com.ixrerex.netswipe.sdk.util.CardNumberFormatter;

class CardNumberFormatWatcher implements TextWatcher {

    private final EnterCardDetailsActivity activity;

    /**
     * Cursor index to restore after formatting; -1 means the cursor is left where the rewrite puts
     * it.
     */
    private int cursorPosition;

    private boolean deleting;

    CardNumberFormatWatcher(final EnterCardDetailsActivity activity) {
        this.activity = activity;
        cursorPosition = -1;
        deleting = false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fewer characters after than before means a deletion, so the cursor stays at the edit
        // start. An insertion in the middle puts it after the inserted text, and an append at the
        // end leaves -1.
        if (before > count) {
            cursorPosition = start;
            deleting = true;
        } else if (start + count < s.length()) {
            cursorPosition = start + count;
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        cursorPosition = -1;
        deleting = false;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        final StringBuilder input = new StringBuilder(s);
        // The length cap is derived from the current input and set as the field's only filter
        // before the formatted text is written back.
        final int maxLength = CardNumberFormatter.getMaxLength(input, true);
        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        activity.cardNumberField.getTextField().setFilters(filters);

        // Removed so that the clear and append below do not re-enter this method; it is added back
        // straight after.
        activity.cardNumberField.getTextField().removeTextChangedListener(this);

        final StringBuilder formatted = CardNumberFormatter.format(input);
        s.clear();
        s.append(formatted);

        activity.cardNumberField.getTextField().addTextChangedListener(this);
        activity.validateFields();

        if (s.length() == maxLength) {
            if (activity.expiryInputEnabled) {
                activity.expiryField.focusField();
            } else if (activity.cvcInputEnabled) {
                activity.cvcField.focusField();
            }
        }

        if (cursorPosition != -1 && cursorPosition < formatted.length()) {
            // While typing, a cursor that lands on or just after a space is pushed one further so
            // it skips the separator; deletions leave it at the edit point.
            if (s.charAt(cursorPosition) == ' ' && !deleting || cursorPosition - 1 > 0 && s.charAt(cursorPosition - 1) == ' ' && !deleting) {
                cursorPosition++;
            }
            Selection.setSelection(s, cursorPosition);
            activity.validateFields();
        }

        formatted.delete(0, formatted.length());
    }
}
