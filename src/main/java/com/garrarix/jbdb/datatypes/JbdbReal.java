/*
 * Wraps a double rendered by Double.toString; it overrides no typed accessor, so those all throw.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbReal extends JbdbValue {

	private final double _value;

	public JbdbReal(double value) {
		_value = value;
	}
	
	public String getTypeName() {
		return "real";
	}

	public String toASCIIString() {
		return Double.toString(_value);
	}
}
