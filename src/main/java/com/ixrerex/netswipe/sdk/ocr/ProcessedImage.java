/*
 * Holds one JPEG-encoded cropped frame, possibly null, with its pixel width and height and the
 * producing OcrClient.
 */
package com.ixrerex.netswipe.sdk.ocr;

public class ProcessedImage {
	public byte[] data;
	public int width;
	public int height;
	final OcrClient owner;

	public ProcessedImage(OcrClient owner, byte[] data, int width, int height) {
		this.owner = owner;
		this.data = data;
		this.width = width;
		this.height = height;
	}
}
