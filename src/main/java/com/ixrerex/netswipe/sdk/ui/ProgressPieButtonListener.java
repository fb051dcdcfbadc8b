/*
 * Defines the single-method callback that a PieButton user implements.
 */
package com.ixrerex.netswipe.sdk.ui;

/**
 * Told when the progress pie of a PieButton has run to its end.
 */
public interface ProgressPieButtonListener {

	void progressPieButtonFinished();
}
