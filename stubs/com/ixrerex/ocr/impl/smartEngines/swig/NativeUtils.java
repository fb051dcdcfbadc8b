// Stand-in for the native OCR engine (Java side of its JNI binding): CPU facts and frame crops.
package com.ixrerex.ocr.impl.smartEngines.swig;

/**
 * CPU facts and YUV420 (NV21) frame crops, in pure Java. The native engine needs an ARMv7 CPU with
 * NEON; this stand-in runs on any CPU, so it reports that one.
 */
public class NativeUtils {

	/** 1 = ARM */
	public static int getCpuFamily() {
		return 1;
	}

	/** 1 = ARMv7, 2 = VFPv3, 4 = NEON */
	public static int getCpuFeatures() {
		return 1 | 2 | 4;
	}

	public static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Cuts the rectangle (x, y, cropW, cropH) out of the NV21 frame src of srcW x srcH and scales it
	 * to dstW x dstH into dst, an NV21 buffer of dstW * dstH * 3 / 2 bytes.
	 */
	public static void crop(byte[] src, int srcW, int srcH, int x, int y, int cropW, int cropH, byte[] dst, int dstW, int dstH) {
		copy(src, srcW, srcH, x, y, cropW, cropH, dst, dstW, dstH, false);
	}

	/**
	 * Like crop, with the rectangle turned a quarter clockwise first: a 360 x 480 rectangle of a
	 * 640 x 480 frame fills a 480 x 360 dst.
	 */
	public static void cropAndRotate(byte[] src, int srcW, int srcH, int x, int y, int cropW, int cropH, byte[] dst, int dstW, int dstH) {
		copy(src, srcW, srcH, x, y, cropW, cropH, dst, dstW, dstH, true);
	}

	private static void copy(byte[] src, int srcW, int srcH, int x, int y, int cropW, int cropH, byte[] dst, int dstW, int dstH, boolean rotate) {
		int srcChroma = srcW * srcH;
		int dstChroma = dstW * dstH;
		int[] point = new int[2];
		for (int dy = 0; dy < dstH; dy++) {
			for (int dx = 0; dx < dstW; dx++) {
				sourcePoint(dx, dy, x, y, cropW, cropH, dstW, dstH, rotate, point);
				dst[dy * dstW + dx] = src[point[1] * srcW + point[0]];
				// One V/U pair covers a 2x2 block, taken from the block of its top left pixel.
				if (dx % 2 == 0 && dy % 2 == 0) {
					int from = srcChroma + (point[1] / 2) * srcW + (point[0] / 2) * 2;
					int to = dstChroma + (dy / 2) * dstW + dx;
					if (to + 1 < dst.length && from + 1 < src.length) {
						dst[to] = src[from];
						dst[to + 1] = src[from + 1];
					}
				}
			}
		}
	}

	/**
	 * The frame pixel shown at (dx, dy) of the output, by nearest neighbour.
	 */
	private static void sourcePoint(int dx, int dy, int x, int y, int cropW, int cropH, int dstW, int dstH, boolean rotate, int[] point) {
		if (rotate) {
			// Turned clockwise, the output is cropH wide and cropW high: its column runs down the
			// rectangle's rows from the bottom, its row along the rectangle's columns.
			int column = dy * cropW / dstH;
			int row = cropH - 1 - dx * cropH / dstW;
			point[0] = x + column;
			point[1] = y + row;
		} else {
			point[0] = x + dx * cropW / dstW;
			point[1] = y + dy * cropH / dstH;
		}
	}
}
