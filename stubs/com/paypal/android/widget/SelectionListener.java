// Stands for com.paypal.android.widget.SelectionListener of PayPal's library: told when a SelectableLayout changes state.
package com.paypal.android.widget;

public interface SelectionListener {
	void onStateChanged(SelectableLayout layout, int state);
}
