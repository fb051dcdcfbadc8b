/*
 * A View that draws one line of centred text rotated by 0, 90, 180 or 270 degrees. For a
 * quarter-turn, measurement swaps the text's width and height. onDraw translates the canvas,
 * rotates it, and draws on a baseline at y 0. ascent is updated during measurement, so drawing
 * uses the value from the last measure pass.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

public class RotatableTextView extends View {

	private TextPaint paint;
	private String text;
	private Rect textBounds = new Rect();
	private int ascent;
	private int angle = 0;

	public RotatableTextView(Context context) {
		super(context);
		initPaint();
	}

	private final void initPaint() {
		paint = new TextPaint();
		paint.setAntiAlias(true);
		// Default size of 15 raw pixels, black text, and 3 px padding on every side.
		paint.setTextSize(15);
		paint.setColor(0xff000000);
		paint.setTextAlign(Paint.Align.CENTER);
		setPadding(3, 3, 3, 3);
	}

	public void setText(String text) {
		this.text = text;
		requestLayout();
		invalidate();
	}

	public void setTextSize(int unit, float size) {
		Context context = getContext();
		Resources r;

		if (context == null)
			r = Resources.getSystem();
		else
			r = context.getResources();
		// Converts the unit to pixels. Example: 20 sp at a scaled density of 2 gives 40 px.
		paint.setTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setTypeface(Typeface font) {
		paint.setTypeface(font);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// text must be set before the first measure pass, because its bounds are read here.
		paint.getTextBounds(text, 0, text.length(), textBounds);
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int result = 0;

		// An exact width is honoured only when the text is upright or upside down. For 90 or 270,
		// the width comes from the text height plus padding.
		if (specMode == MeasureSpec.EXACTLY && (angle == 0 || angle == 180)) {
			result = specSize;
		} else {
			if (angle == 90 || angle == 270) {
				result = textBounds.height() + this.getPaddingLeft() + this.getPaddingRight();
			} else {
				result = textBounds.width() + this.getPaddingLeft() + this.getPaddingRight();
			}
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// ascent is negative (above the baseline). onDraw subtracts it to push the baseline down.
		ascent = (int)paint.ascent();

		int result = 0;

		if (specMode == MeasureSpec.EXACTLY && (angle == 0 || angle == 180)) {
			result = specSize;
		} else {
			if (angle == 90 || angle == 270) {
				result = textBounds.width() + this.getPaddingTop() + this.getPaddingBottom();
			} else {
				result = textBounds.height() + this.getPaddingTop() + this.getPaddingBottom();
			}
			if (specMode == MeasureSpec.AT_MOST) {
				// Rotated text takes at least the full available height, so the whole text width
				// fits along it.
				if (angle == 90 || angle == 270) {
					result = Math.max(result, specSize);
				} else {
					result = Math.min(result, specSize);
				}
			}
		}

		return result;
	}

	public void setAngle(int angle) {
		this.angle = angle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float offsetY = 0;
		float offsetX = 0;
		float textX = 0;

		// With centre alignment, an x of padding plus half the text width puts the left edge at the
		// padding. textX shifts the draw point along the rotated baseline at 180 and 270. Any other
		// angle leaves all offsets at zero.
		switch (angle) {
		case 0:
			// Example: padding 3 and ascent -15 give offsetY 18, so the tops of the glyphs start
			// just inside the padding.
			offsetY = (float)this.getPaddingLeft() - (float)ascent;
			offsetX = (float)this.getPaddingTop() + (float)textBounds.width() / 2;
			break;

		case 90:
			offsetY = (float)this.getPaddingLeft() + (float)textBounds.width() / 2;
			offsetX = (float)this.getPaddingTop();
			break;

		case 180:
			offsetY = (float)this.getPaddingLeft();
			textX = (float)this.getPaddingRight() + (float)this.getPaddingLeft() + (float)textBounds.width() - (float)this.getMeasuredWidth();
			offsetX = (float)this.getPaddingTop() + (float)textBounds.width() / 2;
			break;

		case 270:
			offsetY = (float)this.getPaddingLeft() + (float)textBounds.width() / 2;
			textX = (float)this.getPaddingRight() + (float)this.getPaddingLeft() + (float)textBounds.width() - (float)this.getMeasuredHeight();
			offsetX = (float)this.getPaddingTop() - (float)ascent;
			break;
		}

		canvas.translate(offsetX, offsetY);
		canvas.rotate(this.angle);
		canvas.drawText(text, textX, 0, paint);
	}

}
