/*
 * Base of all values: typed accessors default to throwing JbdbProtocolException naming the wanted
 * and actual type, and subclasses override only the accessor matching their own type.
 */
package com.garrarix.jbdb.datatypes;

import com.garrarix.jbdb.JbdbConnection;

public abstract class JbdbValue {

	public String getString() {
		throwExpected("string");
		return null;
	}
	
	public int getInteger() {
		throwExpected("integer");
		return -1;
	}
	
	public boolean getBoolean() {
		throwExpected("boolean");
		return false;
	}
	
	public long getLong() {
		throwExpected("long");
		return -1;
	}
	
	public boolean isNull() {
		return false;
	}
	
	/**
	 * Calling getInteger on a JbdbString throws "expected value of type integer but got string";
	 * the returns after each call are never reached.
	 */
	private void throwExpected(String typeName) {
		throw new JbdbConnection
			.JbdbProtocolException(
				new StringBuffer()
					.append("expected value of type ")
					.append(typeName)
					.append(" but got ")
					.append(this.getTypeName())
					.toString());
	}
	
	public abstract String getTypeName();
	
	public abstract String toASCIIString();
}
