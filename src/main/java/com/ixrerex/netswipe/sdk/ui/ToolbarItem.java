/*
 * Holds what a toolbar button is built from: an id, a bitmap, a click listener, an enabled flag
 * and a selected flag. An optional BlurPulseHighlight can be attached later.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.graphics.Bitmap;
import android.view.View;

public class ToolbarItem {
    private Bitmap bitmap;
    private View.OnClickListener clickListener;
    private boolean enabled = true;
    /**
     * Selected is fixed at construction; only enabled and the highlight can change afterwards.
     */
    private boolean selected = false;
    /**
     * Stays null until setHighlight is called.
     */
    private BlurPulseHighlight highlight = null;
    private int id = 0;

    public ToolbarItem(int id, Bitmap bitmap, View.OnClickListener clickListener, boolean enabled, boolean selected) {
        this.id = id;
        this.bitmap = bitmap;
        this.clickListener = clickListener;
        this.enabled = enabled;
        this.selected = selected;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public View.OnClickListener getClickListener() {
        return this.clickListener;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setHighlight(BlurPulseHighlight highlight) {
        this.highlight = highlight;
    }

    public BlurPulseHighlight getHighlight() {
        return this.highlight;
    }

    public int getId() {
        return this.id;
    }
}
