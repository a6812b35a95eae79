package com.garrarix.jbdb.datatypes;

import com.garrarix.jbdb.JbdbConnection;
import com.garrarix.jbdb.JbdbDatabase;

import java.util.ArrayList;
import java.util.List;

public class JbdbArray extends JbdbValue {

	private final List _values = new ArrayList();
	private String _elementTypeName = null;
	
	public void add(JbdbValue value) {
		// An array holds one element type only; the first element that is not null fixes it,
		// compared by type name, so an empty array accepts anything and a null element fits any.
		if (!value.isNull()) {
			if (_elementTypeName == null) {
				_elementTypeName = value.getTypeName();
			} else if (_elementTypeName.compareTo(value.getTypeName()) != 0) {
				throw new JbdbConnection
					.JbdbProtocolException("mixed types in array value");
			}
		}
		_values.add(value);
	}
	
	public String getTypeName() {
		return
			new StringBuffer()
				.append("array of ")
				.append(_elementTypeName)
				.toString();
	}

	/**
	 * Arrays have no literal text form here; callers must read elements one by one.
	 */
	public String toASCIIString() {
		JbdbDatabase.apiError("array value");
		return null;
	}
	
	public int getDepth() {
		return _values.size();
	}
	
	public JbdbValue getElement(int index) {
		return (JbdbValue)_values.get(index);
	}
}
