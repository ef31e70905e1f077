package com.beldevo.apps;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and menu helpers shared by the screens. A screen's theme id is the string resource
 * named after the screen, which holds its title.
 */
public class UiHelper {

	/**
	 * Uses the runtime class, so each screen looks up the string named after itself.
	 */
	public static int getThemeId(Context context) {
		return getThemeId(context, context.getClass().getName());
	}

	public static int getThemeId(Context context, String activityName) {
		// Example: com.beldevo.apps.Podcast13733 looks up the string Podcast13733; a name without
		// dots is used whole.
		String name = activityName.substring(activityName.lastIndexOf('.') + 1);
		// Answers 0 when no string has that name, which getThemeTitle turns into the app name.
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/**
	 * The screen's title, or the app's name for a theme that has none.
	 */
	public static String getThemeTitle(Context context, int themeId) {
		// Any id not above 0 falls back to the app name.
		return context.getString(themeId > 0 ? themeId : R.string.app_name);
	}

	public static String getDisplayName(Context context, int themeId) {
		return getThemeTitle(context, themeId);
	}

	/**
	 * The up button shows on screens below the list. The style is the one the theme sets.
	 */
	public static void configureActionBar(ActionBar actionBar, boolean homeAsUp, int style) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		setActionBarTitle(actionBar, getThemeTitle(activity, themeId));
	}

	public static void updateActionBar(ActionBar actionBar, int themeId) {
	}

	public static void setActionBarTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/**
	 * The app adds no menu items beyond each screen's own.
	 */
	public static void addMenuExtras(MenuInflater inflater, Menu menu, boolean showAsAction) {
	}

	/**
	 * The up button closes the screen.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		// Other items return false so the screen's own handling still gets them.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
