// Stand-in for the native OCR engine (Java side of its JNI binding): the card detection.
package com.ixrerex.ocr.impl.smartEngines.swig;

/**
 * A plain detection in place of the native one, which finds the card's edges in each frame. A
 * frame counts as valid when its brightness spans at least "edge_mag_low_threshold" (50) levels;
 * each valid frame in a row adds one edge (top, left, bottom, right), and the card counts as
 * recognized on the "number_of_best_shot_images"-th (5) valid frame in a row. A frame without that
 * contrast starts the count again. The digits are read by the OCR server, not here.
 */
public class DetectionEngine {

	private EngineConfig config = new EngineConfig();
	private boolean sessionStarted = false;
	private int frameCounter = 0;
	private int validInRow = 0;

	public void configure(EngineConfig config) throws EngineException {
		this.config = config;
	}

	public void beginSession() throws EngineException {
		sessionStarted = true;
		frameCounter = 0;
		validInRow = 0;
	}

	/**
	 * @param yuv420 an NV21 frame of width x height; the other arguments are not read
	 */
	public CardDetectionResult detectCard(byte[] yuv420, int timestamp, int width, int height, int a, int b, int c, ImageType type) throws EngineException {
		if (!sessionStarted) {
			throw new EngineException("no session");
		}
		int frameId = ++frameCounter;
		int min = 255, max = 0;
		for (int i = 0; i < width * height && i < yuv420.length; i++) {
			int luma = yuv420[i] & 0xff;
			min = Math.min(min, luma);
			max = Math.max(max, luma);
		}
		boolean valid = max - min >= config.get("edge_mag_low_threshold", 50);
		validInRow = valid ? validInRow + 1 : 0;
		boolean recognized = valid && validInRow >= config.get("number_of_best_shot_images", 5);
		return new CardDetectionResult(frameId, valid, Math.min(validInRow, 4), recognized);
	}
}
