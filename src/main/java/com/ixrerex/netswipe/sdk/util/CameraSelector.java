/*
 * Camera access for API 9 and later that records the chosen id, facing and sensor orientation in
 * CameraHelper's static fields before opening.
 */
package com.ixrerex.netswipe.sdk.util;

import android.hardware.Camera;

class CameraSelector {

    static Camera openNextCamera() {
        try {
            int numberCameras = Camera.getNumberOfCameras();
            if (numberCameras <= 0)
                return null;
            // Cycles through ids. cameraId starts at -1, so the first call opens 0, and with two
            // cameras later calls open 1, 0, 1.
            CameraHelper.cameraId++;
            if (CameraHelper.cameraId >= numberCameras) {
                CameraHelper.cameraId = 0;
            }
            return openCameraById(CameraHelper.cameraId);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    static Camera openCameraById(int cameraId) {
        int numberCameras = Camera.getNumberOfCameras();
        if (numberCameras <= 0)
            cameraId = 0;
        // An id at or past the count falls back to 0, e.g. id 3 with two cameras opens camera 0.
        if (cameraId >= numberCameras) {
            cameraId = 0;
        }
        CameraHelper.cameraId = cameraId;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        CameraHelper.frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        CameraHelper.orientation = info.orientation;
        return Camera.open(CameraHelper.cameraId);
    }
}
