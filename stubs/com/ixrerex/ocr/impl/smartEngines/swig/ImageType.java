// Stand-in for the native OCR engine (Java side of its JNI binding): the image formats it reads.
package com.ixrerex.ocr.impl.smartEngines.swig;

public enum ImageType {
	DEFAULT
}
