/*
 * Reacts to a tap on the footer logo by disabling the logo and showing the loading screen.
 * ReenableOnDismissListener turns the logo back on when that screen is dismissed, unless the
 * dialog is forced.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;

/**
 * Listens for user clicks on the footer.
 */
final class FooterClickListener implements View.OnClickListener {

    final FooterView owner;

    FooterClickListener(FooterView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.logoView.setClickable(false);
        this.owner.logoView.setEnabled(false);
        CheckoutFlow.getInstance().showLoading(new ReenableOnDismissListener(this));
    }

}
