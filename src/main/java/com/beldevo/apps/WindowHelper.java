package com.beldevo.apps;

import android.app.Activity;

/**
 * Window setup for a screen. The theme already sets all this app needs.
 */
public class WindowHelper {

	/**
	 * Empty: as the class note says, the theme covers window setup.
	 */
	public static void init(Activity activity) {
	}
}
