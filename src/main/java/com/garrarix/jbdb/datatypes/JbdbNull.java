/*
 * Singleton null value: isNull returns true, which lets JbdbArray.add accept it in an array of any
 * element type, while toASCIIString reports misuse through apiError.
 */
package com.garrarix.jbdb.datatypes;

import com.garrarix.jbdb.JbdbDatabase;

public class JbdbNull extends JbdbValue {
	
	public static final JbdbValue INSTANCE = new JbdbNull(); 
	
	private JbdbNull() {
	}
	
	public String getTypeName() {
		return "null";
	}

	public String toASCIIString() {
		JbdbDatabase.apiError("null value");
		return null;
	}
	
	public boolean isNull() {
		return true;
	}
}
