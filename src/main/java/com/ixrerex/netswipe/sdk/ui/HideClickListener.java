/*
 * Hides the action panel's menu layout on click, leaving it INVISIBLE rather than GONE.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.view.View;

class HideClickListener implements View.OnClickListener {
    final ActionPanel panel;

    HideClickListener(ActionPanel panel) {
        this.panel = panel;
    }

    public void onClick(View view) {
        this.panel.menuLayout.setVisibility(View.INVISIBLE);
    }
}
