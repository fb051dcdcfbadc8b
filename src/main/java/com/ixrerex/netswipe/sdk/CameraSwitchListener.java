/*
 * Switches to the next camera when the button is clicked, keeping the button disabled until a
 * handler post re-enables it. On success the camera id is saved under "camera" in the "data"
 * preferences, pulses are paused and flash is shown off. Either way the camera is reopened and the
 * pre-draw listener is re-added.
 */
package com.ixrerex.netswipe.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.ixrerex.netswipe.sdk.ui.NetswipeStrings;
import com.ixrerex.netswipe.sdk.util.CameraHelper;

/**
 * handle switching of the camera
 */
class CameraSwitchListener implements OnClickListener {
	
	/**
	 * The main activity
	 */
	final ScanCardActivity activity;
	
	/**
	 * Constructor.
	 * @param act The main activity
	 */
	CameraSwitchListener(final ScanCardActivity act){
		activity = act;
	}

	@Override
	public void onClick(View v) {
		v.setEnabled(false);
		try {
			activity.releaseCamera();
			Camera prevCamera = ScanCardActivity.camera;
			ScanCardActivity.camera = CameraHelper.openNextCamera();
			if (ScanCardActivity.camera == null) {
				// With no further camera, the earlier reference is put back and openCamera below
				// still runs.
				ScanCardActivity.camera = prevCamera;
				Toast.makeText(activity, NetswipeStrings.getString(activity, "no_camera"), 
						Toast.LENGTH_LONG).show();
			} else {
				SharedPreferences pref = activity.getSharedPreferences("data", 
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("camera", CameraHelper.getCameraId());
				edit.commit();
				if(activity.periodicScanThread != null){
					activity.periodicScanThread.setPaused(true);
				}
				activity.actionBar.setFlashOn(false);
			}
			activity.openCamera();
			
			activity.previewSurface.getViewTreeObserver().addOnPreDrawListener(activity.preDrawListener);
		} finally {
			// Posting from finally re-enables the button even when a step above throws.
			activity.handler.post(new ViewEnableRunnable(this, v));
			
		}
	}
	
}
