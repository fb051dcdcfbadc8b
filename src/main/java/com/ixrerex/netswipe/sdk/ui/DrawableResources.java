/*
 * Draws each image from its ART row on its first request, scaled from dp by the stored density,
 * and caches the bitmap in a shared SparseArray keyed by id. Rotated copies share that cache under
 * keys the caller chooses. A density change or recycleAll empties the cache, so later calls draw
 * the images again. All cache access goes through synchronized static methods, so several threads
 * can use the cache.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * The SDK's images, drawn in code at the current density and cached by id. The art is a plain
 * placeholder: one solid shape each, in a colour of its own, so brands, icons and the states of a
 * control can be told apart.
 */
public class DrawableResources {

	/**
	 * Ids double as row indexes into ART, so a new id needs a row at that index.
	 */
	public static final int ALIGN_HINT_ICON = 0;
	public static final int AMERICAN_EXPRESS_LOGO = 1;
	public static final int BOTTOM_LINE = 2;
	public static final int CAMERA_CHOOSER_ICON = 3;
	public static final int CHINA_UNIONPAY_LOGO = 4;
	public static final int CORNERS = 5;
	public static final int CREDIT_CARD_ICON = 6;
	public static final int DEFAULT_CARD_LOGO = 7;
	public static final int DEFAULT_ICON = 8;
	public static final int DINERS_CLUB_LOGO = 9;
	public static final int DISCOVER_LOGO = 10;
	public static final int FLASH_OFF_ICON = 11;
	public static final int FLASH_ON_ICON = 12;
	public static final int FRAME_BORDER = 13;
	public static final int GENERIC_CARD_LOGO = 14;
	public static final int JCB_LOGO = 15;
	public static final int KEY_IN_ICON = 16;
	public static final int LEFT_LINE = 17;
	public static final int MASTER_CARD_LOGO = 18;
	public static final int OVERFLOW_ICON = 19;
	public static final int RIGHT_LINE = 20;
	public static final int SUCCESS_LINE = 21;
	public static final int TOP_LINE = 22;
	public static final int VISA_LOGO = 23;

	// Shapes. The overlay lines are bars along one edge (or across the middle) of a card-sized
	// transparent image, since each overlay layer is stretched over the whole card frame.
	private static final int FILL = 0, OVAL = 1, OUTLINE = 2, TOP = 3, RIGHT = 4, BOTTOM = 5, LEFT = 6, MIDDLE = 7;

	/**
	 * Width and height in dp, shape and colour, by id.
	 */
	private static final int[][] ART = {
			{ 32, 32, OVAL, 0xFFFFFFFF },    // ALIGN_HINT_ICON: white
			{ 60, 38, FILL, 0xFF00A2E5 },    // AMERICAN_EXPRESS_LOGO: cyan
			{ 86, 54, BOTTOM, 0xFFFFEB3B },  // BOTTOM_LINE: yellow
			{ 32, 32, OVAL, 0xFF9C27B0 },    // CAMERA_CHOOSER_ICON: purple
			{ 60, 38, FILL, 0xFF00908C },    // CHINA_UNIONPAY_LOGO: teal
			{ 86, 54, OUTLINE, 0xFFFFFFFF }, // CORNERS: white
			{ 48, 30, FILL, 0xFF607D8B },    // CREDIT_CARD_ICON: blue grey
			{ 60, 38, FILL, 0xFF7F7F7F },    // DEFAULT_CARD_LOGO: mid grey
			{ 32, 32, OVAL, 0xFF009688 },    // DEFAULT_ICON: green blue
			{ 60, 38, FILL, 0xFF3F51B5 },    // DINERS_CLUB_LOGO: indigo
			{ 60, 38, FILL, 0xFFFF6000 },    // DISCOVER_LOGO: orange
			{ 32, 32, OVAL, 0xFF9E9E9E },    // FLASH_OFF_ICON: grey
			{ 32, 32, OVAL, 0xFFFFD600 },    // FLASH_ON_ICON: amber
			{ 4, 54, FILL, 0xFFFFFFFF },     // FRAME_BORDER: white
			{ 60, 38, FILL, 0xFFC8C8C8 },    // GENERIC_CARD_LOGO: light grey
			{ 60, 38, FILL, 0xFF0B8B3E },    // JCB_LOGO: green
			{ 32, 32, OVAL, 0xFF2196F3 },    // KEY_IN_ICON: blue
			{ 86, 54, LEFT, 0xFFFFEB3B },    // LEFT_LINE: yellow
			{ 60, 38, FILL, 0xFFEB001B },    // MASTER_CARD_LOGO: red
			{ 32, 32, OVAL, 0xFF424242 },    // OVERFLOW_ICON: dark grey
			{ 86, 54, RIGHT, 0xFFFFEB3B },   // RIGHT_LINE: yellow
			{ 86, 54, MIDDLE, 0xFF00E676 },  // SUCCESS_LINE: green
			{ 86, 54, TOP, 0xFFFFEB3B },     // TOP_LINE: yellow
			{ 60, 38, FILL, 0xFF1A1F71 },    // VISA_LOGO: navy
	};

