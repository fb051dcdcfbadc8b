/*
 * Shows an overlay over the pattern for about two seconds with pattern input disabled.
 * onPreExecute shows the overlay, disables input and raises the IS_SERVER_CALL session flag.
 * Unless portrait is forced, it also pins the activity to its current orientation. doInBackground
 * waits off the UI thread, and onPostExecute lowers the flag and returns orientation to the
 * sensor.
 */
package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;

final class PatternFeedbackTask extends AsyncTask {

    LinearLayout layout;
    final OrderReviewDialog owner;

    public PatternFeedbackTask(OrderReviewDialog owner, LinearLayout layout) {
        super();
        this.owner = owner;
        this.layout = layout;
    }

    protected final void onPreExecute() {
        // Marking the pattern solved while the overlay shows means a forced restore during the
        // wait keeps input disabled.
        layout.setVisibility(View.VISIBLE);
        owner.patternView.disableInput();
        owner.patternSolved = true;
        CheckoutSession.getInstance().put("IS_SERVER_CALL", Boolean.valueOf(true));
        // The orientation recorded in the session is pinned: portrait, reverse landscape, or
        // landscape otherwise.
        if (!CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT")) {
            if (CheckoutSession.getInstance().getBoolean("IS_PORTRAIT"))
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (CheckoutSession.getInstance().getBoolean("IS_REVERSE_LANDSCAPE"))
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            else
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    protected final Object doInBackground(Object[] params) {
        try {
            // The two-second sleep sets how long the overlay stays. An interruption simply ends
            // the wait early and the overlay is still handled in onPostExecute.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // do nothing.
        }
        return null;
    }

    protected final void onPostExecute(Object result) {
        CheckoutSession.getInstance().put("IS_SERVER_CALL", Boolean.valueOf(false));
        // Forced portrait is left untouched, matching onPreExecute, which also skipped pinning in
        // that case.
        if (!CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT"))
            ((Activity) CheckoutFlow.getInstance().getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Only the wrong overlay is hidden again with input re-enabled, and no longer marks the
        // pattern solved. The block overlay stays visible with input disabled.
        if (layout.equals(owner.wrongLayout)) {
            owner.patternSolved = false;
            owner.patternView.enableInput();
            layout.setVisibility(View.INVISIBLE);
        }
        super.onPostExecute(result);
    }
}
