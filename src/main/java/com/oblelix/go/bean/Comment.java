/*
 * Builds a comment record from one of three sources: a fastjson object from a service response,
 * the current row of a local database cursor, or a Parcel. It can also write itself back to a
 * Parcel. The JSON and cursor constructors recurse into the replied-to comment and also build the
 * author User and the commented Status. The cursor path reads those related objects from separate
 * tables through DBOperation, by ids stored in the row. constructComments turns a response string
 * or a cursor into a list. Highlighted text is built lazily from the raw text and is not
 * parcelled.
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
 * 评论类
 * 
 */
public class Comment extends Base implements Parcelable {
    /**
     * Keys read by the JSON constructor; COMMENTS names the array in a list response.
     */
    private static final String CREATED_AT = "created_at";
    private static final String ID = "id";
    private static final String TEXT = "text";
    private static final String SOURCE = "source";
    private static final String MID = "mid";
    private static final String STATUS = "status";
    private static final String USER = "user";
    private static final String COMMENTS = "comments";
    private static final String REPLY_COMMENT = "reply_comment";

    private String created_at;
    private long id;
    private String text;
    private String source;
    private long mid;
    private User user;
    private Status status;
    private Comment reply_comment;
    /**
     * Set whenever a constructor fills reply_comment; setReplyComment changes it independently of
     * reply_comment.
     */
    private boolean isReplyComment = false;
    
    private Time time;
    
    /**
     * Cache for the highlighted text. It is transient and not parcelled, so getSsText rebuilds it
     * after a transfer.
     */
    private transient SpannableString ssText;

    /**
     * With a null json every scalar stays null or 0, because the Base readers accept null. Time is
     * built from created_at unconditionally here, whereas the cursor path skips null, empty or
     * "null" values.
     */
    public Comment(JSONObject json) {
        created_at = getString(json, CREATED_AT);
        id = getLong(getString(json, ID));
        setText(getString(json, TEXT));
        // The source arrives wrapped in a tag; handleSource keeps only the text inside it.
        source = handleSource(getString(json, SOURCE));
        mid = getLong(getString(json, MID));

        time = new Time(created_at);

        if (json != null && json.containsKey(USER))
            user = new User(getJSONObject(json, USER));
        if (json != null && json.containsKey(STATUS))
            status = new Status(getJSONObject(json, STATUS));
        if (json != null && json.containsKey(REPLY_COMMENT)) {
            // The nested object goes through this same constructor, so a reply to a reply is read
            // as deep as the JSON nests.
            reply_comment = new Comment(getJSONObject(json, REPLY_COMMENT));
            isReplyComment = true;
        }
    }
    
    /**
     * Reads only the current row, so the cursor must already sit on a row. Related objects are
     * stored as ids, where 0 means none.
     */
    public Comment(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(DBHelper.ID));
        created_at = cursor.getString(cursor.getColumnIndex(DBHelper.CREATED_AT));
        setText(cursor.getString(cursor.getColumnIndex(DBHelper.TEXT)));
        source = cursor.getString(cursor.getColumnIndex(DBHelper.SOURCE));
        mid = cursor.getLong(cursor.getColumnIndex(DBHelper.MID));

        long user_id = cursor.getLong(cursor.getColumnIndex(DBHelper.USER_ID));
        long reply_comment_id = cursor.getLong(cursor.getColumnIndex(DBHelper.REPLY_COMMENT_ID));
        long status_id = cursor.getLong(cursor.getColumnIndex(DBHelper.STATUS_ID));

        // The text "null" counts as absent too, and time stays null for it.
        if (created_at != null && !created_at.equals("") && !created_at.equals("null")) {
            time = new Time(created_at);
        }

        // Each call opens its own DBOperation, so every nested reply level opens another.
        DBOperation db = new DBOperation(KesoGoApp.getInstance());
        
        if (reply_comment_id != 0) {
            isReplyComment = true;
            // The reply cursor is handed straight to this constructor, which reads its current
            // row, and is closed once the nested comment is built.
            Cursor item_cursor = db.readCommentReply(reply_comment_id);
            reply_comment = new Comment(item_cursor);
            item_cursor.close();
        }
        
