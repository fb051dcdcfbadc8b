/*
 * Supports SafeJsonObject's StringBuilder getters with a cast that gives null for any other type
 * and a builder of the error exception.
 */
package com.ixrerex.netswipe.sdk.json;

import org.json.JSONException;

public class JsonHelper {

	static StringBuilder castStringBuilder(Object obj){
		if (obj instanceof StringBuilder) {
            return (StringBuilder) obj;
        }
        return null;
	}

    public static JSONException typeMismatchException(Object key, Object value, String type) throws JSONException {
        // Always throws; the declared return type only lets callers write throw before the call.
        if (value == null) {
            throw new JSONException("Value at " + key + " is null.");
        }
        throw new JSONException("Value " + value + " at " + key
                + " of type " + value.getClass().getName()
                + " cannot be converted to " + type);
    }
	
}
