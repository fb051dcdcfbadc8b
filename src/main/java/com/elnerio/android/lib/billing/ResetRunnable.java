/*
 * Clears the dialog's drawn pattern when postReset's delayed post fires on the pattern view.
 */
package com.elnerio.android.lib.billing;

final class ResetRunnable implements Runnable {
    final PatternDialog owner;

    ResetRunnable(PatternDialog dialog) {
        owner = dialog;
    }

    public final void run() {
        owner.patternView.clearPattern();
    }
}
