package com.ixrerex.netswipe.sdk.core;

import com.ixrerex.netswipe.sdk.enums.NetswipeCancelType;

/**
 * Called from a broadcast receiver. After a cancel or a finish the receiver unregisters, while
 * netswipeScanAttempt may fire more than once during one scan.
 */
public interface INetswipeScannerCallback {
		
		/**
		 * called if the scan was canceled
		 * @param cancelType see NetswipeCancelType
		 */
		public void netswipeScannerDidCancel(NetswipeCancelType cancelType);
	
		/**
		 * returns the scanned card data
	     * @param cardInfo bundled credit card information
	     * @param scanReference scan reference
	     */
		public void netswipeScannerDidFinishWithCardInfo(NetswipeCardInformation cardInfo, String scanReference);
		
		/**
		 * called when a new scan reference is received
		 * @param scanReference scan reference
		 */
		public void netswipeScanAttempt(String scanReference);
		
		/**
		 * called if device platform is not supported
		 */
		public void platformNotSupported();
	
}
