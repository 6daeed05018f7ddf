/*
 * Wraps a favourited Status together with its tags and the time it was favourited. It can be built
 * from a service JSON object, from a database cursor row, or from a Parcel. The JSON path marks
 * the status as favourited and parses the tags and the time. The cursor path fills only the
 * status, leaving time, tags and favorited_time null. constructFavorites turns a response string
 * or a cursor into a list.
 */
package com.oblelix.go.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏类
 * 
 */

public class Favorite extends Base implements Parcelable {
    private static final String STATUS = "status";
    private static final String TAGS = "tags";
    private static final String FAVORITED_TIME = "favorited_time";
    private static final String FAVORITES = "favorites";

    private Status status;
    private List<Tag> tags;
    private String favorited_time;

    private Time time;

    /**
     * json must contain "status", because setFavorited is called on status without a null check;
     * constructFavorites only passes objects that have that key.
     */
    public Favorite(JSONObject json) {
        favorited_time = getString(json, FAVORITED_TIME);

        if (favorited_time != null && !favorited_time.equals(""))
            time = new Time(favorited_time);

        if (json != null && json.containsKey(STATUS))
            status = new Status(getJSONObject(json, STATUS));
        status.setFavorited(true);

        // The tags value is taken in its string form and handed to Tag.constructTags to parse.
        if (json != null && json.containsKey(TAGS))
            tags = Tag.constructTags(getString(json, TAGS));
    }

    /**
     * Only the status is restored from the row; time, tags and favorited_time stay null.
     */
    public Favorite(Cursor cursor) {
    	status = new Status(cursor, 5);
    }

    /**
     * Returns null when the string is not a JSON object or has no "favorites" array. An element
     * that throws a JSONException is skipped along with status-less ones.
     */
    public static List<Favorite> constructFavorites(String jsonString) {
        JSONObject json = getJSONObject(jsonString);
        JSONArray favorites = null;
        if (json != null)
            favorites = getJSONArray(json, FAVORITES);
        if (favorites != null) {
            int size = favorites.size();
            List<Favorite> favoriteList = new ArrayList<Favorite>();

            for (int i = 0; i < size; i++) {
                try {
                    // A favourite that comes without its status is left out.
                    if (favorites.getJSONObject(i).containsKey(STATUS))
                        favoriteList.add(new Favorite(favorites.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return favoriteList;
        }

        return null;
    }

    /**
     * The cursor must already be on its first row, since one Favorite is built before moveToNext.
     * The cursor is closed here.
     */
    public static List<Favorite> constructFavorites(Cursor cursor) {
        ArrayList<Favorite> favorites = new ArrayList<Favorite>();
        do {
        	Favorite favorite = new Favorite(cursor);
        	favorites.add(favorite);
        } while (cursor.moveToNext());
        cursor.close();

        return favorites;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getFavorited_time() {
        return favorited_time;
    }

    public void setFavorited_time(String favorited_time) {
        this.favorited_time = favorited_time;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeParcelable(status, flags);
        dest.writeParcelable(time, flags);
        // Tags are written as a count followed by each element, and null is written as count 0.
        // After a round trip tags is therefore always a list, empty rather than null when there
        // were none.
        dest.writeInt(tags == null ? 0 : tags.size());
        if (tags != null)
            for (Tag tag : tags)
                dest.writeParcelable(tag, flags);
        dest.writeString(favorited_time);
    }

    /**
     * Reads back in writeToParcel's order: status, time, tag count, each tag, favorited_time.
     */
    public Favorite(Parcel source) {
        status = source.readParcelable(Status.class.getClassLoader());
        time = source.readParcelable(Time.class.getClassLoader());
        int tag_size = source.readInt();
        tags = new ArrayList<Tag>();
        for (int i = 0; i < tag_size; i++) {
            tags.add((Tag) source.readParcelable(Tag.class.getClassLoader()));
        }
        favorited_time = source.readString();
    }

    public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel source) {
            return new Favorite(source);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };
}