        if (status_id != 0) {
            Cursor item_cursor = db.readStatus(DBHelper.TABLE_COMMENT_STATUS, status_id);
            status = new Status(item_cursor, 3);
            item_cursor.close();
        }
        
        if (user_id != 0) {
            Cursor item_cursor = db.readStatusUser(DBHelper.TABLE_COMMENT_USER, user_id);
            // An id with no matching row leaves user null rather than reading from an empty
            // cursor.
            if (item_cursor.getCount() > 0)
                user = new User(item_cursor);
            item_cursor.close();
        }
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. isReplyComment and
     * ssText are not carried; isReplyComment follows from reply_comment.
     */
    public Comment(android.os.Parcel source) {
        created_at = source.readString();
        id = source.readLong();
        text = source.readString();
        this.source = source.readString();
        mid = source.readLong();
        user = source.readParcelable(User.class.getClassLoader());
        status = source.readParcelable(Status.class.getClassLoader());
        reply_comment = source.readParcelable(Comment.class.getClassLoader());
        isReplyComment = reply_comment != null;
        time = source.readParcelable(Time.class.getClassLoader());
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(android.os.Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Returns null when the string is not a JSON object or has no "comments" array. An element
     * that throws a JSONException while being fetched is skipped, so the list can be shorter than
     * the array.
     */
    public static List<Comment> constructComments(String jsonString) {
        JSONObject json = getJSONObject(jsonString);
        JSONArray comments = null;
        if (json != null)
            comments = getJSONArray(json, COMMENTS);
        if (comments != null) {
            int size = comments.size();
            List<Comment> commentList = new ArrayList<Comment>();

            for (int i = 0; i < size; i++) {
                try {
                    commentList.add(new Comment(comments.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return commentList;
        }

        return null;
    }

    /**
     * The cursor must already be on a valid first row, because the first Comment is built before
     * moveToNext is called. The cursor is closed here, so callers must not reuse it.
     */
    public static List<Comment> constructComments(android.database.Cursor cursor) {
        ArrayList<Comment> comments = new ArrayList<Comment>();

        do {
            Comment comment = new Comment(cursor);
            comments.add(comment);
        } while (cursor.moveToNext());
        cursor.close();

        return comments;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getMid() {
        return mid;
    }

    public void setMid(long mid) {
        this.mid = mid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Comment getReply_comment() {
        return reply_comment;
    }

    public void setReply_comment(Comment reply_comment) {
        this.reply_comment = reply_comment;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public boolean isReplyComment() {
        return isReplyComment;
    }

    public void setReplyComment(boolean isReplyComment) {
        this.isReplyComment = isReplyComment;
    }
    
    /**
     * Builds the highlighted span from text on first use and caches it; an empty cached span
     * counts as missing and is rebuilt.
     */
    public SpannableString getSsText() {
        if (TextUtils.isEmpty(ssText)) {
            setSsText(TextHandler.highlightContent(KesoGoApp.getInstance(), text));
        }
        return ssText;
    }

    public void setSsText(SpannableString ssText) {
        this.ssText = ssText;
    }

    /**
     * Rebuilds the span when none is cached or when its length differs from the new text; a new
     * text of the same length as the cached span keeps the cached span.
     */
    public void setSsText(String text) {
        if (TextUtils.isEmpty(ssText)) {
            setSsText(TextHandler.highlightContent(KesoGoApp.getInstance(), text));
        } else if (text.length() != ssText.length()) {
            setSsText(TextHandler.highlightContent(KesoGoApp.getInstance(), text));
        }
    }

    public void setText(String text) {
        this.text = text;
    }
    
    public String getText() {
        return text;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(created_at);
        dest.writeLong(id);
        dest.writeString(text);
        dest.writeString(source);
        dest.writeLong(mid);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(status, flags);
        dest.writeParcelable(reply_comment, flags);
        dest.writeParcelable(time, flags);
    }
}
