/*
 * A JSONObject that reads values stored as StringBuilder and can overwrite them in place. The
 * getters cast through JsonHelper, and clearStringValues walks every key and zeroes the characters
 * of each StringBuilder value.
 */
package com.ixrerex.netswipe.sdk.json;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {
	
	public SafeJsonObject() {}
	
	public SafeJsonObject(String data) throws JSONException {
		super(data);
	}

	public StringBuilder getStringBuilder(String key) throws JSONException {
        Object object = get(key);
        StringBuilder value = JsonHelper.castStringBuilder(object);
        // A value of another type, such as a String, is rejected here rather than converted.
        if (value == null) {
        	throw JsonHelper.typeMismatchException(key, object, "StringBuilder");
        }
        return value;
    }
	
	public StringBuilder getStringBuilderOrEmpty(String key) {
        return optStringBuilder(key, new StringBuilder());
    }
	
	public StringBuilder optStringBuilder(String key, StringBuilder defaultValue) {
        StringBuilder result = JsonHelper.castStringBuilder(opt(key));
        return (result != null) ? result : defaultValue;
    }
	
	public void clearStringValues() {
		Iterator<String> iterator = this.keys();
		while (iterator.hasNext()) {
			try {
				@SuppressWarnings("unchecked")
				StringBuilder object = this.getStringBuilderOrEmpty(iterator.next());
				zeroOut(object);
			}
			catch (Exception e) {
				//Do nothing
			}
		}
	}
	
	private void zeroOut(StringBuilder object) {
		if(object == null)
			return;
		for(int i = 0; i < object.length(); i = i + 1) {
			// Keeps the length and sets each character to NUL, so a four-character builder becomes
			// four '\0' characters.
			object.setCharAt(i, (char)0);
		}
	}
	
}
