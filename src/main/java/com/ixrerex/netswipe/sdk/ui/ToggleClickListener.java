/*
 * Toggles the action panel's menu: a visible menu becomes INVISIBLE, and any other state, GONE
 * included, becomes VISIBLE.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final ActionPanel panel;

    ToggleClickListener(ActionPanel panel) {
        this.panel = panel;
    }

    public void onClick(View view) {
        this.panel.menuLayout.setVisibility(this.panel.menuLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }
}
