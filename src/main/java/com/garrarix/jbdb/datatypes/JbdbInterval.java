/*
 * Interval value holding a count of days or seconds, built only through createDays or
 * createSeconds, which record the unit in _type.
 */
package com.garrarix.jbdb.datatypes;

public class JbdbInterval extends JbdbValue {

	private static final int DAYS = 1;
	private static final int SECONDS = 2;
	
	private final long _amount;
	private final int _type;
	
	public static JbdbInterval createDays(int amount) {
		return new JbdbInterval(amount, DAYS);
	}

	public static JbdbInterval createSeconds(long amount) {
		return new JbdbInterval(amount, SECONDS);
	}

	private JbdbInterval(long amount, int type) {
		_amount = amount;
		_type = type;
	}
	
	/**
	 * createSeconds(90) gives type name "interval seconds" and text "90"; the unit appears only in
	 * the type name, never in the text.
	 */
	public String getTypeName() {
		return
			new StringBuffer()
				.append("interval")
				.append(' ')
				.append(_type == DAYS ? "days" : "seconds")
				.toString();
	}

	public String toASCIIString() {
		return Long.toString(_amount);
	}
}
