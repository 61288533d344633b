/*
 * Wraps the default SharedPreferences, shared by the library and the app, with typed getters and
 * setters for three flags. Unset keys read as not ad-blocked, sound on and prompt unanswered; the
 * ad-block and answered flags can only be set to true here. Each write uses commit, so it is on
 * disk before the setter returns.
 */
package com.rennenia.applib.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preference store and the library's own settings in it.
 */
public class Settings {

	private static final String AD_BLOCKED = "AD_BLOCKED";
	private static final String SOUND_FX = "SOUND_FX";
	private static final String RATE_US_ANSWERED = "RATE_US_ANSWERED";

	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isAdBlocked(Context context) {
		return getPrefs(context).getBoolean(AD_BLOCKED, false);
	}

	public static void setAdBlocked(Context context) {
		getPrefs(context).edit().putBoolean(AD_BLOCKED, true).commit();
	}

	public static boolean isSoundFXOn(Context context) {
		return getPrefs(context).getBoolean(SOUND_FX, true);
	}

	public static void setSoundFXOn(Context context, boolean on) {
		getPrefs(context).edit().putBoolean(SOUND_FX, on).commit();
	}

	public static boolean isRateUsUnanswered(Context context) {
		return !getPrefs(context).getBoolean(RATE_US_ANSWERED, false);
	}

	public static void setRateUsAnswered(Context context) {
		getPrefs(context).edit().putBoolean(RATE_US_ANSWERED, true).commit();
	}
}
