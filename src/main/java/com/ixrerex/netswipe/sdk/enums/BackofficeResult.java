/*
 * Lists the five states the back office polling can report.
 */
package com.ixrerex.netswipe.sdk.enums;

/**
 * State of the back office polling for a scan the OCR server could not read at once.
 */
public enum BackofficeResult {
	OK, PENDING, NOT_READABLE, TIMEOUT, UNKNOWN
}
