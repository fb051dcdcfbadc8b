package com.elnerio.android.lib.cardsupport;

import android.text.method.DigitsKeyListener;

/**
 * Key listener of the CVV field: digits only, on the number keypad.
 */
public final class CvvKeyListener extends DigitsKeyListener {
}
