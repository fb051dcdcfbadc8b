package com.elnerio.android.lib.d.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class Rotate3dAnimation extends Animation {
    
	private final float centerY;
	private final float centerX;
	private final float depth;
	
	private final float fromDegrees;
	private final float toDegrees;
	
	private final boolean reverse;
	
	private Camera camera;

	/**
	 * Rotates about Y from 90 to 0 degrees while moving from depth 310 to 0. For example, halfway
	 * gives 45 degrees at depth 155.
	 */
	public Rotate3dAnimation (final float centerX, final float centerY) {
		this.fromDegrees = 90;
		this.toDegrees = 0;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depth = 310f;
		this.reverse = false;
	}

	@Override
	public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera is created here, so initialize must run before applyTransformation.
		this.camera = new Camera();
	}

	/**
	 * The pre and post translations make the rotation pivot on (centerX, centerY) instead of the
	 * view's origin.
	 */
	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t) {
		// Angle of rotation
		final float degrees = this.fromDegrees + (this.toDegrees - this.fromDegrees) * interpolatedTime;
		// Center coordinates
		final float centerX = this.centerX;
		final float centerY = this.centerY;
		// Camera
		final Camera camera = this.camera;
		// Matrix
		final Matrix matrix = t.getMatrix();

		// Begin applying changes to camera
		camera.save();
		
		if (this.reverse) {
			camera.translate(0, 0, this.depth * interpolatedTime);
		} else {
			camera.translate(0, 0, this.depth * (1f - interpolatedTime) );
		}
		
		// Rotate axis
		camera.rotateY(degrees);
		
		// Write the camera changes into the matrix
		camera.getMatrix(matrix);
		// Restore to original state
		camera.restore();

		// Apply translations before new changes
		matrix.preTranslate(-centerX, -centerY);
		
		// Apply this animation AFTER other changes
		matrix.postTranslate(centerX, centerY);
	}

}
