// Stand-in for the native OCR engine (Java side of its JNI binding): what the engine found in a frame.
package com.ixrerex.ocr.impl.smartEngines.swig;

/**
 * The detection result of one frame. A recognized frame is always a valid one, so the caller has
 * it in its cache of valid frames under getFrameId.
 */
public class CardDetectionResult {

	private final int frameId;
	private final boolean valid;
	private final int edges;
	private final boolean recognized;

	CardDetectionResult(int frameId, boolean valid, int edges, boolean recognized) {
		this.frameId = frameId;
		this.valid = valid;
		this.edges = edges;
		this.recognized = recognized;
	}

	public boolean isValid() {
		return valid;
	}

	public int getFrameId() {
		return frameId;
	}

	public boolean isTopEdgeDetected() {
		return edges >= 1;
	}

	public boolean isLeftEdgeDetected() {
		return edges >= 2;
	}

	public boolean isBottomEdgeDetected() {
		return edges >= 3;
	}

	public boolean isRightEdgeDetected() {
		return edges >= 4;
	}

	/**
	 * The engine sees frames, so the camera delivers them.
	 */
	public boolean isCameraReady() {
		return true;
	}

	/**
	 * A frame without contrast asks for the focus.
	 */
	public boolean isFocusNeeded() {
		return !valid;
	}

	public boolean isCardRecognized() {
		return recognized;
	}
}
