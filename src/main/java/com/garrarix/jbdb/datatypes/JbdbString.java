/*
 * Wraps a String; getString returns it and toASCIIString returns it unchanged, with no quoting or
 * escaping.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbString extends JbdbValue {
	
	private final String _value;
	
	public JbdbString(String value) {
		_value = value;
	}
	
	public String getTypeName() {
		return "string";
	}

	public String getString() {
		return _value;
	}
	
	public String toASCIIString() {
		return _value;
	}
}
