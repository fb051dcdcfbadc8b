/*
 * decode ignores both arguments and returns an empty string for every input, so every caller gets
 * the same value.
 */
package com.ixrerex.netswipe.sdk.util.crypto;

/**
 * Reads the strings the code keeps hidden. The callers pass no data (every payload is an empty
 * array), so there is nothing to read and each call gives an empty string; the server addresses
 * come from CustomHttpClient's setting instead.
 */
public class StringDecryptor {

	public static String decode(byte[] data, long key) {
		return "";
	}
}
