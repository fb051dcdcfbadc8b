/*
 * Action-mode callback that refuses every action mode: onCreateActionMode returns false, so none
 * starts; disableSelectionActionMode installs it on text fields from API 11.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.annotation.TargetApi;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.view.Menu;
import android.view.MenuItem;

@TargetApi(11)
final class EmptyActionModeCallback implements Callback {

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

}
