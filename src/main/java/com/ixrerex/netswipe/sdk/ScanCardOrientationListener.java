/*
 * Reacts to sensor orientation readings on the scan screen. Each known reading is passed to the
 * orientation manager, and if the orientation changed while pseudo lock mode is on, the views are
 * rotated from the previous orientation. With a fixed orientation and an open camera, entering
 * landscape or inverted landscape posts a task that reopens the camera on the activity's handler.
 * On naturally portrait devices, entering portrait or inverted portrait does the same.
 */
package com.ixrerex.netswipe.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import com.ixrerex.netswipe.sdk.enums.DeviceOrientation;
import com.ixrerex.netswipe.sdk.enums.LockMode;

class ScanCardOrientationListener extends OrientationEventListener {

    /**
     * Package-visible so posted tasks such as OrientationRelayoutTask can reach the activity.
     */
    final ScanCardActivity activity;

    ScanCardOrientationListener(final ScanCardActivity activity, Context context, int rate) {
        super(context, rate);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // ignore events without a known orientation
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        // remember last orientation and set new one
        final DeviceOrientation lastOrientation = activity.orientationManager.getOrientation();
        // The previous orientation was read just above, so this update can be compared against it.
        activity.orientationManager.onSensorOrientation(orientation);

        if (!activity.orientationManager.isOrientation(lastOrientation) && activity.orientationManager.isLockMode(LockMode.PSEUDO)) {
            // trigger pseudo rotation
            activity.rotateViews(lastOrientation);
        }

        // Camera re-initialization follows here:

        if (!activity.orientationManager.isFixedOrientation()) {
            return;
        }

        // skip if there is no camera
        if (ScanCardActivity.camera == null) {
            return;
        }

        // Only entering one of the checked orientations counts, so repeated readings in the same
        // landscape orientation do not restart the camera.
        boolean reinitCamera = false;
        // device top/bottom changed
        if ((lastOrientation != DeviceOrientation.INVERTED_LANDSCAPE && activity.orientationManager.getOrientation() == DeviceOrientation.INVERTED_LANDSCAPE) || (lastOrientation != DeviceOrientation.LANDSCAPE && activity.orientationManager.getOrientation() == DeviceOrientation.LANDSCAPE)) {
            reinitCamera = true;
        } else if (activity.orientationManager.getNaturalOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // device top/bottom changed
            if ((lastOrientation != DeviceOrientation.INVERTED_PORTRAIT && activity.orientationManager.getOrientation() == DeviceOrientation.INVERTED_PORTRAIT) || (lastOrientation != DeviceOrientation.PORTRAIT && activity.orientationManager.getOrientation() == DeviceOrientation.PORTRAIT)) {
                reinitCamera = true;
            }
        }

        if (reinitCamera) {
            // Posted to the activity's handler rather than run inside this sensor callback.
            activity.handler.post(new OrientationRelayoutTask(this));
        }
    }
}
