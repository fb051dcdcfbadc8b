/*
 * Processes camera preview frames for card scanning. The first frame after showPreview reveals the
 * preview and overlay and enables orientation tracking. Later frames, unless throttled or after
 * recognition, go to the OCR engine, whose result drives the edge indicators, the isCameraReady
 * flag polled by PeriodicScanThread, and autofocus, which ScanAutoFocusListener ends. On
 * recognition while not focusing and with the device still, the preview stops, feedback is given,
 * the frame is drawn over the surface and a cropped image is broadcast. Every path that keeps
 * scanning stores a new buffer from obtainPreviewBuffer.
 */
package com.ixrerex.netswipe.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import com.ixrerex.netswipe.sdk.enums.DeviceOrientation;
import com.ixrerex.netswipe.sdk.enums.LockMode;
import com.ixrerex.netswipe.sdk.ocr.ProcessedImage;
import com.ixrerex.netswipe.sdk.util.CameraHelper;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;
import com.ixrerex.netswipe.sdk.log.Logger;
import com.ixrerex.ocr.impl.smartEngines.swig.CardDetectionResult;

import java.util.Arrays;

/**
 * handle camera preview frames
 */
class ScanPreviewCallback implements PreviewCallback {
	
	/**
	 * The main activity.
	 */
	final ScanCardActivity activity;
	
