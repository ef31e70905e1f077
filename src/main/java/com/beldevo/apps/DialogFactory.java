package com.beldevo.apps;

import android.app.Activity;
import android.app.Dialog;

/**
 * Builds the screens' dialog 0. No screen shows one, so there is none to build.
 */
public class DialogFactory {

	public static Dialog createDialog(Activity activity) {
		// Null tells the screen there is no dialog for that id.
		return null;
	}
}
