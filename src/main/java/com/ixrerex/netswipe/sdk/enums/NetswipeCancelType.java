/*
 * Lists the two possible causes of a cancelled scan.
 */
package com.ixrerex.netswipe.sdk.enums;

/**
 * Who cancelled the scan: the user, or the system by sending the screen away.
 */
public enum NetswipeCancelType {
	USER, OS
}
