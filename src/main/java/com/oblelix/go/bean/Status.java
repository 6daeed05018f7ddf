/*
 * Model of a status (a post), parsed from JSON answers, rebuilt from the local cache tables, or
 * passed between components as a Parcelable. A status may hold its author and one retweeted
 * status, which is itself a Status, so both parsing and cursor reading recurse into the original.
 * Cursor reading takes a type from 1 to 5 that picks, through TABLES, where the retweeted
 * originals and the authors are stored; it then looks them up by the ids in the row. The
 * highlighted text is built on demand from the plain text and kept only in memory.
 */
package com.oblelix.go.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.KesoGoApp;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.database.DBOperation;
import com.oblelix.go.engine.TextHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博类
 * 
 */
public class Status extends Base implements Parcelable {
    /**
     * JSON keys of the statuses array, the reposts array, the nested original and the author.
     */
    private static final String STATUSES = "statuses";
    private static final String REPOSTS = "reposts";
    private static final String RETWEETED_STATUS = "retweeted_status";
    private static final String USER = "user";

    /** Tables of each cursor type: the rows, their retweeted originals and their users. */
    private static final String[][] TABLES = {
            null,
            { DBHelper.TABLE_TIMELINE, DBHelper.TABLE_TIMELINE_ORIGIN, DBHelper.TABLE_TIMELINE_USER },
            { DBHelper.TABLE_MENTION_TIMELINE, DBHelper.TABLE_MENTION_TIMELINE_ORIGIN, DBHelper.TABLE_MENTION_TIMELINE_USER },
            { DBHelper.TABLE_COMMENT_STATUS, DBHelper.TABLE_COMMENT_STATUS, DBHelper.TABLE_COMMENT_USER },
            { DBHelper.TABLE_MY_STATUSES, DBHelper.TABLE_MY_STATUSES_ORIGIN, DBHelper.TABLE_MY_STATUSES_USER },
            { DBHelper.TABLE_FAVORITES, DBHelper.TABLE_FAVORITES_ORIGIN, DBHelper.TABLE_FAVORITES_USER } };

    private String created_at;
    private long id;
    /**
     * idstr is the id as text; the cursor path always rebuilds it from id.
     */
    private String idstr;
    private long mid;
    private String text;
    private String source;
    private boolean favorited;
    private boolean truncated;
    private String in_reply_to_status_id;
    private String in_reply_to_user_id;
    private String in_reply_to_screen_name;
    private String thumbnail_pic;
    private String bmiddle_pic;
    private String original_pic;
    private int reposts_count;
    private int comments_count;
    private boolean deleted;
    private User user;
    private Status retweeted_status;

    /**
     * null when created_at is missing; otherwise it holds the parsed instant, which is 0 when
     * parsing failed.
     */
    private Time time;

    /**
     * Not parcelled; getSsText rebuilds it after unparcelling.
     */
    private transient SpannableString ssText;

    public Status(JSONObject json) {
        created_at = getString(json, "created_at");
        id = getLong(getString(json, "id"));
        idstr = getString(json, "idstr");
        // If the answer has no idstr, the numeric id is used instead, so id 3 becomes "3".
        if (idstr == null)
            idstr = String.valueOf(id);
        mid = getLong(getString(json, "mid"));
        text = getString(json, "text");
        source = handleSource(getString(json, "source"));
        favorited = getBoolean(json, "favorited");
        truncated = getBoolean(json, "truncated");
        in_reply_to_status_id = getString(json, "in_reply_to_status_id");
        in_reply_to_user_id = getString(json, "in_reply_to_user_id");
        in_reply_to_screen_name = getString(json, "in_reply_to_screen_name");
        thumbnail_pic = getString(json, "thumbnail_pic");
        bmiddle_pic = getString(json, "bmiddle_pic");
        original_pic = getString(json, "original_pic");
        reposts_count = getInt(getString(json, "reposts_count"));
        comments_count = getInt(getString(json, "comments_count"));
        // A deleted status carries "deleted":"1".
        String deletedValue = getString(json, "deleted");
        // Both "1" and "true" count as deleted; any other value, or a missing key, leaves it
        // false.
        deleted = "1".equals(deletedValue) || "true".equals(deletedValue);

        if (created_at != null)
            time = new Time(created_at);

        // Checking json for null first keeps a null object from failing on containsKey; an absent
        // key leaves user or retweeted_status null.
        if (json != null && json.containsKey(USER))
            user = new User(getJSONObject(json, USER));
        // The nested original is parsed by this same constructor, so it may carry its own author
        // in turn.
        if (json != null && json.containsKey(RETWEETED_STATUS))
            retweeted_status = new Status(getJSONObject(json, RETWEETED_STATUS));
    }

