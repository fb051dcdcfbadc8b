// Stand-in for the native OCR engine (Java side of its JNI binding): an error raised by the engine.
package com.ixrerex.ocr.impl.smartEngines.swig;

public class EngineException extends Exception {

	public EngineException(String message) {
		super(message);
	}
}
