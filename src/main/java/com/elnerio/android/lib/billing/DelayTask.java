package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

/**
 * Shows an overlay, waits on a background thread, then hides it again, or for the saved overlay
 * enables Finish.
 */
final class DelayTask extends AsyncTask {
    LinearLayout view;
    final PatternDialog owner;

    public DelayTask(final PatternDialog dialog, final LinearLayout view) {
        owner = dialog;
        this.view = view;
    }

    protected final void onPreExecute() {
        view.setVisibility(View.VISIBLE);
        CheckoutSession.getInstance().put("IS_SERVER_CALL", Boolean.valueOf(true));
        // Locks the screen to its current orientation so it cannot rotate while the overlay shows.
        // This is skipped when portrait is already forced.
        if (!CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT")) {
            if (CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")) {
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else if (CheckoutSession.getInstance().getBoolean("IS_REVERSE_LANDSCAPE")) {
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            else {
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    // Keeps the overlay on screen for a while; the saved message stays without waiting
    private Void pause() {
        if (!view.equals(owner.savedLayout)) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object object) {
        CheckoutSession.getInstance().put("IS_SERVER_CALL", Boolean.valueOf(false));
        if (!CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT")) {
            final Activity activity = CheckoutFlow.getInstance().getActivity();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if (view.equals(owner.confirmLayout)) {
            owner.instructionText.setText(ResourceLoader.getString(R.string.redraw_pattern_text));
            owner.patternView.enableInput();
        }
        // The saved overlay stays up, the instruction and help are hidden, and Finish is enabled.
        // Every other overlay, confirm included, is hidden here and input is re-enabled.
        if (view.equals(owner.savedLayout)) {
            owner.instructionText.setVisibility(View.INVISIBLE);
            owner.helpButton.setVisibility(View.INVISIBLE);
            owner.finishButton.setEnabled(true);
        }
        else {
            view.setVisibility(View.INVISIBLE);
            owner.patternView.enableInput();
        }
        super.onPostExecute(object);
    }

    @Override
    protected final Object doInBackground(Object[] array) {
        return pause();
    }
}
