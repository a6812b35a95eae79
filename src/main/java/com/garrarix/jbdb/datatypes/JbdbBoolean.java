/*
 * Boolean value limited to the shared TRUE and FALSE instances, since the constructor is private;
 * getBoolean returns the stored flag.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbBoolean extends JbdbValue {

	public static final JbdbBoolean TRUE = new JbdbBoolean(true);
	public static final JbdbBoolean FALSE = new JbdbBoolean(false);
	
	private final boolean _value;

	private JbdbBoolean(boolean value) {
		_value = value;
	}
	
	public String getTypeName() {
		return "boolean";
	}

	public boolean getBoolean() {
		return _value;
	}

	public String toASCIIString() {
		return "UNREACHED";
	}
}
