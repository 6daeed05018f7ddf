/*
 * Stores one access token's string and expiry time in a dedicated preferences file opened through
 * KesoGoApp.getInstance(), so callers pass no Context. keepAccessToken writes both values in a
 * single commit, readAccessToken builds a fresh Oauth2AccessToken from them, and clear empties the
 * whole file.
 */
package com.oblelix.go.engine.keeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.oblelix.go.KesoGoApp;
import com.oblelix.go.goweibosdk.Oauth2AccessToken;

public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "pref_vGo_token";

	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

    /**
     * 保存 Token 对象到 SharedPreferences。
     *
     * @param token Token 对象
     */
	public static boolean keepAccessToken(Oauth2AccessToken token) {
		final SharedPreferences pref = KesoGoApp.getInstance().
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		// Both keys go into one editor, so the token and its expiry are committed together; the
		// method returns false if commit could not write them to disk.
		final Editor editor = pref.edit();
		editor.putString(KEY_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		return editor.commit();
	}

    public static boolean clear() {
        final SharedPreferences pref = KesoGoApp.getInstance().
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        final Editor editor = pref.edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * 从 SharedPreferences 读取 Token 信息。
     *
     * @return 返回 Token 对象
     */
	public static Oauth2AccessToken readAccessToken() {
		// A new object is built on every call, so the method never returns null; when nothing is
		// stored, setToken receives "" and setExpiresTime receives 0.
		final Oauth2AccessToken token = new Oauth2AccessToken();
		final SharedPreferences pref = KesoGoApp.getInstance().
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        token.setToken(pref.getString(KEY_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
