/*
 * Model of a friend group, built from the lists array of the groups answer or from rows of the
 * local groups table. Numeric JSON fields are read as strings and converted through Base.getLong
 * and getInt. Cursor rows use the DBHelper column names, with mode and creation time read through
 * User.cursorString. Elements that throw JSONException are skipped.
 */
package com.oblelix.go.bean;

import android.database.Cursor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组类
 * 
 */
public class Group extends Base {
    /**
     * Key of the array inside the groups answer.
     */
    private static final String LISTS = "lists";

    private long id;
    private String name;
    private String mode;
    /**
     * visible is kept as the raw integer from the answer.
     */
    private int visible;
    private int like_count;
    private int member_count;
    private String description;
    private String created_at;

    public Group(JSONObject json) {
        id = getLong(getString(json, "id"));
        name = getString(json, "name");
        mode = getString(json, "mode");
        visible = getInt(getString(json, "visible"));
        like_count = getInt(getString(json, "like_count"));
        member_count = getInt(getString(json, "member_count"));
        description = getString(json, "description");
        created_at = getString(json, "created_at");
    }

    /**
     * The member count column is DBHelper.MEMBER_COUNT, spelt "menber_count".
     */
    public Group(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(DBHelper.ID));
        name = cursor.getString(cursor.getColumnIndex(DBHelper.NAME));
        mode = User.cursorString(cursor, DBHelper.MODE);
        visible = cursor.getInt(cursor.getColumnIndex(DBHelper.VISIBLE));
        like_count = cursor.getInt(cursor.getColumnIndex(DBHelper.LIKE_COUNT));
        member_count = cursor.getInt(cursor.getColumnIndex(DBHelper.MEMBER_COUNT));
        description = cursor.getString(cursor.getColumnIndex(DBHelper.DESCRIPTION));
        created_at = User.cursorString(cursor, DBHelper.CREATED_AT);
    }

    /**
     * Reads {"lists":[...]} of friendships/groups. Returns null when there is no such array.
     */
    public static List<Group> constructGroups(String jsonString) {
        // Both text that is not an object and an object without lists give null, which the caller
        // can tell apart from an empty list of groups.
        JSONObject json = getJSONObject(jsonString);
        JSONArray lists = null;
        if (json != null)
            lists = getJSONArray(json, LISTS);
        if (lists == null)
            return null;
        List<Group> groups = new ArrayList<Group>();
        // Each element is parsed on its own, so one bad group does not drop the rest.
        for (int i = 0; i < lists.size(); i++) {
            try {
                groups.add(new Group(lists.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return groups;
    }

    /**
     * The cursor must already sit on its first row; it is closed here.
     */
    public static List<Group> constructGroups(Cursor cursor) {
        List<Group> groups = new ArrayList<Group>();
        // The first row is read before any moveToNext, so the cursor has to be positioned already;
        // the loop ends when moveToNext returns false.
        do {
            groups.add(new Group(cursor));
        } while (cursor.moveToNext());
        // The cursor belongs to this method once passed in, and is closed after the last row.
        cursor.close();
        return groups;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMode() {
        return mode;
    }

    public int getVisible() {
        return visible;
    }

    public int getLike_count() {
        return like_count;
    }

    public int getMember_count() {
        return member_count;
    }

    public String getDescription() {
        return description;
    }

    public String getCreated_at() {
        return created_at;
    }
}
