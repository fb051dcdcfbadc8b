/*
 * Lists four device orientations, each holding a fixed angle that getAngle returns, rising by 90
 * degrees from 0.
 */
package com.ixrerex.netswipe.sdk.enums;

/**
 * Orientation of the device, with the display rotation it stands for.
 */
public enum DeviceOrientation {
	PORTRAIT(0), LANDSCAPE(90), INVERTED_PORTRAIT(180), INVERTED_LANDSCAPE(270);

	private final int angle;

	DeviceOrientation(int angle) {
		this.angle = angle;
	}

	/**
	 * @return the display rotation in degrees, 0, 90, 180 or 270
	 */
	public int getAngle() {
		return angle;
	}
}
