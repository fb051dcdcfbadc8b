/*
 * Lists three ways the scan screen can treat orientation changes.
 */
package com.ixrerex.netswipe.sdk.enums;

/**
 * How the screen orientation is handled: not at all, by the platform, or by rotating the views.
 */
public enum LockMode {
	NONE, NATIVE, PSEUDO
}
