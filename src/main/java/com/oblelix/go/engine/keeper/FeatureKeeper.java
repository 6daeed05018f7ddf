/*
 * Holds boolean feature flags in one preferences file. It keeps a fixed show_donate flag plus one
 * flag per version string that callers pass in.
 */
package com.oblelix.go.engine.keeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.oblelix.go.KesoGoApp;

public class FeatureKeeper {

	private static final String PREFERENCES_NAME = "pref_vGo_feature";
	
	private static final String KEY_SHOW_DONATE = "show_donate";

	public static boolean keepShowDonate(boolean isShow) {
		final SharedPreferences pref = KesoGoApp.getInstance().
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putBoolean(KEY_SHOW_DONATE, isShow);
		return editor.commit();
	}
	
	public static boolean readShowDonate() {
		final SharedPreferences pref = KesoGoApp.getInstance().
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		// Returns false until keepShowDonate has stored a value.
		return pref.getBoolean(KEY_SHOW_DONATE, false);
	}

    /**
     * The version string itself is the key, so a version that was never kept reads as true. It
     * also shares the file, and therefore the key space, with show_donate.
     */
    public static boolean readNeedUpdate(String version){
        final SharedPreferences pref = KesoGoApp.getInstance().
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getBoolean(version, true);
    }

    public static boolean keepNeedUpdate(String version, boolean needUpdate) {
        final SharedPreferences pref = KesoGoApp.getInstance().
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        final Editor editor = pref.edit();
        editor.putBoolean(version, needUpdate);
        return editor.commit();
    }
}