	/**
	 * Holds the drawn images, keyed 0 to 23, and the rotated copies under their callers' keys.
	 */
	private static final SparseArray<Bitmap> cache = new SparseArray<Bitmap>();
	/**
	 * Pixels per dp, which stays 1 until setDensity is called.
	 */
	private static float density = 1;

	/**
	 * A change of density drops the cached images, so they are drawn again at the new size.
	 */
	public static synchronized void setDensity(float density) {
		if (density != DrawableResources.density) {
			DrawableResources.density = density;
			cache.clear();
		}
	}

	public static synchronized Bitmap getBitmap(int id) {
		// Draws only on a miss, so each id is drawn once per density until recycleAll.
		Bitmap bitmap = cache.get(id);
		if (bitmap == null) {
			// An id outside 0 to 23 throws ArrayIndexOutOfBoundsException here.
			bitmap = draw(ART[id]);
			cache.put(id, bitmap);
		}
		return bitmap;
	}

	/**
	 * @return a new drawable of the image each call, so its alpha can be set on its own
	 */
	public static Drawable getDrawable(Resources resources, int id) {
		return new BitmapDrawable(resources, getBitmap(id));
	}

	/**
	 * The rotated copy is cached under cacheKey, which must differ from every image id.
	 */
	public static synchronized Bitmap getRotatedBitmap(Bitmap source, float degrees, int cacheKey) {
		// The key alone decides a hit: a later call with the same key returns the first copy,
		// whatever its source or angle.
		Bitmap bitmap = cache.get(cacheKey);
		if (bitmap == null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// The rotation matrix gives the copy the rotated bounds, so a 120 by 76 pixel logo
			// turned 90 degrees comes out 76 by 120; filtering smooths the result.
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			cache.put(cacheKey, bitmap);
		}
		return bitmap;
	}

	/**
	 * Recycles every cached image. Later requests draw them again.
	 */
	public static synchronized void recycleAll() {
		// Recycled bitmaps can no longer be drawn, so nothing may still show one, including
		// drawables made by getDrawable.
		for (int i = 0; i < cache.size(); i++) {
			cache.valueAt(i).recycle();
		}
		cache.clear();
	}

	private static Bitmap draw(int[] art) {
		// The pixel size is the dp size times density, rounded and at least 1; for example, a 60
		// by 38 dp logo at density 2 is 120 by 76.
		int width = Math.max(1, Math.round(art[0] * density));
		int height = Math.max(1, Math.round(art[1] * density));
		// The bar is 4 dp wide but never under 1 pixel: 8 pixels at density 2 and 3 at density
		// 0.75.
		float bar = Math.max(1, 4 * density);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(art[3]);
		RectF shape = new RectF(0, 0, width, height);
		// FILL has no case here, so it keeps the full rectangle drawn below; OVAL returns early
		// and skips that rectangle.
		switch (art[2]) {
		case OVAL:
			canvas.drawOval(shape, paint);
			return bitmap;
		case OUTLINE:
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(bar);
			// A stroke is centred on its path, so insetting by half its width keeps the whole
			// outline inside the bitmap.
			shape.inset(bar / 2, bar / 2);
			break;
		case TOP:
			shape.bottom = bar;
			break;
		case RIGHT:
			shape.left = width - bar;
			break;
		case BOTTOM:
			shape.top = height - bar;
			break;
		case LEFT:
			shape.right = bar;
			break;
		case MIDDLE:
			// Centres the bar, so a 108 pixel height with an 8 pixel bar gives a top of 50 and a
			// bottom of 58.
			shape.top = (height - bar) / 2;
			shape.bottom = shape.top + bar;
			break;
		}
		canvas.drawRect(shape, paint);
		return bitmap;
	}
}
