/*
 * Caches the signed-in user's id, name, two avatar URLs and cover URL in one preferences file, one
 * key per field. keepUser copies the fields of a User through the five single-field writers, and
 * each read method returns one field with 0 or "" when it is absent. clear wipes all five at once.
 * Every method opens the file through the Context it is given.
 */
package com.oblelix.go.engine.keeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.oblelix.go.bean.User;

public class AccountKeeper {
	private static final String PREFERENCES_NAME = "Pref_vGo_Account";

	private static final String KEY_UID = "uid";
	private static final String KEY_NAME = "name";
	private static final String KEY_AVATAR_SMALL_URL = "avatar_small_url";
	private static final String KEY_AVATAR_LARGE_URL = "avatar_large_url";
	private static final String KEY_COVER_URL = "cover_url";

    /**
     * Commits synchronously on the calling thread; the boolean from commit is dropped, so callers
     * cannot learn whether the write succeeded.
     */
    public static void keepUID(Context context, long uid) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putLong(KEY_UID, uid);
		editor.commit();
	}

	public static void keepName(Context context, String name) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		// A null name is stored as a removal of the key, which readName later returns as "".
		editor.putString(KEY_NAME, name);
		editor.commit();
	}
	
	public static void keepAvatarSmallUrl(Context context, String avatarSmallUrl) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putString(KEY_AVATAR_SMALL_URL, avatarSmallUrl);
		editor.commit();
	}

    public static void keepAvatarLargeUrl(Context context, String avatarLargeUrl) {
        final SharedPreferences pref = context.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        final Editor editor = pref.edit();
        editor.putString(KEY_AVATAR_LARGE_URL, avatarLargeUrl);
        editor.commit();
    }

	public static void keepCover(Context context, String coverUrl) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		final Editor editor = pref.edit();
		editor.putString(KEY_COVER_URL, coverUrl);
		editor.commit();
	}
	
	/**
	 * Each field is committed by its own call, giving five separate disk writes, so a read made
	 * between them can see a mix of old and new fields. The getters map profile image to the small
	 * avatar, avatar_large to the large avatar and cover image to the cover.
	 */
	public static void keepUser(Context context, User user) {
		AccountKeeper.keepUID(context, user.getId());
		AccountKeeper.keepName(context, user.getName());
		AccountKeeper.keepAvatarSmallUrl(context, user.getProfile_image_url());
        AccountKeeper.keepAvatarLargeUrl(context, user.getAvatar_large());
		AccountKeeper.keepCover(context, user.getCover_image());
	}
	
	/**
	 * Removes every key in this file, including the UID, and reports whether the commit was
	 * written.
	 */
	public static boolean clear(Context context) {
        final SharedPreferences pref = context.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        final Editor editor = pref.edit();
        editor.clear();
        return editor.commit();
    }

	public static long readUID(Context context) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        // Returns 0 when no UID has been kept, for example right after clear.
        return pref.getLong(KEY_UID, 0);
	}
	
	public static String readName(Context context) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        // Returns "" rather than null when the name is absent, so the result can be used without a
        // null check.
        return pref.getString(KEY_NAME, ""); 
	}
	
	public static String readAvatarSmallUrl(Context context) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getString(KEY_AVATAR_SMALL_URL, ""); 
	}


    public static String readAvatarLargeUrl(Context context) {
        final SharedPreferences pref = context.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getString(KEY_AVATAR_LARGE_URL, "");
    }

	public static String readCoverUrl(Context context) {
		final SharedPreferences pref = context.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        return pref.getString(KEY_COVER_URL, ""); 
	}
}
