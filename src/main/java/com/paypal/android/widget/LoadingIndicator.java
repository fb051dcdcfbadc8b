/*
 * Shows a looping frame animation as a busy spinner inside a fixed-size clip area, with
 * startSpinning and stopSpinning controlling playback. The frames are loaded once in the
 * constructor and shared by both methods through the frames field.
 */
package com.paypal.android.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.paypal.android.core.DrawableLoader;

public final class LoadingIndicator extends LinearLayout {
	private AnimationDrawable frames;
	
	public LoadingIndicator(Context context) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setPadding(10, 10, 10, 10);
		
		LinearLayout clipper = new LinearLayout(context);
		// The clipper fixes the visible area at 52 by 29 pixels, and the image fills it, so each
		// frame is drawn at that size.
		clipper.setLayoutParams(new LinearLayout.LayoutParams(52, 29));
		
		ImageView image = new ImageView(context);
		image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		frames = new AnimationDrawable();
		// Each of the 25 frames shows for 50 ms, so one loop lasts 25 × 50 = 1250 ms.
		int duration = 50;
		frames.addFrame(DrawableLoader.load(38862, 5362), duration);
		frames.addFrame(DrawableLoader.load(171068, 5447), duration);
		frames.addFrame(DrawableLoader.load(106633, 5446), duration);
		frames.addFrame(DrawableLoader.load(70013, 5475), duration);
		frames.addFrame(DrawableLoader.load(20096, 5400), duration);
		frames.addFrame(DrawableLoader.load(149433, 5270), duration);
		frames.addFrame(DrawableLoader.load(92990, 5423), duration);
		frames.addFrame(DrawableLoader.load(55698, 5485), duration);
		frames.addFrame(DrawableLoader.load(7623, 5470), duration);
		frames.addFrame(DrawableLoader.load(127767, 5428), duration);
		frames.addFrame(DrawableLoader.load(119431, 5415), duration);
		frames.addFrame(DrawableLoader.load(80891, 5367), duration);
		frames.addFrame(DrawableLoader.load(33070, 5362), duration);
		frames.addFrame(DrawableLoader.load(163774, 5399), duration);
		frames.addFrame(DrawableLoader.load(100757, 5412), duration);
		frames.addFrame(DrawableLoader.load(64110, 5470), duration);
		frames.addFrame(DrawableLoader.load(14681, 5415), duration);
		frames.addFrame(DrawableLoader.load(134029, 5357), duration);
		frames.addFrame(DrawableLoader.load(86845, 5303), duration);
		frames.addFrame(DrawableLoader.load(50173, 5525), duration);
		frames.addFrame(DrawableLoader.load(44224, 5524), duration);
		frames.addFrame(DrawableLoader.load(0, 5487), duration);
		frames.addFrame(DrawableLoader.load(113975, 5456), duration);
		frames.addFrame(DrawableLoader.load(75488, 5403), duration);
		frames.addFrame(DrawableLoader.load(27818, 5252), duration);
		
		// Not one-shot, so the sequence repeats from the first frame until stopSpinning is called.
		frames.setOneShot(false);
		frames.setVisible(true, true);
		// Set as the background so the animation stretches to the image bounds.
		image.setBackgroundDrawable(frames);
		clipper.addView(image);
		addView(clipper);
	}
	
	public final void startSpinning() {
		// AnimationDrawable.start does nothing while the animation is already running, so stopping
		// first makes a repeated call restart it.
		frames.stop();
		frames.start();
	}
	
	public final void stopSpinning() {
		frames.stop();
	}
}
