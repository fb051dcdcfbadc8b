package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.os.AsyncTask;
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
        view.setVisibility(0);
        CheckoutSession.getCommand().put("IS_SERVER_CALL", Boolean.valueOf(true));
        // Locks the screen to its current orientation (1 portrait, 8 reverse landscape, 0
        // landscape) so it cannot rotate while the overlay shows. This is skipped when portrait is
        // already forced.
        if (!CheckoutSession.getCommand().getBoolean("IS_FORCE_PORTRAIT")) {
            if (CheckoutSession.getCommand().getBoolean("IS_PORTRAIT")) {
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(1);
            }
            else if (CheckoutSession.getCommand().getBoolean("IS_REVERSE_LANDSCAPE")) {
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(8);
            }
            else {
                CheckoutFlow.getInstance().getActivity().setRequestedOrientation(0);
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
        final Void void1 = (Void) object;
        CheckoutSession.getCommand().put("IS_SERVER_CALL", Boolean.valueOf(false));
        if (!CheckoutSession.getCommand().getBoolean("IS_FORCE_PORTRAIT")) {
            final Activity activity = (Activity) CheckoutFlow.getInstance().getActivity();
            // 4 is SCREEN_ORIENTATION_SENSOR, which hands rotation back to the sensor.
            activity.setRequestedOrientation(4);
        }
        if (view.equals(owner.confirmLayout)) {
            owner.instructionText.setText(ResourceLoader.getString(R.string.redraw_pattern_text));
            owner.patternView.enableInput();
        }
        // The saved overlay stays up, the instruction and help are hidden (4 is INVISIBLE), and
        // Finish is enabled. Every other overlay, confirm included, is hidden here and input is
        // re-enabled.
        if (view.equals(owner.savedLayout)) {
            owner.instructionText.setVisibility(4);
            owner.helpButton.setVisibility(4);
            owner.finishButton.setEnabled(true);
        }
        else {
            view.setVisibility(4);
            owner.patternView.enableInput();
        }
        super.onPostExecute(void1);
    }

    @Override
    protected final Object doInBackground(Object[] array) {
        return pause();
    }
}
