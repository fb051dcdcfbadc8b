/*
 * Span that keeps a freshly typed character unmasked. It posts itself to run 1500 ms after
 * creation, and run removes the span so masking returns.
 */
package com.ixrerex.netswipe.sdk.util;

import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.UpdateLayout;

class MaskRevealer extends Handler implements UpdateLayout, Runnable {

    private Spannable spannable;
    PasswordMask mask;
    
    public MaskRevealer(Spannable spannable, PasswordMask mask) {
        this.spannable = spannable;
        this.mask = mask;
        postAtTime(this, SystemClock.uptimeMillis() + 1500);
    }

    public void run() {
        spannable.removeSpan(this);
    }
}
