/*
 * Keeps the session flag REMEMBER_USER_DETAILS equal to the alternate thank-you page's remember-me
 * checkbox, writing it on each checked-state change and touching no view.
 */
package com.elnerio.android.lib.billing;

import android.widget.CompoundButton;

import com.elnerio.android.lib.CheckoutSession;

final class RememberMeAltListener implements CompoundButton.OnCheckedChangeListener {
    final ThankYouPageAlt owner;

    RememberMeAltListener(ThankYouPageAlt owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CheckoutSession.getInstance().put("REMEMBER_USER_DETAILS", Boolean.valueOf(isChecked));
    }
}
