/*
 * Wraps a long; getLong overrides the throwing base accessor, and toASCIIString prints the decimal
 * form.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbLong extends JbdbValue {

	private final long _value;

	public JbdbLong(long value) {
		_value = value;
	}
	
	public String getTypeName() {
		return "long";
	}

	public long getLong() {
		return _value;
	}
	
	public String toASCIIString() {
		return Long.toString(_value);
	}
}
