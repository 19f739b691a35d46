/*
 * Reads the chosen player type from the default shared preferences under "player_type".
 */
package com.norsatra.gambia.radio;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, kept in the default SharedPreferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type the user chose, STREAM when none is set. */
	public static PlayerType getPlayerType(Context context) {
		// A stored name that is not a PlayerType constant makes valueOf() throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
