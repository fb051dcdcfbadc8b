package com.ixrerex.netswipe.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.ixrerex.netswipe.sdk.ocr.LibLoader;

import java.util.List;

/**
 * 
 * Camera helpers that delegate to {@link com.ixrerex.netswipe.sdk.util.CameraSelector} on devices meeting API level 9
 * and fall back to {@link com.ixrerex.netswipe.sdk.util.CameraOpener} on older devices.
 */
public class CameraHelper {

    /**
     * Set by CameraSelector.openCameraById. Below API 9 these keep their defaults.
     */
    public static int orientation                   = 0;
    public static boolean frontFacing               = false;
    /**
     * -1 means no camera opened yet. openNextCamera increments it first, so its first call opens
     * camera 0.
     */
    static int cameraId                             = -1;

    /**
     * Internal helper method to keep track of the current camera id used. The static toplevel variable is updated through the camera open actions.
     * @return the camera id currently used
     */
    public static int getCameraId() {
        return cameraId;
    }

    /**
     * maxPerSecond must be positive, because zero divides by zero. The window is 1000/maxPerSecond
     * ms in integer math, e.g. 5 gives 200 ms. Values above 1000 give a zero window, so the result
     * is always false. A lastTime of 0 counts as never set.
     */
    public static boolean isWithinInterval(int maxPerSecond, long lastTime) {
        if (lastTime == 0)
            return false;
        if ((System.currentTimeMillis() - lastTime) < (1000 / maxPerSecond)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the camera feature is available for the device
     * @param context the application {@link Context}
     * @return the number of cameras on API 9 and later; otherwise zero, if no camera is available and one, if there is at least one camera
     */
    public static int getCameraCount(Context context) {
        // Below API 9 only camera presence can be checked, so any back or front camera counts as
        // one.
        if (LibLoader.requiredAPI(9))
            return CameraSelector.getNumberOfCameras();
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return 1;
        }
        return 0;
    }

    public static boolean supportsTorch(Camera camera) {
        if (camera != null) {
            List<String> flashModes = camera.getParameters().getSupportedFlashModes();
            // FLASH_MODE_ON is accepted as well as FLASH_MODE_TORCH.
            if (flashModes != null && (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) || flashModes.contains(Camera.Parameters.FLASH_MODE_ON))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasFlashFeature(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        }
        return false;
    }

    /**
     * @param cameraId
     *            the id for the camera, when level 9 or later is used
     * @return a new camera instance for API 9 and later and the default device camera for earlier API devices (usually the back-facing camera)
     */
    public static Camera openCamera(int cameraId) {
        if (LibLoader.requiredAPI(9))
            return CameraSelector.openCameraById(cameraId);
        else
            return CameraOpener.openCamera();
    }

    /**
     * @return the next camera on the device (beware of face camera too!) for API 9 and later. On previous API versions this will return the default camera (usually back facing) of the
     *         device.
     */
    public static Camera openNextCamera() {
        if (LibLoader.requiredAPI(9))
            return CameraSelector.openNextCamera();
        else
            return CameraOpener.openCamera();
    }

    /**
     * Picks a supported preview size: with fourByThreeOnly the biggest 4:3 size, otherwise the biggest size within 200 pixels
     * of the desired size, taking the desired size's longer side as width.
     */
    public static Camera.Size chooseSize(Camera camera, Camera.Size desiredSize, boolean fourByThreeOnly) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size resultSize = null;

        // longer side as width, shorter side as height
        int maxW = (desiredSize.width > desiredSize.height) ? desiredSize.width : desiredSize.height;
        int maxH = (desiredSize.width > desiredSize.height) ? desiredSize.height : desiredSize.width;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (int i = 0; i < sizes.size(); i++) {
            // With fourByThreeOnly only exact 4:3 sizes qualify, e.g. 640x480. A later match replaces the
            // kept one only if it is no smaller in both sides.
            if (fourByThreeOnly && ((sizes.get(i).width * 3) == (sizes.get(i).height * 4))) {
                // 4:3 preview size
                if ((resultSize != null && sizes.get(i).width >= resultSize.width && sizes.get(i).height >= resultSize.height) || (resultSize == null)) {
                    resultSize = sizes.get(i);
                    continue;
                }
            } else if (!fourByThreeOnly && (sizes.get(i).width - 200 <= maxW) && (sizes.get(i).width + 200 >= maxW) && (sizes.get(i).height - 200 <= maxH) && (sizes.get(i).height + 200 >= maxH)
                    && ((resultSize != null && sizes.get(i).width >= resultSize.width && sizes.get(i).height >= resultSize.height) || (resultSize == null))) {
                resultSize = sizes.get(i);
                continue;
            }
        }

        // fall back to the first supported preview size
        if (resultSize == null) {
            // The supported list is assumed non-empty.
            resultSize = sizes.get(0);
        }
        return resultSize;
    }

}
