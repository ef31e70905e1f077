/*
 * Checks the date parsing and time formatting behind the episode screen by calling the static
 * helpers directly with fixed inputs.
 */
package com.beldevo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules that the episode screen's dates, times and progress bar rest on.
 */
public class FormatTest {

	@Test
	public void datesParseFromRssIsoAndYearsAndNothingElse() {
		// Epoch milliseconds for the instant that each of the next five strings must map to.
		long expected = 1772445600000L;
		assertEquals(expected, DateParser.parse("Mon, 02 Mar 2026 10:00:00 +0000").getTime());
		assertEquals(expected, DateParser.parse("Mon, 2 Mar 2026 10:00:00 GMT").getTime());
		assertEquals(expected, DateParser.parse("02 Mar 2026 10:00:00 +0000").getTime());
		assertEquals(expected, DateParser.parse("2026-03-02T10:00:00Z").getTime());
		// 11:00 at +01:00 is the same instant as 10:00 UTC, so the offset is applied, not dropped.
		assertEquals(expected, DateParser.parse("2026-03-02T11:00:00+01:00").getTime());
		assertEquals(2026 - 1900, DateParser.parse("2026-03-02").getYear());
		assertEquals(2019 - 1900, DateParser.parse("2019").getYear());
		assertNull(DateParser.parse("sometime in spring"));
		// Trailing text after a valid date rejects the whole string.
		assertNull(DateParser.parse("2026-03-02 and more"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void timesShowMinutesAndSecondsAndHoursOnlyPastAnHour() {
		// formatTime takes milliseconds and truncates: 999 ms is 0 s, and 65000 ms is 1 min 5 s.
		assertEquals("0:00", TimeFormatter.formatTime(999));
		assertEquals("1:05", TimeFormatter.formatTime(65000));
		assertEquals("59:59", TimeFormatter.formatDuration(3599));
		assertEquals("1:02:03", TimeFormatter.formatDuration(3723));
		assertEquals(39, TimeFormatter.toProgressValue(40000));
		assertEquals(4194304, TimeFormatter.toProgressValue(4294967296L));
	}
}