	/**
	 * Constructor
	 * @param act The main activity
	 */
	ScanPreviewCallback(final ScanCardActivity act){
		activity = act;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// showPreview is cleared at the end of this block, so the reveal runs once each time the
		// flag is set; orientationEnabled lets the success path disable the listener only if it
		// was enabled.
		if(activity.showPreview){
			//set the SurfaceView and the card-outline
			activity.previewSurface.setBackgroundColor(Color.TRANSPARENT);
			activity.cardOverlay.setVisibility(View.VISIBLE);
			
			activity.orientationListener.enable();
	        activity.orientationEnabled = true;
			
			activity.showPreview = false;
		}
		
		//check whether engine is present and camera should be available
		if (activity.ocrEngine != null && ScanCardActivity.camera != null && !activity.isInForeground) {
			// Frames are skipped while isWithinInterval holds for lastFrameTime, which is stamped
			// after each analysed frame but not on the null-result return.
			if (!CameraHelper.isWithinInterval(7, activity.lastFrameTime)) {
				//access detection results
				final CardDetectionResult ocrCardDetectionResult = activity.ocrEngine.feedNextImageData(
					activity.previewSize, activity.previewSurface, 
					activity.orientationManager, data, 
					ScanCardActivity.defaultPreviewWidth, ScanCardActivity.defaultPreviewHeight);
				// A null result ends the frame early: the buffer is renewed and lastFrameTime is
				// not updated.
				if (ocrCardDetectionResult == null) {
					Logger.error("ScanCardActivity", "ocrCardDetectionResult is null"); //$NON-NLS-1$
					activity.previewBuffer = activity.obtainPreviewBuffer(activity.previewBuffer, activity.previewSize, ScanCardActivity.camera);
					return;
				}
				activity.cardOverlay.setStepVisibility(
					ocrCardDetectionResult.isLeftEdgeDetected(), ocrCardDetectionResult.isTopEdgeDetected(), 
					ocrCardDetectionResult.isRightEdgeDetected(), ocrCardDetectionResult.isBottomEdgeDetected());
				activity.isCameraReady = ocrCardDetectionResult.isCameraReady();
	
				// Autofocus starts only if it is supported, not already running and asked for by
				// the engine, and only 1000 ms after the last one. isFocusing also blocks
				// recognition until the focus callback clears it.
				if (activity.autoFocusSupported && !activity.isFocusing && ocrCardDetectionResult.isFocusNeeded() 
						&& System.currentTimeMillis() - activity.lastFocusTime > 1000) {
					Logger.debug("ScanCardActivity", "autoFocus start");
					ScanCardActivity.camera.autoFocus(activity.autoFocusCallback);
					activity.isFocusing = true;
				}
				
				//OCR successfully performed?
				if (!activity.isFocusing && ocrCardDetectionResult.isCardRecognized() && 
						activity.sensorHelper.isStill()) {
					activity.cardOverlay.setOnTouchListener(null);
					//set the "in foreground" indicator. This blocks all future frames from processing.
					activity.isInForeground = true;
					//stop the preview to prevent any further processing
					ScanCardActivity.camera.stopPreview();
					
					//fetch the recognized frame from the OCR engine
					byte[] frame = activity.ocrEngine.getFrame(ocrCardDetectionResult.getFrameId());
					
					activity.previewBuffer = null;
					// The lock is applied before the crop, matrix and orientation extra below, all
					// of which read orientationManager.
					activity.orientationManager.applyLock();
					if (activity.orientationEnabled) {
						activity.orientationListener.disable();
					}
	
					// setPreviewDisplay(null) runs later through the handler inside
					// PreviewDisplayClearer, not in this callback.
					activity.handler.post(new PreviewDisplayClearer(this));
	
					//reset scanning frame
					activity.cardGuide.applyAlpha(1.0f, true);
					//disable the action bar
					activity.actionBar.setMenuEnabled(false);
	
					//vibrate the device, if  allowed
					if (activity.vibrateEnabled) {
						// Any exception from vibrating is caught and ignored, and processing
						// continues.
						try {
							((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
						}
						catch (Exception e) {
							
						}
						
					}
	
					//play a sound, if provided
					if (activity.playSoundId != -1) {
						try {
							MediaPlayer mp = MediaPlayer.create(activity, activity.playSoundId);
							// The player releases itself on completion through
							// PlayerReleaseListener.
							mp.setOnCompletionListener(new PlayerReleaseListener(this));
							mp.start();
						}
						catch (Exception e) {
							
						}
					}
	
					//hide the following views that might disturb the animation
					activity.cardOverlay.setCornerVisibility(false);
					activity.cardOverlay.setStepVisibility(false, false, false, false);
					activity.cornerFrame.setVisibility(View.INVISIBLE);
					
					activity.cardOverlay.setSuccessLineVisibility(true);
	
					// Set before the pending-error check, so it is true on both the error path and
					// the result path.
					activity.activityReady = true;
					
					//show a pending error instead of the result
					if (!activity.pendingErrorText.equals("")) {
						// With a queued error nothing below runs: no slide animation, overlay
						// bitmap or ACTION_SCANNING_CARD_DETECTED broadcast.
						activity.showErrorView(activity.pendingErrorText, activity.pendingErrorAllowRetry);
						return;
					}
					
					activity.slideAnimation.reset();
					activity.logoView.startAnimation(activity.slideAnimation);
					activity.actionBar.setFlashOn(false);
					
					//get the final frame and crop it to show in the preview
					try {
						// A bitmap left from an earlier recognition is blanked when mutable, then
						// recycled and dropped before a new one is allocated.
						if (activity.cachedBitmap != null 
								&& !activity.cachedBitmap.isRecycled()) {
							if (activity.cachedBitmap.isMutable()) {
								activity.cachedBitmap.eraseColor(Color.BLACK);
							}
							activity.cachedBitmap.recycle();
							activity.cachedBitmap = null;
						}
						activity.cachedBitmap = Bitmap
								.createBitmap(
										activity.previewSize.width, 
										activity.previewSize.height, 
										Bitmap.Config.ARGB_8888);
						// NV21 bytes become one ARGB int per pixel, e.g. 1280x720 gives 921600
						// ints, written with a row stride of previewSize.width.
						int[] pixels = ScanCardActivity.convertYUV420_NV21toRGB8888(
								frame, activity.previewSize.width, 
								activity.previewSize.height);
						activity.cachedBitmap.setPixels(pixels, 0, activity.previewSize.width, 0, 0, activity.previewSize.width, activity.previewSize.height);
					} catch (Exception e) {
						e.printStackTrace();
					}

					//create the result image of at most 800x600
					ProcessedImage procImage = activity.ocrEngine.cropBitmap(
							activity.previewSize, activity.previewSurface, 
							activity.orientationManager, 
							activity.cachedBitmap, 800, 600);

					Matrix matrix = new Matrix();

					float scaleX;
					float scaleY;

					// Only native-lock landscape keeps the axes; other cases pair surface width
					// with bitmap height to match the quarter turns below. Example: surface
					// 1080x1920, preview 1280x720 gives scaleX 1080/720 = 1.5 and scaleY 1920/1280
					// = 1.5.
					if (activity.orientationManager.isLockMode(LockMode.NATIVE) && activity.orientationManager.isLandscape()) {
						scaleX = (float) activity.previewSurface.getWidth() / activity.cachedBitmap.getWidth();
						scaleY = (float) activity.previewSurface.getHeight() / activity.cachedBitmap.getHeight();
					} else {
						scaleX = (float) activity.previewSurface.getWidth() / activity.cachedBitmap.getHeight();
						scaleY = (float) activity.previewSurface.getHeight() / activity.cachedBitmap.getWidth();
					}
					matrix.postScale(scaleX, scaleY);

					// Under NATIVE lock the turn depends on facing and orientation; front-facing
					// uses the opposite quarter turn and shifts along the other axis.
					if(activity.orientationManager.isLockMode(LockMode.NATIVE)){
						if(CameraHelper.frontFacing){
							if(activity.orientationManager.isPortrait()){
								matrix.postRotate((activity.orientationManager.isInverted() ? 90 : 270));
								matrix.postTranslate((activity.orientationManager.isInverted() ? activity.previewSurface.getWidth() : 0), (activity.orientationManager.isInverted() ? 0 :
										activity.previewSurface.getHeight()));
							} else if(activity.orientationManager.isOrientation(DeviceOrientation.INVERTED_LANDSCAPE)) {
								// Inverted landscape swaps no axes, so it turns 180 degrees about
								// the surface centre rather than the origin.
								matrix.postRotate(180, (float) activity.previewSurface.getWidth() / 2,
										(float) activity.previewSurface.getHeight() / 2);
							}
						} else {
							if(activity.orientationManager.isPortrait()){
								// postRotate turns about the origin and postTranslate brings the
								// image back. Example continued: the 1920x1080 scaled bitmap
								// rotated 90 spans x -1080..0, y 0..1920; shifting by surface
								// width 1080 puts it at 0..1080.
								matrix.postRotate((activity.orientationManager.isInverted() ? 270 : 90));
								matrix.postTranslate((activity.orientationManager.isInverted() ? 0 : activity.previewSurface.getWidth()), (activity.orientationManager.isInverted() ? activity.previewSurface.getHeight() : 0));
							} else if(activity.orientationManager.isOrientation(DeviceOrientation.INVERTED_LANDSCAPE)) {
								matrix.postRotate(180, (float) activity.previewSurface.getWidth() / 2,
										(float) activity.previewSurface.getHeight() / 2);
							}
						}
					} else {
						// Outside NATIVE lock only front-facing portrait uses 270 with a vertical
						// shift; every other case uses 90 with a shift by the surface width.
						if(CameraHelper.frontFacing) {
							if (activity.orientationManager.isPortrait()) {
								matrix.postRotate(270);
								matrix.postTranslate(0, activity.previewSurface.getHeight());
							} else {
								matrix.postRotate(90);
								matrix.postTranslate(activity.previewSurface.getWidth(), 0);
							}
						} else {
							matrix.postRotate(90);
							matrix.postTranslate(activity.previewSurface.getWidth(), 0);
						}
					}

					activity.previewSurface.setOverlay(activity.cachedBitmap, matrix);
					// A View skips onDraw while willNotDraw is set, so clearing it lets the
					// overlay be drawn.
					activity.previewSurface.setWillNotDraw(false);

					//broadcast the final result
					Intent cardResultIntent = new Intent(
							"com.ixrerex.sdk.ACTION_SCANNING_CARD_DETECTED");
					// Extras carry the cropped bytes and size, then orientation, camera and flash
					// as the strings portrait/landscape, front/back and true/false.
					cardResultIntent.putExtra(
							"com.ixrerex.sdk.DATA_SCANNING_CARD_DETECTED",
							procImage.data);
					cardResultIntent.putExtra(
							"com.ixrerex.sdk.DATA_SCANNING_CARD_WIDTH", procImage.width);
					cardResultIntent.putExtra(
							"com.ixrerex.sdk.DATA_SCANNING_CARD_HEIGHT",
							procImage.height);
					cardResultIntent
							.putExtra(
									"com.ixrerex.sdk.DATA_SCANNING_ORIENTATION_MODE",
									activity.orientationManager.isPortrait()?"portrait":
									"landscape");
					cardResultIntent
							.putExtra(
									"com.ixrerex.sdk.DATA_SCANNING_CAMERA_POSITION",
									(CameraHelper.frontFacing) ? "front" : "back");

					cardResultIntent.putExtra("com.ixrerex.sdk.DATA_SCANNING_FLASH_MODE", 
							ScanCardActivity.flashOn?"true":"false");

					LocalBroadcastHelper.getInstance(activity).sendBroadcast(cardResultIntent);
					
					// After the broadcast the image data reference is dropped, the frame bytes are
					// zeroed and the engine's stored frames are cleared.
					procImage.data = null;
					Arrays.fill(frame, (byte) 0);
					activity.ocrEngine.clearFrames();
				} else {
					// Not recognized, still focusing or device moving: the buffer is renewed and
					// scanning goes on.
					activity.previewBuffer = activity.obtainPreviewBuffer(activity.previewBuffer, activity.previewSize, ScanCardActivity.camera);
				}
				activity.lastFrameTime = System.currentTimeMillis();
			} else {
				activity.previewBuffer = activity.obtainPreviewBuffer(activity.previewBuffer, activity.previewSize, ScanCardActivity.camera);
			}
		} else {
			activity.previewBuffer = activity.obtainPreviewBuffer(activity.previewBuffer, activity.previewSize, ScanCardActivity.camera);
		}
	}
	
}
