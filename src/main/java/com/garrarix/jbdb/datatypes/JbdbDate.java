/*
 * Calendar date value held as separate year, month and day, which toASCIIString renders in JDBC
 * escape form with zero padding.
 */
package com.garrarix.jbdb.datatypes;

import java.text.DecimalFormat;

public class JbdbDate extends JbdbValue {
	
	private static final DecimalFormat F4 = new DecimalFormat("0000");
	private static final DecimalFormat F2 = new DecimalFormat("00");
	
	private final int _year;
	private final int _day;
	private final int _month;
	
	public JbdbDate(int year, int month, int day) {
		_year = year;
		_month = month;
		_day = day;
	}
	
	public String getTypeName() {
		return "date";
	}

	/**
	 * Fields are printed as given, without range checks; year 7, month 3, day 9 gives {d
	 * '0007-03-09'}.
	 */
	public String toASCIIString() {
		// The formatters are shared, so formatting holds their lock.
		synchronized (F4) {
			StringBuffer buffer = new StringBuffer();
			buffer
				.append("{d '")
				.append(F4.format(_year))
				.append('-')
				.append(F2.format(_month))
				.append('-')
				.append(F2.format(_day))
				.append("'}");
			return buffer.toString();
		}
	}
}
