/*
 * Attaches the card guide to the card overlay using the layout builder's density;
 * ScanCardPreDrawListener posts it after it has sized the overlay.
 */
package com.ixrerex.netswipe.sdk;

import com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder;

class ScanCardLayoutTask implements Runnable {

    private final ScanCardPreDrawListener preDrawListener;

    ScanCardLayoutTask(final ScanCardPreDrawListener preDrawListener) {
        this.preDrawListener = preDrawListener;
    }

    @Override
    public void run() {
        preDrawListener.activity.cardGuide.attach(preDrawListener.activity.cardOverlay, CardLayoutBuilder.getDensity());
    }
}
