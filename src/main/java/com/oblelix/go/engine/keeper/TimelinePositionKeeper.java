/*
 * Saves a list view's scroll position as an index and a top value in one preferences file and
 * reads each back, with 0 when it is missing. keepListViewPosition writes the pair, the two reads
 * are separate, and clear resets both.
 */
package com.oblelix.go.engine.keeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class TimelinePositionKeeper {
	private static final String PREFERENCES_NAME = "pref_vGo_timeline_position";

	private static final String KEY_LISTVIEW_INDEX = "listview_index";
	private static final String KEY_LISTVIEW_TOP = "listview_top";

	public static boolean keepListViewIndex(Context context, int index) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putInt(KEY_LISTVIEW_INDEX, index);
		return editor.commit();
	}

	public static boolean keepListViewTop(Context context, int top) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putInt(KEY_LISTVIEW_TOP, top);
		return editor.commit();
	}
	
	/**
	 * Both writes always run, because their results are taken before being combined. Each is its
	 * own commit, and the result is true only when both succeed. For example, if index 12 and top
	 * -30 are written but the second commit fails, the method returns false while index 12 stays
	 * stored.
	 */
	public static boolean keepListViewPosition(Context context, int index, int top) {
		final boolean isIndexSucceed = keepListViewIndex(context, index);
		final boolean isTopSucceed = keepListViewTop(context, top);
		return isIndexSucceed && isTopSucceed;
	}

	public static int readListViewIndex(Context context) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getInt(KEY_LISTVIEW_INDEX, 0);
	}
	
	public static int readListViewTop(Context context) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getInt(KEY_LISTVIEW_TOP, 0);
	}

	/**
	 * After clearing, readListViewIndex and readListViewTop both return 0.
	 */
	public static boolean clear(Context context) {
        final SharedPreferences pref = context.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        final Editor editor = pref.edit();
        return (editor.clear()).commit();
	}
}
