package com.beldevo.apps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times, durations and download progress for display.
 */
public class TimeFormatter {

	/**
	 * A time in milliseconds as m:ss, or h:mm:ss past an hour.
	 */
	public static String formatTime(int millis) {
		// Milliseconds are truncated to whole seconds: 59999 shows as 0:59.
		return formatDuration(millis / 1000);
	}

	/**
	 * A duration in seconds as m:ss, or h:mm:ss past an hour.
	 */
	public static String formatDuration(int seconds) {
		// Example: 3723 s gives 1:02:03 and 95 s gives 1:35; minutes aren't padded when there are
		// no hours.
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			// A fixed locale keeps the digits the same on every device.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * Fills the format with the downloaded and total sizes.
	 */
	public static String formatProgress(Context context, long bytes, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
	}

	/**
	 * Fills the format with the downloaded size, for a total that isn't known.
	 */
	public static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * Scales a byte count to kilobytes, so that a file's size fits a progress bar's int range.
	 */
	public static int toProgressValue(long bytes) {
		// Example: 40000 bytes give 39. Progress and maximum must both be scaled this way.
		return (int) (bytes / 1024);
	}
}
