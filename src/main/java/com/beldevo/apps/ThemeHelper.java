package com.beldevo.apps;

import android.content.Context;

/**
 * Finds the style that a named action bar theme stands for.
 */
public class ThemeHelper {

	/**
	 * Returns the style resource of the given name, or 0 when the app has none.
	 */
	public int getThemeStyle(Context context, String name) {
		// getIdentifier answers 0 for an unknown name, so callers must check before use.
		return context.getResources().getIdentifier(name, "style", context.getPackageName());
	}
}
