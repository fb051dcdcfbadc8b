// Stand-in for the native OCR engine (Java side of its JNI binding): the engine's settings.
package com.ixrerex.ocr.impl.smartEngines.swig;

import java.util.HashMap;

/**
 * Named settings of the detection engine. The stand-in reads only a few of them (see
 * DetectionEngine).
 */
public class EngineConfig {

	final HashMap<String, Object> values = new HashMap<String, Object>();

	public void set(String key, String value) {
		values.put(key, value);
	}

	public void set(String key, double value) {
		values.put(key, value);
	}

	public void set(String key, int value) {
		values.put(key, value);
	}

	double get(String key, double defaultValue) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
	}
}
