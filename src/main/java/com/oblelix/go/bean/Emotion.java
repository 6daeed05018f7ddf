/*
 * Model of one emotion: a phrase with its picture URL, icon, category and common/hot flags. It is
 * built either from the JSON array of emotions or from rows of the local emotions table. The list
 * builders read every element or row into a new Emotion; JSON elements that throw JSONException
 * are skipped, so the result may be shorter than the input.
 */
package com.oblelix.go.bean;

import com.oblelix.go.database.DBHelper;
import android.database.Cursor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情类
 * 
 */
public class Emotion extends Base {
    private String category;
    private boolean common;
    private boolean hot;
    private String icon;
    private String phrase;
    private String picid;
    private String type;
    private String url;
    private String value;

    /**
     * An empty category becomes null, which marks the default set.
     */
    public Emotion(JSONObject json) {
        // JSON keys match the field names one to one.
        category = getString(json, "category");
        common = getBoolean(json, "common");
        hot = getBoolean(json, "hot");
        icon = getString(json, "icon");
        phrase = getString(json, "phrase");
        picid = getString(json, "picid");
        type = getString(json, "type");
        url = getString(json, "url");
        value = getString(json, "value");
    }

    /**
     * Every value of the emotions table is bound, so the booleans are stored as 1 or 0.
     */
    public Emotion(Cursor cursor) {
        category = cursor.getString(cursor.getColumnIndex(DBHelper.CATEGORY));
        // Any nonzero integer reads as true.
        common = cursor.getInt(cursor.getColumnIndex(DBHelper.COMMON)) != 0;
        hot = cursor.getInt(cursor.getColumnIndex(DBHelper.HOT)) != 0;
        icon = cursor.getString(cursor.getColumnIndex(DBHelper.ICON));
        phrase = cursor.getString(cursor.getColumnIndex(DBHelper.PHRASE));
        picid = cursor.getString(cursor.getColumnIndex(DBHelper.PICID));
        type = cursor.getString(cursor.getColumnIndex(DBHelper.TYPE));
        url = cursor.getString(cursor.getColumnIndex(DBHelper.URL));
        value = cursor.getString(cursor.getColumnIndex(DBHelper.VALUE));
    }

    /**
     * Reads the top-level array of emotions.json. Returns null when it is not an array.
     */
    public static List<Emotion> constructEmotions(String jsonString) {
        JSONArray array = getJSONArray(jsonString);
        if (array == null)
            return null;
        // An array with no usable elements gives an empty list, not null.
        List<Emotion> emotions = new ArrayList<Emotion>();
        // A failing element is logged and dropped, and the remaining ones are still read.
        for (int i = 0; i < array.size(); i++) {
            try {
                emotions.add(new Emotion(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return emotions;
    }

    /**
     * The cursor must already sit on its first row; it is closed here.
     */
    public static List<Emotion> constructEmotions(Cursor cursor) {
        List<Emotion> emotions = new ArrayList<Emotion>();
        // The do-while reads the current row before the first moveToNext, which is why the cursor
        // has to be positioned already; reading stops when moveToNext returns false.
        do {
            emotions.add(new Emotion(cursor));
        } while (cursor.moveToNext());
        // Closing here means the caller must not use the cursor afterwards.
        cursor.close();
        return emotions;
    }

    public String getCategory() {
        return category;
    }

    public boolean isCommon() {
        return common;
    }

    public boolean isHot() {
        return hot;
    }

    public String getIcon() {
        return icon;
    }

    public String getPhrase() {
        return phrase;
    }

    public String getPicid() {
        return picid;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getValue() {
        return value;
    }
}
