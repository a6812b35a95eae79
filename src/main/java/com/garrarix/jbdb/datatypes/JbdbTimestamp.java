package com.garrarix.jbdb.datatypes;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class JbdbTimestamp extends JbdbValue {
	
	/**
	 * One shared calendar, fixed at GMT, is mutated by every toASCIIString call, which holds its
	 * lock while formatting.
	 */
	private static final Calendar CALENDAR =
		new GregorianCalendar(TimeZone.getTimeZone("GMT+0"), Locale.getDefault());
	private static final DecimalFormat F4 = new DecimalFormat("0000");
	private static final DecimalFormat F2 = new DecimalFormat("00");
	
	private final long _seconds;

	public JbdbTimestamp(long seconds) {
		_seconds = seconds;
	}
	
	public String getTypeName() {
		return "timestamp";
	}
	
	public String toASCIIString() {
		// Formatting holds the calendar's lock, as the calendar and formatters are shared.
		synchronized (CALENDAR) {
			// Seconds become milliseconds here; the product is a long, so there is no int overflow.
			CALENDAR.setTimeInMillis(1000 * _seconds);
			StringBuffer buffer = new StringBuffer();
			buffer
				.append("{ts '")
				.append(F4.format(CALENDAR.get(Calendar.YEAR)))
				.append('-')
				.append(F2.format(CALENDAR.get(Calendar.MONTH) + 1))
				.append('-')
				.append(F2.format(CALENDAR.get(Calendar.DAY_OF_MONTH)))
				.append(' ')
				.append(F2.format(CALENDAR.get(Calendar.HOUR_OF_DAY)))
				.append(':')
				.append(F2.format(CALENDAR.get(Calendar.MINUTE)))
				.append(':')
				.append(F2.format(CALENDAR.get(Calendar.SECOND)))
				.append("'}");
			return buffer.toString();
		}
	}
}
