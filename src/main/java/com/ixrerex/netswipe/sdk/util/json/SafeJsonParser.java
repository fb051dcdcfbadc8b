/*
 * A recursive-descent parser that moves one cursor, pos, through the text. nextValue picks the
 * object, array, string, literal or number reader from the next char, and each reader advances pos
 * past what it reads. parse resets the cursor, so the same text can be parsed again, and rejects
 * anything but whitespace after the top value. release wipes the source text, after which parsing
 * fails.
 */
package com.ixrerex.netswipe.sdk.util.json;

import com.ixrerex.netswipe.sdk.json.SafeJsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON text held in a StringBuilder without turning its string values into Strings: they
 * come back as StringBuilders, so they can be zeroed after use (SafeJsonObject.clearStringValues).
 * Objects come back as SafeJsonObject, numbers as Integer, Long or Double.
 */
public class SafeJsonParser {

	private final StringBuilder text;
	private int pos;

	public SafeJsonParser(StringBuilder text) {
		this.text = text;
	}

	public Object parse() throws JSONException {
		pos = 0;
		Object value = nextValue();
		skipWhitespace();
		if (pos < text.length()) {
			throw error("Unexpected text after the value");
		}
		return value;
	}

	/**
	 * Overwrites the parsed text with NUL chars.
	 */
	public void release() {
		for (int i = 0; i < text.length(); i++) {
			text.setCharAt(i, (char) 0);
		}
	}

	private Object nextValue() throws JSONException {
		skipWhitespace();
		if (pos >= text.length()) {
			throw error("Unexpected end of input");
		}
		char c = text.charAt(pos);
		if (c == '{') return nextObject();
		if (c == '[') return nextArray();
		if (c == '"') return nextString();
		// Literals are matched by prefix, so trueX reads true and then fails at the X, in parse or
		// in the enclosing reader.
		if (matches("true")) return Boolean.TRUE;
		if (matches("false")) return Boolean.FALSE;
		if (matches("null")) return JSONObject.NULL;
		// Anything else is tried as a number; an unexpected char gives an empty token and the
		// Unexpected value error.
		return nextNumber();
	}

	private SafeJsonObject nextObject() throws JSONException {
		SafeJsonObject object = new SafeJsonObject();
		pos++;
		skipWhitespace();
		if (consume('}')) return object;
		do {
			skipWhitespace();
			if (pos >= text.length() || text.charAt(pos) != '"') {
				throw error("Expected a name");
			}
			// Names become Strings; only values keep the StringBuilder form.
			String name = nextString().toString();
			skipWhitespace();
			if (!consume(':')) {
				throw error("Expected ':' after " + name);
			}
			object.put(name, nextValue());
			skipWhitespace();
		} while (consume(','));
		if (!consume('}')) {
			throw error("Unterminated object");
		}
		return object;
	}

	private JSONArray nextArray() throws JSONException {
		JSONArray array = new JSONArray();
		pos++;
		skipWhitespace();
		if (consume(']')) return array;
		do {
			// A trailing comma before ] sends ] to nextValue, which falls through to the number
			// reader and fails with Unexpected value.
			array.put(nextValue());
			skipWhitespace();
		} while (consume(','));
		if (!consume(']')) {
			throw error("Unterminated array");
		}
		return array;
	}

	private StringBuilder nextString() throws JSONException {
		StringBuilder value = new StringBuilder();
		pos++;
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return value;
			}
			if (c == '\\') {
				if (pos >= text.length()) break;
				char escaped = text.charAt(pos++);
				switch (escaped) {
				case 'b': value.append('\b'); break;
				case 'f': value.append('\f'); break;
				case 'n': value.append('\n'); break;
				case 'r': value.append('\r'); break;
				case 't': value.append('\t'); break;
				case 'u':
					if (pos + 4 > text.length()) throw error("Unterminated escape");
					try {
						value.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					} catch (NumberFormatException e) {
						throw error("Invalid escape");
					}
					pos += 4;
					break;
				// Any other escaped char is kept literally, which covers \", \\ and \/ and also
				// lets other letters through.
				default: value.append(escaped);
				}
			} else {
				value.append(c);
			}
		}
		throw error("Unterminated string");
	}

	private Number nextNumber() throws JSONException {
		int start = pos;
		// Takes the longest run of number chars without checking their order; parseLong or
		// Double.valueOf then rejects a malformed run such as 1-2.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		try {
			if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
				long value = Long.parseLong(number);
				// A whole number narrows to Integer when it fits: 42 gives Integer and 3000000000
				// gives Long. Beyond the long range parseLong fails, giving Unexpected value.
				if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
					return Integer.valueOf((int) value);
				}
				return Long.valueOf(value);
			}
			// Any ., e or E makes a Double, even for an integral value: 1e2 gives 100.0.
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error("Unexpected value");
		}
	}

	private boolean matches(String word) {
		if (text.length() - pos >= word.length() && text.substring(pos, pos + word.length()).equals(word)) {
			pos += word.length();
			return true;
		}
		return false;
	}

	private boolean consume(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void skipWhitespace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private JSONException error(String message) {
		// The position is where the cursor stood when the error was made, which for a failed
		// number is just past the token.
		return new JSONException(message + " at character " + pos);
	}
}
