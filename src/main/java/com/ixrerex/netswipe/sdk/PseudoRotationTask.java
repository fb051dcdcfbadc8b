/*
 * In pseudo lock mode, moves the card frame to match the angle of the current orientation; in any
 * other mode, running it does nothing.
 */
package com.ixrerex.netswipe.sdk;

import com.ixrerex.netswipe.sdk.enums.LockMode;
import com.ixrerex.netswipe.sdk.util.ViewAnimator;

class PseudoRotationTask implements Runnable {

    private final ScanCardActivity activity;

    PseudoRotationTask(final ScanCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.orientationManager.isLockMode(LockMode.PSEUDO)) {
            // perform a rotation based on the current orientation
            ViewAnimator.moveCardFrame(activity.orientationManager.getOrientation().getAngle(), activity.cardFrame);
        }
    }
}
