/*
 * Posted to a Handler by the timer so the owning button redraws on that handler's thread.
 */
package com.ixrerex.netswipe.sdk.ui;

class InvalidateTask implements Runnable {

    final PieTimer timer;
    
    InvalidateTask(PieTimer timer) {
        this.timer = timer;
    }
    
    public void run() {
        timer.owner.invalidate();
    }
}
