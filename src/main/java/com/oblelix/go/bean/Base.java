/*
 * Gives the bean classes readers that tolerate missing data. Two parsers turn a string into a
 * number or a boolean, mapping null or "" to zero or false. Fastjson lookups return null, or false
 * for booleans, when the object is null or the key is absent. When fastjson throws a
 * JSONException, it is printed and swallowed. Subclasses chain them, as in getLong(getString(json,
 * key)), so an absent, null or empty field becomes 0.
 */
package com.oblelix.go.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class Base {
	/**
	 * Returns the text between the first '>' and the last '<', which strips one wrapping tag. For
	 * example, "<a href=x>Web</a>" gives "Web". A source with no tag is kept as it is, and a null
	 * source gives "" rather than null.
	 */
	protected String handleSource(String source) {
		String str = null;

		if (source == null)
			str = "";
		else {
			int start = source.indexOf(">");
			int end = source.lastIndexOf("<");

			str = end > start ? source.substring(start + 1, end) : source;
		}

		return str;
	}

	/**
	 * Only null and "" give 0; other non-numeric text such as "abc" still throws
	 * NumberFormatException to the caller.
	 */
	protected static long getLong(String str) throws NumberFormatException {
		if (str == null || str.equals(""))
			return 0L;

		return Long.parseLong(str);
	}

	protected static int getInt(String str) throws NumberFormatException {
		if (str == null || str.equals(""))
			return 0;

		return Integer.parseInt(str);
	}

	/**
	 * Anything except a case-insensitive "true" gives false, so null and "" read the same as
	 * "false".
	 */
	protected static boolean getBoolean(String str) {
		if (str == null || str.equals(""))
			return false;

		return Boolean.parseBoolean(str);
	}

	/**
	 * A missing key gives false, and so does a value that fastjson fails to convert; that
	 * conversion error is only printed.
	 */
	protected static boolean getBoolean(JSONObject json, String key) {
		boolean value = false;

		if (json != null && json.containsKey(key)) {
			try {
				value = json.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * Returns null for null or empty input and for malformed JSON, so callers must check for null
	 * before reading keys.
	 */
	protected static JSONObject getJSONObject(String str) {
		JSONObject json = null;

		if (str != null && !str.equals("")) {
			try {
				json = JSON.parseObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return json;
	}

	protected static JSONObject getJSONObject(JSONObject json, String key) {
		JSONObject obj = null;

		if (json != null && json.containsKey(key)) {
			try {
				obj = json.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return obj;
	}

	protected static JSONArray getJSONArray(String str) {
		JSONArray json = null;

		if (str != null && !str.equals("")) {
			try {
				json = JSON.parseArray(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return json;
	}

	protected static JSONArray getJSONArray(JSONObject json, String key) {
		JSONArray array = null;
		
		if (json != null && json.containsKey(key)) {
			try {
				array = json.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return array;
	}

	/**
	 * Folds "" into null, so a missing key, a JSON null and an empty string all come back as the
	 * same null; getLong and getInt then turn that null into 0.
	 */
	protected static String getString(JSONObject json, String key) {
		String str = null;
		if (json != null) {
			if (json.containsKey(key)) {
				try {
					str = json.getString(key);
					if (str == null || str.equals("")) {
						str = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return str;
	}
}
