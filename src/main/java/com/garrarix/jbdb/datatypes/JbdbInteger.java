/*
 * Wraps an int; getInteger overrides the throwing base accessor, and toASCIIString prints the
 * decimal form.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbInteger extends JbdbValue {

	private final int _value;

	public JbdbInteger(int value) {
		_value = value;
	}

	public String getTypeName() {
		return "integer";
	}

	public int getInteger() {
		return _value;
	}
	
	public String toASCIIString() {
		return Integer.toString(_value);
	}
}
