/*
 * Restarts the camera through the orientation listener's activity by releasing it first and then
 * reopening it.
 */
package com.ixrerex.netswipe.sdk;

class OrientationRelayoutTask implements Runnable {

    private final ScanCardOrientationListener orientationListener;

    OrientationRelayoutTask(final ScanCardOrientationListener orientationListener) {
        this.orientationListener = orientationListener;
    }

    @Override
    public void run() {
        orientationListener.activity.releaseCamera();
        orientationListener.activity.openCamera();
    }
}
