/*
 * Builds and applies view animations for the scan screen: a logo slide whose entry side follows
 * the device orientation, angle updates on the rotatable layouts, and fill-after rotations about a
 * view's centre. animateLogo returns the view together with its animation, so the caller decides
 * when to start it. The other methods apply their change at once.
 */
package com.ixrerex.netswipe.sdk.util;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ixrerex.netswipe.sdk.enums.DeviceOrientation;
import com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder;
import com.ixrerex.netswipe.sdk.ui.CornerOverlayLayout;
import com.ixrerex.netswipe.sdk.ui.OverlayImageView;
import com.ixrerex.netswipe.sdk.ui.RotatableImageView;
import com.ixrerex.netswipe.sdk.ui.RotatableLinearLayout;
import com.ixrerex.netswipe.sdk.ui.RotatableTextView;

/**
 * Animations of the scan screen.
 */
public class ViewAnimator {

	/**
	 * Prepares the slide of the card logo (the watermark of the scan screen) into the frame, coming
	 * in from the side that is left for the user in the given orientation. The previous slide is
	 * cancelled. The animation is only built here; it is started once a card is recognized.
	 */
	public static Pair<ImageView, TranslateAnimation> animateLogo(Activity activity, DeviceOrientation orientation, TranslateAnimation previous) {
		if (previous != null) {
			// The caller passes the slide from the last call so it can be stopped; null on the
			// first call.
			previous.cancel();
		}
		ImageView logo = (ImageView) activity.findViewById(CardLayoutBuilder.CARD_PREVIEW_ID);
		// Offsets are fractions of the parent: portrait starts one width to the left, landscape one
		// height below, and the inverted orientations from the opposite sides.
		float fromX = 0, fromY = 0;
		// Any orientation not listed leaves both offsets at 0, so the slide starts in place and
		// shows no movement.
		switch (orientation) {
		case PORTRAIT:
			fromX = -1;
			break;
		case LANDSCAPE:
			fromY = 1;
			break;
		case INVERTED_PORTRAIT:
			fromX = 1;
			break;
		case INVERTED_LANDSCAPE:
			fromY = -1;
			break;
		}
		TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, 0);
		slide.setDuration(500);
		// The end offsets are 0, so the logo finishes at its laid-out position; fillAfter keeps
		// that final transform applied once the 500 ms run ends.
		slide.setFillAfter(true);
		return Pair.create(logo, slide);
	}

	public static void moveCardFrame(int angle, RotatableLinearLayout cardFrame) {
		cardFrame.setAngle(angle);
	}

	/**
	 * Turns the hint and indicator to the orientation and lays the overlay out again.
	 */
	public static void rotateOverlay(RotatableLinearLayout cornerFrame, RotatableImageView indicator, RotatableTextView hint,
			CornerOverlayLayout overlay, OverlayImageView preview, DeviceOrientation orientation) {
		cornerFrame.setAngle(orientation.getAngle());
		indicator.setAngle(orientation.getAngle());
		hint.setAngle(orientation.getAngle());
		// The overlay is laid out again and the preview redrawn only after all three angles are
		// set, so both see the new orientation.
		overlay.requestLayout();
		preview.invalidate();
	}

	/**
	 * Turns the view about its centre from one angle to another, and keeps it there.
	 */
	public static void rotateView(View view, int fromAngle, int toAngle, int durationMs) {
		// A pivot of 0.5, 0.5 relative to self is the view's centre; for example, going from 0 to
		// 90 turns it a quarter turn clockwise.
		RotateAnimation rotation = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(durationMs);
		rotation.setFillAfter(true);
		view.startAnimation(rotation);
	}

	public static void rotateViewImmediately(View view, int fromAngle, int toAngle) {
		// With zero duration and fillAfter, the view shows the end angle on the next frame, as a
		// jump with no motion.
		rotateView(view, fromAngle, toAngle, 0);
	}
}
