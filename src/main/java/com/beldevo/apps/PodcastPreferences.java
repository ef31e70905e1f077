/*
 * Builds the play mode settings screen from its XML resource, and gives other screens a static way
 * to turn the stored mode into a player type.
 */
package com.beldevo.apps;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The preferences screen: the play mode, stream or download then play.
 */
public class PodcastPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	public static PlayerType getPlayerType(Context context) {
		// Any value other than "download", including the "stream" default for a missing key, gives
		// STREAM.
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("play_mode", "stream");
		return "download".equals(mode) ? PlayerType.DOWNLOAD : PlayerType.STREAM;
	}
}
