package com.beldevo.apps;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates that feeds and tags carry: RSS (RFC 822) dates, ISO dates and a bare year.
 */
public class DateParser {

	/**
	 * Tried in order, the first full match wins; Locale.US keeps English day and month names.
	 */
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy"
	};

	/**
	 * Returns the date, or null when no pattern fits the whole string.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Strict, so e.g. "32 Jan" fails instead of rolling into February.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// Stops "2020-05-01T10:00" from being taken as just "yyyy-MM-dd".
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}
}
