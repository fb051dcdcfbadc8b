/*
 * Base class for the checkout's dialogs: subclasses supply their view through createContentView,
 * which the constructor sizes from the session's portrait and tablet flags. Back,
 * dismissWithResult and dismissToCheckout each set a dismiss listener and then dismiss, so the
 * next step runs only after the dialog has closed. Static state is shared by all instances: one
 * Handler running a timeout that restarts on each show, a flag that stops further timeouts, and a
 * forced flag that show clears.
 */
package com.elnerio.android.lib.billing;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;

public abstract class CheckoutDialog
        extends Dialog {

    protected static boolean forced = false;
    public static boolean timeoutCancelled = false;

    /**
     * One handler for the whole class, so cancelTimeout removes every timeout posted through it;
     * each show replaces the runnable.
     */
    private static Handler timeoutHandler;
    private static Runnable timeoutRunnable;
    private static long timeoutMillis;

    static {
        timeoutMillis = 600000; // 10 minutes
    }

    protected abstract View createContentView();

    public CheckoutDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Either portrait flag selects the tall layout. Width by height in dp is 420x650 on
        // tablets and 295x420 otherwise, becoming 650x420 and 420x280 in landscape.
        if (CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")
                || CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT")) {
            if(CheckoutSession.getInstance().getBoolean("IS_TABLET"))
                    setContentView(createContentView(),new LinearLayout.LayoutParams(DimenUtils.dpToPx(420),DimenUtils.dpToPx(650)));
            else
                    setContentView(createContentView(),new LinearLayout.LayoutParams(DimenUtils.dpToPx(295),DimenUtils.dpToPx(420)));
        } else {
            if(CheckoutSession.getInstance().getBoolean("IS_TABLET"))
                setContentView(createContentView(),new LinearLayout.LayoutParams(DimenUtils.dpToPx(650),DimenUtils.dpToPx(420)));
            else
                setContentView(createContentView(),new LinearLayout.LayoutParams(DimenUtils.dpToPx(420),DimenUtils.dpToPx(280)));
        }
        setCanceledOnTouchOutside(false);
    }

    /**
     * After the dismiss completes, DialogResultDismissListener passes resultScreen to
     * CheckoutFlow.showScreen.
     */
    public final void dismissWithResult(int resultScreen) {
        setOnDismissListener(new DialogResultDismissListener(this, resultScreen));
        dismiss();
    }

    @Override
    public void onBackPressed() {
        CheckoutFlow navigator;
        navigator = CheckoutFlow.getInstance();
        // On these screens back leaves the checkout instead of returning to the previous screen
        if (navigator.getCurrentScreen() == 4
                || navigator.getCurrentScreen() == 5
                || navigator.getCurrentScreen() == 3 && CheckoutSession.getInstance().getBoolean("IS_PIN_SET")
                || navigator.getCurrentScreen() == 6 && !navigator.getSelectPaymentMethodDialog().canNavigateBack()) {
            dismissToCheckout();
        } else if (navigator.getBackStack().size() <= 1) {
            dismissToCheckout();
        } else {
            // Once this dialog is gone, the listener returns to the previous screen on the back
            // stack.
            setOnDismissListener(new DialogStackDismissListener(this, navigator));
            dismiss();
        }
    }

    /**
     * Back navigation and TimeoutRunnable both use this; the listener ends the checkout instead of
     * showing another screen.
     */
    public final void dismissToCheckout() {
        setOnDismissListener(new CheckoutDismissListener(this));
        dismiss();
    }

    @Override
    public void show() {
        // The next show of any dialog consumes a pending markForced, so isForced is true only
        // between markForced and that show.
        if (forced) {
            forced = false;
        }
        // Every show restarts the timeout until cancelTimeout is called; after that no dialog
        // starts one again until the checkout ends.
        if (!timeoutCancelled) {
            startTimeout();
        }
        super.show();
    }

    public static void markForced() {
        forced = true;
    }

    public static boolean isForced() {
        return forced;
    }

    /**
     * The Handler is created on the first call and bound to that thread's Looper. Each call posts
     * a fresh TimeoutRunnable for this dialog; runnables posted earlier stay queued until they run
     * or cancelTimeout clears them.
     */
    public final void startTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutRunnable = new TimeoutRunnable(this);
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    /**
     * Call only after some dialog has been shown, because the handler is created in startTimeout.
     * This removes all pending timeouts and stops show from posting new ones.
     */
    public static void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutCancelled = true;
    }
}
