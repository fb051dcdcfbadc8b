/*
 * Draws its shape twice: first filled with a radial light-grey gradient centred in the clip
 * bounds, then outlined with a stroke paint. The outline is scaled so it stays inside the bounds.
 * The shape is resized to the canvas clip on every draw.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class GradientStrokeDrawable extends ShapeDrawable {

	private final Paint fillPaint, strokePaint;
	private int strokeWidth;
	
	public GradientStrokeDrawable(Shape shape, int fillColor, int strokeColor, int strokeWidth) {
		super(shape);
		
		fillPaint = new Paint(); strokePaint = new Paint(fillPaint);
		
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(strokeColor);
		
		this.strokeWidth = strokeWidth;
	}
	
	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		shape.resize(canvas.getClipBounds().right, canvas.getClipBounds().bottom);
		
		// The centre is the middle of the clip, and the radius is half its height. Beyond that
		// radius, CLAMP repeats the outer colour.
		RadialGradient gradient = new RadialGradient(canvas.getClipBounds().right / 2.0f, canvas.getClipBounds().bottom / 2.0f, canvas.getClipBounds().bottom / 2.0f, 0xFFF5F2F2, 0xFFD1CFCF, Shader.TileMode.CLAMP);
		fillPaint.setDither(true);
		fillPaint.setShader(gradient);
		shape.draw(canvas, fillPaint);
		
		Matrix scale = new Matrix();
		// A stroke is centred on the path, so the canvas is scaled into a rectangle inset by half
		// the stroke width. Example: 200×100 with a 4 px stroke maps to 2..198 by 2..98, and the
		// whole stroke stays visible.
		scale.setRectToRect(new RectF(0.0f, 0.0f, canvas.getClipBounds().right, canvas.getClipBounds().bottom), new RectF((float)strokeWidth / 2.0f, (float)strokeWidth / 2.0f, canvas.getClipBounds().right - (float)strokeWidth / 2.0f, canvas.getClipBounds().bottom - (float)strokeWidth / 2.0f), Matrix.ScaleToFit.FILL);
		canvas.concat(scale);
		shape.draw(canvas, strokePaint);
	}
	
}
