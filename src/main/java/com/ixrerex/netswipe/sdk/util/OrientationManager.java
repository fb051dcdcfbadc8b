/*
 * Tracks the device orientation for an activity and sets its requested screen orientation. The
 * constructor works out the display's natural orientation and applies a pinned orientation for the
 * NONE and PSEUDO lock modes. It then remaps the orientation declared for the activity into a
 * concrete request. Afterwards onSensorOrientation drives currentOrientation, applyLock turns it
 * into a request in NATIVE mode, and the isDisplay methods read the live display rotation instead.
 * Landscape-natural tablets shift every rotation mapping by a quarter turn, while phones use the
 * portrait-natural mappings.
 */
package com.ixrerex.netswipe.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.ixrerex.netswipe.sdk.enums.DeviceOrientation;
import com.ixrerex.netswipe.sdk.enums.LockMode;

public class OrientationManager {
    
    private boolean tabletDevice = false;
    /**
     * Sensor-driven state. It starts from the display rotation and afterwards changes only in
     * onSensorOrientation.
     */
    private DeviceOrientation currentOrientation;
    private LockMode lockMode;
    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, set once at construction.
     */
    private int naturalOrientation;
    
    /**
     * Value last requested by the constructor, or the declared value when no branch changed it;
     * isFixedOrientation reads it.
     */
    private int screenOrientation;
    private Activity activity;
    
