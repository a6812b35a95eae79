/*
 * Holds raw bytes as a value and prints them as lowercase hex.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbRaw extends JbdbValue {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final byte[] _value;

	public JbdbRaw(byte[] value) {
		_value = value;
	}

	public String getTypeName() {
		return "raw";
	}

	/**
	 * Each byte as two hex digits, for example {1, -1} gives 01ff.
	 */
	public String toASCIIString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < _value.length; i++) {
			// Shifting keeps a negative byte's sign, so each mask keeps just four bits: -1 gives
			// 15 and 15.
			buffer.append(HEX[(_value[i] >> 4) & 0xf]).append(HEX[_value[i] & 0xf]);
		}
		return buffer.toString();
	}
}
