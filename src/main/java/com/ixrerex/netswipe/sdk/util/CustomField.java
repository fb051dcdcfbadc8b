/*
 * Describes one extra input on the card form: its key, label, input type name, length limit and an
 * optional validation pattern, all read back through getters.
 */
package com.ixrerex.netswipe.sdk.util;

import android.text.InputType;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A field the merchant adds to the card details form. It travels to the form inside an intent
 * extra, so it is Serializable.
 */
public class CustomField implements Serializable {

	/**
	 * A fixed id keeps serialized objects readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String key;
	private String label;
	private String type;
	private int maxLength;
	/**
	 * java.util.regex.Pattern is itself Serializable, so the pattern travels with the other
	 * fields.
	 */
	private Pattern validationPattern;

	/**
	 * @param label shown beside the input and as its hint
	 * @param type "text", "number", "phone" or "datetime"; any other value keeps the default input
	 * @param validationPattern null accepts any value
	 */
	public CustomField(String key, String label, String type, int maxLength, Pattern validationPattern) {
		this.key = key;
		this.label = label;
		this.type = type;
		this.maxLength = maxLength;
		this.validationPattern = validationPattern;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The hint is the label itself, since there is no separate hint text.
	 */
	public String getHint() {
		return label;
	}

	/**
	 * @return the InputType class of the field type, or -1 to keep the default
	 */
	public int getInputType() {
		// Type names are matched exactly and case-sensitively, so "Text" or a null type gives -1.
		if ("text".equals(type)) return InputType.TYPE_CLASS_TEXT;
		if ("number".equals(type)) return InputType.TYPE_CLASS_NUMBER;
		if ("phone".equals(type)) return InputType.TYPE_CLASS_PHONE;
		if ("datetime".equals(type)) return InputType.TYPE_CLASS_DATETIME;
		return -1;
	}

	public Pattern getValidationPattern() {
		return validationPattern;
	}
}
