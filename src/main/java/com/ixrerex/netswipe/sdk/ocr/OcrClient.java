/*
 * Feeds camera preview frames to a native card-detection engine and keeps the raw frames of recent
 * valid detections. The constructor loads the JNI interface library, configures the engine with
 * fixed region, line, corner, focus and flash parameters and a data directory under the files dir,
 * then begins a session. feedNextImageData derives an OCR frame size, crops (and in portrait
 * rotates) each frame through cropAndScaleFrame, and passes it to detectCard. Up to five raw
 * frames, keyed by the result's frame id, stay available through getFrame until clearFrames zeroes
 * and drops them. cropBitmap separately crops, scales and rotates a Bitmap and JPEG-encodes it
 * into a ProcessedImage.
 */
package com.ixrerex.netswipe.sdk.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera.Size;
import android.util.SparseArray;
import android.view.View;

import com.ixrerex.netswipe.sdk.enums.LockMode;
import com.ixrerex.netswipe.sdk.util.CameraHelper;
import com.ixrerex.netswipe.sdk.util.OrientationManager;
import com.ixrerex.netswipe.sdk.log.Logger;
import com.ixrerex.ocr.impl.smartEngines.swig.CardDetectionResult;
import com.ixrerex.ocr.impl.smartEngines.swig.DetectionEngine;
import com.ixrerex.ocr.impl.smartEngines.swig.EngineConfig;
import com.ixrerex.ocr.impl.smartEngines.swig.EngineException;
import com.ixrerex.ocr.impl.smartEngines.swig.ImageType;
import com.ixrerex.ocr.impl.smartEngines.swig.NativeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class OcrClient {
	public static int frameCounter = 0;
	private DetectionEngine cardDetectionEngine;
	private Context context = null;
	/**
	 * Maps engine frame ids to the full, uncropped preview byte arrays passed to
	 * feedNextImageData.
	 */
	private SparseArray frameCache = null;

	public OcrClient(Context context) {
		this.context = context;
		frameCache = new SparseArray();

		String dataPath = new File(this.context.getFilesDir(), "data").getPath();

		Logger.debug("OcrClient", "Start Load JNIINTERFACE");
		// Loaded before the engine is created because the engine wrapper calls into this native
		// library.
		LibLoader.loadJniInterfaceLib(context);
		Logger.debug("OcrClient", "End Load JNIINTERFACE");
		cardDetectionEngine = new DetectionEngine();
		EngineConfig config = new EngineConfig();
		// A configure failure is only logged, and beginSession below still runs.
		try {
			config.set("data_path", dataPath);
			// Configure roi parameters
			config.set("roi_left_margin", 0.0675);
			config.set("roi_right_margin", 0.0675);
			config.set("roi_top_margin", 0.138);
			config.set("roi_bottom_margin", 0.138);
			config.set("roi_horizontal_deviation", 0.06);
			config.set("roi_vertical_deviation", 0.08);

			config.set("ldp_top_line_weight_threshold", 90.0);
			config.set("ldp_bottom_line_weight_threshold", 90.0);
			config.set("ldp_left_line_weight_threshold", 54.0);
			config.set("ldp_right_line_weight_threshold", 54.0);

			// Change hard threshold for lines
			config.set("lines_hard_threshold", 3.25);
			config.set("lines_soft_threshold", 3.25);
			config.set("lines_alpha", 0.85);

			// Change corners parameters
			config.set("corners_hard_threshold", 1.5);
			config.set("corners_soft_threshold", 1.5);
			config.set("corners_alpha", 0.2);

			config.set("frame_time_base_distance", 0.04);

			config.set("focus_score_hard_threshold", 150);

			config.set("run_logo_detection", 0);

			config.set("run_corner_detection", 0);

			config.set("number_of_best_shot_images", 5);

			config.set("number_of_lines_for_best_shot", 0);

			config.set("edge_mag_low_threshold", 50.0);
			config.set("edge_mag_high_threshold", 90.0);
			config.set("variance_low_threshold", 500.0);
			config.set("variance_high_threshold", 600.0);
			config.set("bad_state_run_length", 2);
			config.set("good_sate_run_length", 3);

			config.set("E1_running_avg_threshold", 0.2);
			config.set("E2_running_avg_threshold", 0.05);
			config.set("logo_nologo_switch_threshold", 2);
			config.set("min_num_line_to_start_ocr", 4);

			config.set("running_avg_weight", 0.5);
			config.set("running_avg_changing_range", 0.05);
			config.set("mode", 1);

			// For auto-flash regulation
			config.set("adaptation_factor", 0.5);
			config.set("flash_turnon_level", 20.0);

			cardDetectionEngine.configure(config);
		} catch (EngineException e) {
			Logger.debug("OcrClient", "OcrClient mOcrCardDetectionEngine.configure failed!");
			e.printStackTrace();
		}

		try {
			// One session is begun per client, right after configuration.
			cardDetectionEngine.beginSession();
		} catch (EngineException e) {
			Logger.debug("OcrClient", "OcrClient mOcrCardDetectionEngine.beginSession failed!");
			e.printStackTrace();
		}

	}

	public CardDetectionResult feedNextImageData(Size previewSize, View surface,
			OrientationManager orientationManager, byte[] data, int width, int height) {
		CardDetectionResult result = null;
		if (cardDetectionEngine != null) {
			try {
				int ocrWidth = width;
				int ocrHeight = height;
				// Portrait caps the width at the preview height and sets height to 3/4 of it: 1280
				// with preview height 720 gives 720x540. Landscape caps the height and sets width
				// to height/0.75: preview height 720 with 960 requested gives 960x720.
				if (orientationManager.isPortrait()) {
					if (previewSize.height < width) {
						ocrWidth = previewSize.height;
						ocrHeight = (int) (ocrWidth * 0.75f);
					}

				} else {
					if (previewSize.height < height) {
						ocrHeight = previewSize.height;
						ocrWidth = (int) (ocrHeight / 0.75f);
					}
				}

				byte[] trimmedData = cropAndScaleFrame(previewSize, surface, orientationManager,
						data, ocrWidth, ocrHeight);

				result = cardDetectionEngine.detectCard(trimmedData, (int) System.currentTimeMillis(),
						ocrWidth, ocrHeight, 0, 3, 1, ImageType.DEFAULT);

				// Only valid results are cached. The untrimmed data is stored, so getFrame returns
				// the full preview frame.
				if (result.isValid()) {
					frameCache.append(result.getFrameId(), data);
					// SparseArray keeps keys sorted, so index 0 is the smallest frame id. Adding a
					// sixth frame evicts that one, which leaves at most five.
					if (frameCache.size() > 5) {
						frameCache.delete(frameCache.keyAt(0));
					}
				}
			} catch (EngineException e) {
				e.printStackTrace();
				Logger.error("OcrClient", "OcrClient.feedNextImageData failed");
			}

		}
		return result;
	}

	public byte[] getFrame(int frameId) {
		// Ids that were never cached, or were already evicted or cleared, give null.
		if (frameCache.indexOfKey(frameId) < 0) {
			return null;
		} else {
			return (byte[]) frameCache.get(frameId);
		}
	}

	public void clearFrames() {
		byte[] data = null;
		// getFrame hands out these same arrays, so a caller still holding one sees it zero-filled
		// after this.
		for (int i = 0; i < frameCache.size(); i++) {
			data = (byte[]) frameCache.valueAt(i);
			if (data != null && data.length != 0) {
				Arrays.fill(data, (byte) 0);
			}
		}
		frameCache.clear();
		System.gc();
	}

	/**
	 * Cuts a region centered in the preview frame into an ocrWidth by ocrHeight buffer, rotating
	 * in portrait. For landscape without pseudo lock, preview 1280x720 and OCR 960x720 give a
	 * 960x720 crop at x=160, y=0. In portrait the surface width cancels out, so cropHeight equals
	 * the preview height. With OCR 720x540, cropWidth is 540 and x is (1280-540)/2=370.
	 */
	public byte[] cropAndScaleFrame(Size previewSize, View surface,
			OrientationManager orientationManager, byte[] data, int ocrWidth, int ocrHeight) {

		int width = previewSize.width;
		int height = previewSize.height;

		int surfaceWidth = surface.getWidth();
		int surfaceHeight = surface.getHeight();

		int cropWidth;
		int cropHeight;
		if (orientationManager.isPortrait()) {
			cropHeight = (int) (surfaceWidth * ((float) height / surfaceWidth));
			cropWidth = (int) (cropHeight * (float) ocrHeight / ocrWidth);
		} else {
			if (orientationManager.isLockMode(LockMode.PSEUDO)) {
				cropWidth = (int) (surfaceHeight * ((float) width / surfaceHeight));
				cropHeight = (int) (cropWidth * (float) ocrHeight / ocrWidth);
			} else {
				cropHeight = height;
				cropWidth = (int) (cropHeight * (float) ocrWidth / ocrHeight);
			}
		}
		// Clamping to the preview size keeps the offsets x and y non-negative.
		if (cropHeight > height) {
			cropHeight = height;
		}

		if (cropWidth > width) {
			cropWidth = width;
		}
		int newWidth = width;
		int newHeight = height;

		int x = (newWidth - cropWidth) / 2;
		int y = (newHeight - cropHeight) / 2;

		// Holds 1.5 bytes per pixel, so 960x720 gives 1,036,800 bytes.
		byte[] newData = new byte[ocrWidth * ocrHeight * 3 / 2];

		if (orientationManager.isPortrait()) {
			NativeUtils.cropAndRotate(data, width, height, x, y, cropWidth, cropHeight, newData,
					ocrWidth, ocrHeight);
		} else {
			NativeUtils.crop(data, width, height, x, y, cropWidth, cropHeight, newData, ocrWidth,
					ocrHeight);
		}
		return newData;

	}

	/**
	 * Applies the same OCR size adjustment as feedNextImageData. It then drops ocrOffset columns,
	 * half from each side, so the kept width matches the OCR aspect ratio. For example, a
	 * landscape 1280x720 bitmap with OCR 960x720 (ratio 1.333) gives an offset of 320, a kept
	 * width of 960, and reading starts at x=160.
	 */
	public ProcessedImage cropBitmap(Size previewSize, View surface,
			OrientationManager orientationManager, Bitmap bitmap, int ocrWidth, int ocrHeight) {

		int width = previewSize.width;
		int height = previewSize.height;

		int activityWidth = width;
		int activityHeight = height;

		float resolutionRatioOCR = (float) ocrWidth / ocrHeight;
		int ocrOffset = 0;
		if (orientationManager.isPortrait()) {
			if (previewSize.height < ocrWidth) {
				ocrWidth = previewSize.height;
				ocrHeight = (int) (ocrWidth * 0.75f);
			}
		} else {
			if (previewSize.height < ocrHeight) {
				ocrHeight = previewSize.height;
				ocrWidth = (int) (ocrHeight / 0.75f);
			}
		}
		resolutionRatioOCR = (float) ocrWidth / ocrHeight;
		if (orientationManager.isPortrait()) {
			ocrOffset = bitmap.getWidth() - (int) (bitmap.getHeight() / resolutionRatioOCR);
		} else {
			if (orientationManager.isLockMode(LockMode.PSEUDO)) {
				ocrOffset = 0;
			} else {
				ocrOffset = bitmap.getWidth() - (int) (bitmap.getHeight() * resolutionRatioOCR);
			}
		}
		int croppedWidth = bitmap.getWidth() - ocrOffset;
		int croppedHeight = bitmap.getHeight();
		int pixels[] = new int[croppedWidth * croppedHeight];
		bitmap.getPixels(pixels, 0, croppedWidth, (int) (ocrOffset * 0.5), 0, croppedWidth, croppedHeight);
		Bitmap croppedBitmap = Bitmap.createBitmap(ocrWidth, ocrHeight, Config.ARGB_8888);

		Canvas cv = new Canvas(croppedBitmap);
		if (orientationManager.isPortrait()) {
			// The scale uses the preview width rather than the bitmap width. Canvas transforms
			// apply to drawn pixels in reverse order, so rotate acts first, then translate, then
			// scale.
			cv.scale(ocrHeight / (float) (activityWidth - ocrOffset), ocrWidth / (float) activityHeight);
			int direction = 0;
			if (CameraHelper.frontFacing) {
				direction = orientationManager.isInverted() ? 90 : 270;
			} else {
				direction = orientationManager.isInverted() ? 270 : 90;
			}
			// Rotating by 90 sends content to negative x, so it is shifted right by croppedHeight.
			// Rotating by 270 sends it to negative y, so it is shifted down by croppedWidth.
			cv.translate(direction == 90 ? croppedHeight : 0, direction == 270 ? croppedWidth : 0);
			cv.rotate(direction);
		} else {
			cv.scale(ocrWidth / (float) (activityWidth - ocrOffset), ocrHeight / (float) activityHeight);
			// When the device is inverted, the image is turned 180 degrees about the center of the
			// kept region. Otherwise it is not rotated.
			cv.rotate(orientationManager.isInverted() ? 180 : 0, croppedWidth / 2f, croppedHeight / 2f);
		}

		cv.drawBitmap(pixels, 0, croppedWidth, 0, 0, croppedWidth, croppedHeight, false, null);
		// The pixel copy is zeroed as soon as it has been drawn.
		Arrays.fill(pixels, 0);

		ByteArrayOutputStream stream;
		byte[] jpegData = null;
		try {
			stream = new ByteArrayOutputStream();
			// If compression throws, jpegData stays null and the returned image carries null data.
			croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			jpegData = stream.toByteArray();
			stream.close();
		} catch (IOException e) {
			stream = null;
			e.printStackTrace();
		}

		// Blanks the pixel memory before recycle. Bitmaps from createBitmap with a config are
		// mutable, so this branch runs for croppedBitmap.
		if (croppedBitmap.isMutable()) {
			croppedBitmap.eraseColor(Color.BLACK);
		}

		croppedBitmap.recycle();
		// The reported size is the adjusted OCR size, not the source bitmap size.
		return new ProcessedImage(this, jpegData, ocrWidth, ocrHeight);

	}

}
