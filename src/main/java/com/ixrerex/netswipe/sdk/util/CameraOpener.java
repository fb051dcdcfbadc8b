/*
 * Opens the default camera with Camera.open, returning null when opening throws.
 */
package com.ixrerex.netswipe.sdk.util;

import android.hardware.Camera;

class CameraOpener {

    static Camera openCamera() {
        try {
            return Camera.open();
        } catch (Exception e) {
            return null;
        }
    }
}
