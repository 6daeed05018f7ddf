/*
 * Remembers two independent paging cursors as longs in a single preferences file: one for comments
 * to the user and one for comments by the user. Each keep method overwrites only its own key. Each
 * read falls back to 0 when its key is missing, and clear resets both at once.
 */
package com.oblelix.go.engine.keeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class CommentsCursorKeeper {
	private static final String PREFERENCES_NAME = "pref_vGo_comments";

	private static final String KEY_COMMENTS_TO_ME_NEXT_CURSOR = "comments_to_me_next_cursor";
	private static final String KEY_COMMENTS_BY_ME_NEXT_CURSOR = "comments_by_me_next_cursor";
	
	public static void keepToMeCursor(Context context, long cursor) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putLong(KEY_COMMENTS_TO_ME_NEXT_CURSOR, cursor);
		// The write is synchronous on the calling thread, and the commit result is discarded, so a
		// failed write is not reported.
		editor.commit();
	}

    public static void keepByMeCursor(Context context, long cursor) {
        final SharedPreferences pref = context.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        final Editor editor = pref.edit();
        editor.putLong(KEY_COMMENTS_BY_ME_NEXT_CURSOR, cursor);
        editor.commit();
    }

    /**
     * After this call, both readToMeCursor and readByMeCursor return 0 until a cursor is kept
     * again.
     */
    public static void clear(Context context) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	public static long readToMeCursor(Context context) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getLong(KEY_COMMENTS_TO_ME_NEXT_CURSOR, 0);
	}

    public static long readByMeCursor(Context context) {
        final SharedPreferences pref = context.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getLong(KEY_COMMENTS_BY_ME_NEXT_CURSOR, 0);
    }
}
