/*
 * Stores the display width and height as ints in a preferences file reached through
 * KesoGoApp.getInstance(). The read methods return them with fixed fallbacks when nothing has been
 * saved.
 */
package com.oblelix.go.engine.keeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.oblelix.go.KesoGoApp;

public class DeviceParametersKeeper {

	private static final String PREFERENCES_NAME = "pref_vGo_device_parameters";
	private static final String KEY_DISPLAY_WIDTH = "display_width";
	private static final String KEY_DISPLAY_HEIGHT = "display_height";

	public static boolean keepDisplayWidth(int width) {
		final SharedPreferences pref = KesoGoApp.getInstance().
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putInt(KEY_DISPLAY_WIDTH, width);
		return editor.commit();
	}

	public static boolean keepDisplayHeight(int height) {
		final SharedPreferences pref = KesoGoApp.getInstance().
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putInt(KEY_DISPLAY_HEIGHT, height);
		return editor.commit();
	}

    /**
     * The && short-circuits: if the width commit returns false, the height is not written at all
     * and the result is false.
     */
    public static boolean keepDisplayResolution(int width, int height){
        return  keepDisplayWidth(width) && keepDisplayHeight(height);
    }

	public static int readDisplayWidth() {
		final SharedPreferences pref = KesoGoApp.getInstance().
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		// Falls back to 480 here, and to 800 in readDisplayHeight, when no value has been kept.
		return pref.getInt(KEY_DISPLAY_WIDTH, 480);
	}

	public static int readDisplayHeight() {
		final SharedPreferences pref = KesoGoApp.getInstance().
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		return pref.getInt(KEY_DISPLAY_HEIGHT, 800);
	}
}
