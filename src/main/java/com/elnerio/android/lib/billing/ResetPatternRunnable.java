/*
 * Clears the owner's drawn pattern; scheduleReset posts one shared instance after a delay.
 */
package com.elnerio.android.lib.billing;

final class ResetPatternRunnable implements Runnable {

    final OrderReviewDialog owner;

    ResetPatternRunnable(OrderReviewDialog owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.patternView.clearPattern();
    }
}