    /**
     * Reads the cursor's current row without moving or closing it. type (1 to 5) names the tables
     * of the retweeted status and the user, as DBOperation writes them.
     */
    public Status(Cursor cursor, int type) {
        // Only the id column is stored, so idstr is always derived from it here.
        id = cursor.getLong(cursor.getColumnIndex(DBHelper.ID));
        idstr = String.valueOf(id);
        created_at = User.cursorString(cursor, DBHelper.CREATED_AT);
        text = cursor.getString(cursor.getColumnIndex(DBHelper.TEXT));
        source = User.cursorString(cursor, DBHelper.SOURCE);
        // Booleans are stored as text and converted with Base.getBoolean.
        favorited = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.FAVORITED)));
        truncated = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.TRUNCATED)));
        in_reply_to_status_id = User.cursorString(cursor, DBHelper.IN_REPLY_TO_STATUS_ID);
        in_reply_to_user_id = User.cursorString(cursor, DBHelper.IN_REPLY_TO_USER_ID);
        in_reply_to_screen_name = User.cursorString(cursor, DBHelper.IN_REPLY_TO_SCREEN_NAME);
        mid = cursor.getLong(cursor.getColumnIndex(DBHelper.MID));
        bmiddle_pic = User.cursorString(cursor, DBHelper.BMIDDLE_PIC);
        original_pic = User.cursorString(cursor, DBHelper.ORIGINAL_PIC);
        thumbnail_pic = User.cursorString(cursor, DBHelper.THUMBNAIL_PIC);
        reposts_count = cursor.getInt(cursor.getColumnIndex(DBHelper.REPOSTS_COUNT));
        comments_count = cursor.getInt(cursor.getColumnIndex(DBHelper.COMMENTS_COUNT));
        deleted = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.IS_DELETED)));

        if (created_at != null)
            time = new Time(created_at);

        // These two ids link the row to its original in TABLES[type][1] and to its author in
        // TABLES[type][2].
        long user_id = cursor.getLong(cursor.getColumnIndex(DBHelper.USER_ID));
        long origination_id = cursor.getLong(cursor.getColumnIndex(DBHelper.ORIGINATION_ID));

        // A new DBOperation is made for each row read, with the application instance as context.
        DBOperation db = new DBOperation(KesoGoApp.getInstance());

        // An id of 0 means no linked row, so no lookup is made.
        if (origination_id != 0) {
            // For type 3 the originals live in the same comment status table as the rows
            // themselves.
            Cursor item_cursor = db.readStatus(TABLES[type][1], origination_id);
            if (item_cursor.getCount() > 0)
                retweeted_status = new Status(item_cursor, type);
            // Closed whether or not a row was found.
            item_cursor.close();
        }

        if (user_id != 0) {
            // The author row is read by the User cursor constructor; a missing row leaves user
            // null.
            Cursor item_cursor = db.readStatusUser(TABLES[type][2], user_id);
            if (item_cursor.getCount() > 0)
                user = new User(item_cursor);
            item_cursor.close();
        }
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    public Status(Parcel source) {
        created_at = source.readString();
        id = source.readLong();
        idstr = source.readString();
        mid = source.readLong();
        text = source.readString();
        this.source = source.readString();
        favorited = source.readInt() == 1;
        truncated = source.readInt() == 1;
        in_reply_to_status_id = source.readString();
        in_reply_to_user_id = source.readString();
        in_reply_to_screen_name = source.readString();
        thumbnail_pic = source.readString();
        bmiddle_pic = source.readString();
        original_pic = source.readString();
        reposts_count = source.readInt();
        comments_count = source.readInt();
        deleted = source.readInt() == 1;
        // Nested parcelables come back null when null was written.
        user = source.readParcelable(User.class.getClassLoader());
        retweeted_status = source.readParcelable(Status.class.getClassLoader());
        time = source.readParcelable(Time.class.getClassLoader());
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel source) {
            return new Status(source);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    /**
     * Reads {"statuses":[...]}. Returns null when there is no such array; failed elements are
     * skipped.
     */
    public static List<Status> constructStatuses(String jsonString) {
        return constructStatuses(jsonString, STATUSES);
    }

    /**
     * Reads {"reposts":[...]}, the answer of the repost timeline.
     */
    public static List<Status> constructReposts(String jsonString) {
        return constructStatuses(jsonString, REPOSTS);
    }

    /**
     * Shared worker for both public readers, which differ only in the array key. A null or
     * non-object text and a missing key all give null, while a present but empty array gives an
     * empty list.
     */
    private static List<Status> constructStatuses(String jsonString, String key) {
        JSONObject json = getJSONObject(jsonString);
        JSONArray statuses = null;
        if (json != null)
            statuses = getJSONArray(json, key);
        if (statuses != null) {
            List<Status> statusList = new ArrayList<Status>();
            for (int i = 0; i < statuses.size(); i++) {
                try {
                    statusList.add(new Status(statuses.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return statusList;
        }
        return null;
    }

    /**
     * The cursor must already sit on its first row; it is closed here.
     */
    public static List<Status> constructStatuses(Cursor cursor, int type) {
        List<Status> statuses = new ArrayList<Status>();
        // The first row is read before any moveToNext, so the caller positions the cursor; each
        // row's constructor may open and close lookup cursors of its own.
        do {
            statuses.add(new Status(cursor, type));
        } while (cursor.moveToNext());
        cursor.close();
        return statuses;
    }

    /**
     * @return the single status object of statuses/show, or null when it is not JSON
     */
    public static Status newInstance(String jsonString) {
        JSONObject json = getJSONObject(jsonString);
        // Returns null only when the text is not a JSON object.
        return json == null ? null : new Status(json);
    }

    public String getCreated_at() {
        return created_at;
    }

    public long getId() {
        return id;
    }

    public String getIdstr() {
        return idstr;
    }

    public long getMid() {
        return mid;
    }

    public String getText() {
        return text;
    }

    public String getSource() {
        return source;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getIn_reply_to_status_id() {
        return in_reply_to_status_id;
    }

    public String getIn_reply_to_user_id() {
        return in_reply_to_user_id;
    }

    public String getIn_reply_to_screen_name() {
        return in_reply_to_screen_name;
    }

    public String getThumbnail_pic() {
        return thumbnail_pic;
    }

    public String getBmiddle_pic() {
        return bmiddle_pic;
    }

    public String getOriginal_pic() {
        return original_pic;
    }

    public int getReposts_count() {
        return reposts_count;
    }

    public int getComments_count() {
        return comments_count;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public User getUser() {
        return user;
    }

    public Status getRetweeted_status() {
        return retweeted_status;
    }

    public boolean isRetweetedStatus() {
        // True only when a retweeted original was parsed or found.
        return retweeted_status != null;
    }

    public Time getTime() {
        return time;
    }

    /**
     * The highlighted text is built lazily and not parcelled, as in Comment.
     */
    public SpannableString getSsText() {
        // TextUtils.isEmpty covers both null and an empty result, so an empty highlight is rebuilt
        // on each call.
        if (TextUtils.isEmpty(ssText)) {
            ssText = TextHandler.highlightContent(KesoGoApp.getInstance(), text);
        }
        return ssText;
    }

    public void setSsText(String text) {
        // The cache is rebuilt from the given text only when it is empty or its length differs;
        // text of the same length keeps the existing spans.
        if (TextUtils.isEmpty(ssText) || text.length() != ssText.length()) {
            ssText = TextHandler.highlightContent(KesoGoApp.getInstance(), text);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor; ssText is left out.
        dest.writeString(created_at);
        dest.writeLong(id);
        dest.writeString(idstr);
        dest.writeLong(mid);
        dest.writeString(text);
        dest.writeString(source);
        dest.writeInt(favorited ? 1 : 0);
        dest.writeInt(truncated ? 1 : 0);
        dest.writeString(in_reply_to_status_id);
        dest.writeString(in_reply_to_user_id);
        dest.writeString(in_reply_to_screen_name);
        dest.writeString(thumbnail_pic);
        dest.writeString(bmiddle_pic);
        dest.writeString(original_pic);
        dest.writeInt(reposts_count);
        dest.writeInt(comments_count);
        dest.writeInt(deleted ? 1 : 0);
        // writeParcelable records the class name, so the reading side needs the matching class
        // loader.
        dest.writeParcelable(user, flags);
        dest.writeParcelable(retweeted_status, flags);
        dest.writeParcelable(time, flags);
    }
}
