package com.ixrerex.netswipe.sdk;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

/**
 * Helper class to release a media player after playback.
 *
 */
class PlayerReleaseListener implements OnCompletionListener {
	
	/**
	 * Corresponding preview handler.
	 */
	final ScanPreviewCallback owner;
	
	/**
	 * Contructor.
	 * @param listener The preview handler
	 */
	PlayerReleaseListener(final ScanPreviewCallback listener){
		owner = listener;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Frees each success-sound player once its playback ends.
		mp.release();
	}
	
}