    public OrientationManager(Activity activity, LockMode mode) {
        lockMode = mode;
        tabletDevice = DisplayUtils.isTablet(activity);
        this.activity = activity;
        // Computed before any setRequestedOrientation call, from the rotation and configuration
        // the activity has at that moment.
        naturalOrientation = computeNaturalOrientation(activity);
        if (isLockMode(LockMode.NONE) || isLockMode(LockMode.PSEUDO)) {
            // NONE and PSEUDO start pinned: landscape only on a landscape-natural tablet, portrait
            // otherwise. The remapping below can still request a different value.
            this.activity.setRequestedOrientation(tabletDevice && getNaturalOrientation() == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        currentOrientation = computeOrientation();
        try {
            // Reads the screenOrientation declared for this activity. Values that no branch below
            // matches, such as PORTRAIT or LANDSCAPE, are kept as declared with no further
            // request.
            screenOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup takes the UNSPECIFIED branch below.
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        // BEHIND and FULL_SENSOR both become SENSOR on every device.
        if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
            // When auto-rotate is off, or the setting is missing so the default 0 is read, the
            // orientation the display shows now is pinned. On a phone ROTATION_90 gives LANDSCAPE
            // and ROTATION_270 gives REVERSE_LANDSCAPE; on a landscape-natural tablet ROTATION_90
            // gives REVERSE_PORTRAIT.
            if(Settings.System.getInt(this.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                Display display = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation  = display.getRotation();
                // Every rotation constant has a case, so this default is kept only for an unknown
                // rotation value.
                int staticOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        staticOrientation = tabletDevice && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        staticOrientation = tabletDevice && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        staticOrientation = tabletDevice && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        staticOrientation = tabletDevice && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                }
                this.activity.setRequestedOrientation(staticOrientation);
                screenOrientation = staticOrientation;
            } else {
                // With auto-rotate on, tablets get FULL_SENSOR, which allows all four sides, and
                // phones get SENSOR.
                if(tabletDevice) {
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                } else {
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }
            }
        } else if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
    
    /**
     * E.g. a device at ROTATION_0 showing a landscape configuration, or at ROTATION_90 showing
     * portrait, is landscape-natural. Any other combination, including square or undefined
     * configurations, yields portrait.
     */
    private int computeNaturalOrientation(Activity activity) {
        WindowManager windowManager =  (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int natural = Configuration.ORIENTATION_PORTRAIT;
        // the natural orientation is landscape when the current configuration disagrees with the rotation
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            natural = Configuration.ORIENTATION_LANDSCAPE;
        }
        return natural;
    }
    
    /**
     * Reads the live display rotation on each call. The portrait-natural mapping is 0 PORTRAIT, 90
     * LANDSCAPE, 180 INVERTED_PORTRAIT and 270 INVERTED_LANDSCAPE. A landscape-natural tablet gets
     * 0 LANDSCAPE, 90 INVERTED_PORTRAIT, 180 INVERTED_LANDSCAPE and 270 PORTRAIT.
     */
    public DeviceOrientation computeOrientation() {
        DeviceOrientation orientation = DeviceOrientation.PORTRAIT;
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        switch(display.getRotation()) {
            case Surface.ROTATION_0:
                orientation = tabletDevice && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ? DeviceOrientation.LANDSCAPE : DeviceOrientation.PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = tabletDevice && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ? DeviceOrientation.INVERTED_PORTRAIT : DeviceOrientation.LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = tabletDevice && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ? DeviceOrientation.INVERTED_LANDSCAPE : DeviceOrientation.INVERTED_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = tabletDevice && naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ? DeviceOrientation.PORTRAIT : DeviceOrientation.INVERTED_LANDSCAPE;
                break;
        }
        return orientation;
    }
    
    public boolean isLockMode(LockMode mode) {
        if (lockMode == mode) {
            return true;
        }
        return false;
    }
    
    public boolean isTablet() {
        return tabletDevice;
    }
    
    public DeviceOrientation getOrientation() {
        return currentOrientation;
    }
    
    public boolean isOrientation(DeviceOrientation orientation) {
        if (currentOrientation == orientation) {
            return true;
        }
        return false;
    }
    
    /**
     * Takes an angle in degrees and changes currentOrientation only inside 10-degree windows
     * around 0, 90, 180 and 270. Angles in between keep the last state. An angle near 90 gives
     * INVERTED_LANDSCAPE and one near 270 gives LANDSCAPE.
     */
    public void onSensorOrientation(int orientation) {
        if (isTablet()) {
            if (getNaturalOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape-natural tablets shift the angle back a quarter turn, e.g. 0 becomes (0
                // - 90 + 360) % 360 = 270, read as LANDSCAPE, and 90 becomes 0, read as PORTRAIT.
                orientation -= 90;
                orientation = (orientation + 360) % 360;
            }
        }
        // The window wraps around 0: 356 to 359 and 0 to 4 qualify, and so does any negative angle
        // that reaches this check.
        if ((orientation > 355 || orientation < 5) && currentOrientation != DeviceOrientation.PORTRAIT) {
            currentOrientation = DeviceOrientation.PORTRAIT;
            return;
        }
        // If the state already matches, its check fails. The remaining windows are disjoint from
        // it and cannot match either, so nothing changes.
        if (orientation > 85 && orientation < 95 && currentOrientation != DeviceOrientation.INVERTED_LANDSCAPE) {
            currentOrientation = DeviceOrientation.INVERTED_LANDSCAPE;
            return;
        }
        if (orientation > 175 && orientation < 185 && currentOrientation != DeviceOrientation.INVERTED_PORTRAIT) {
            currentOrientation = DeviceOrientation.INVERTED_PORTRAIT;
            return;
        }
        if (orientation > 265 && orientation < 275 && currentOrientation != DeviceOrientation.LANDSCAPE) {
            currentOrientation = DeviceOrientation.LANDSCAPE;
            return;
        }
    }
    
    /**
     * isPortrait and isLandscape use the sensor-driven state, while the isDisplay variants below
     * recompute from the display rotation, so the two can disagree.
     */
    public boolean isPortrait() {
        if (currentOrientation == DeviceOrientation.PORTRAIT || currentOrientation == DeviceOrientation.INVERTED_PORTRAIT) {
            return true;
        }
        return false;
    }
    
    public boolean isLandscape() {
        if (currentOrientation == DeviceOrientation.LANDSCAPE || currentOrientation == DeviceOrientation.INVERTED_LANDSCAPE) {
            return true;
        }
        return false;
        
    }
    
    /**
     * Recomputes from the display, e.g. a phone at ROTATION_180 reports INVERTED_PORTRAIT, which
     * counts as portrait.
     */
    public boolean isDisplayPortrait() {
        DeviceOrientation orientation = computeOrientation();
        if (orientation == DeviceOrientation.PORTRAIT || orientation == DeviceOrientation.INVERTED_PORTRAIT) {
            return true;
        }
        return false;
    }
    
    public boolean isDisplayLandscape() {
        DeviceOrientation orientation = computeOrientation();
        if (orientation == DeviceOrientation.LANDSCAPE || orientation == DeviceOrientation.INVERTED_LANDSCAPE) {
            return true;
        }
        return false;
    }
    
    public boolean isInverted() {
        if (currentOrientation == DeviceOrientation.INVERTED_PORTRAIT || currentOrientation == DeviceOrientation.INVERTED_LANDSCAPE) {
            return true;
        }
        return false;
    }
    
    /**
     * Only NATIVE mode requests anything: the tracked orientation becomes a pinned request.
     * Inverted portrait is requested only on tablets, and phones get plain portrait for it.
     */
    public void applyLock() {
        if (!isLockMode(LockMode.NATIVE)) {
            return;
        }
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (currentOrientation == DeviceOrientation.PORTRAIT) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (currentOrientation == DeviceOrientation.INVERTED_PORTRAIT) {
            orientation = isTablet() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (currentOrientation == DeviceOrientation.LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (currentOrientation == DeviceOrientation.INVERTED_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        activity.setRequestedOrientation(orientation);
    }
    
    public int getNaturalOrientation() {
        return naturalOrientation;
    }
    
    /**
     * True when the device has no menu key, so the system draws its own bars on the screen and the
     * scan screen hides its bars to keep room for the preview.
     */
    public boolean hasSystemBars() {
        return !ViewConfiguration.get(activity).hasPermanentMenuKey();
    }
    
    /**
     * True for the sensor-driven values stored by the constructor. That constructor turns
     * SENSOR_PORTRAIT and SENSOR_LANDSCAPE into fixed ones, and FULL_SENSOR stays only on tablets
     * with auto-rotate on.
     */
    public boolean isFixedOrientation() {
        int[] fixedOrientations = new int[]{ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
        for(int i = 0, length = fixedOrientations.length; i < length; i++) {
            if(fixedOrientations[i] == screenOrientation) {
                return true;
            }
        }
        return false;
    }
}
