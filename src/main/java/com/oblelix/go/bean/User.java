/*
 * Holds one user profile built from an API JSON object, a database cursor row or a Parcel, and all
 * three fill the same fields. The JSON and cursor paths default a missing gender to "n". Parcel
 * reading and writing share one fixed field order, with booleans sent as 1 or 0. The two
 * constructUsers factories build lists from a JSON response or from a cursor, and getPinyin lazily
 * computes a lowercase search key that is neither stored nor parcelled.
 */
package com.oblelix.go.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.engine.utils.PinyinUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 用户类
 * 
 */
public class User extends Base implements Parcelable {
    /**
     * Key of the array that constructUsers(String) reads from the response object.
     */
    private static final String USERS = "users";
    private long id;
    private String screen_name;
    private String name;
    private int province;
    private int city;
    private String location;
    private String description;
    private String url;
    private String profile_image_url;
    private String cover_image;
    private String domain;
    private String gender;
    private int followers_count;
    private int friends_count;
    private int statuses_count;
    private int favourites_count;
    private String created_at;
    private boolean following;
    private boolean allow_all_act_msg;
    private boolean geo_enabled;
    private boolean verified;
    private int verified_type;
    private boolean allow_all_comment;
    private String avatar_large;
    private String verified_reason;
    private boolean follow_me;

    /** 用于 @ 提示的拼音，数据库中不保存，需要时计算 */
    private transient String pinyin;

    public User(JSONObject json) {
        // Numeric fields are first read as strings and then converted through the inherited
        // getLong and getInt helpers.
        id = getLong(getString(json, "id"));
        screen_name = getString(json, "screen_name");
        name = getString(json, "name");
        province = getInt(getString(json, "province"));
        city = getInt(getString(json, "city"));
        location = getString(json, "location");
        description = getString(json, "description");
        url = getString(json, "url");
        profile_image_url = getString(json, "profile_image_url");
        cover_image = getString(json, "cover_image");
        domain = getString(json, "domain");
        gender = getString(json, "gender");
        // Together with the same check in the cursor constructor, this means a User built from
        // JSON or from a cursor never holds a null gender.
        if (gender == null)
            gender = "n";
        followers_count = getInt(getString(json, "followers_count"));
        friends_count = getInt(getString(json, "friends_count"));
        statuses_count = getInt(getString(json, "statuses_count"));
        favourites_count = getInt(getString(json, "favourites_count"));
        created_at = getString(json, "created_at");
        following = getBoolean(json, "following");
        allow_all_act_msg = getBoolean(json, "allow_all_act_msg");
        geo_enabled = getBoolean(json, "geo_enabled");
        verified = getBoolean(json, "verified");
        // The raw API type is mapped here onto the 0–3 display scale. The cursor constructor
        // applies no mapping and uses the stored column value as it is.
        verified_type = verifiedType(getInt(getString(json, "verified_type")), getBoolean(json, "verified"));
        allow_all_comment = getBoolean(json, "allow_all_comment");
        avatar_large = getString(json, "avatar_large");
        verified_reason = getString(json, "verified_reason");
        follow_me = getBoolean(json, "follow_me");
    }

    /**
     * Reads the cursor's current row of a user table or the account table. Inlined nulls are
     * stored as the text "null" and booleans as the text "true" or "false".
     */
    public User(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(DBHelper.ID));
        screen_name = cursorString(cursor, DBHelper.SCREEN_NAME);
        name = cursorString(cursor, DBHelper.NAME);
        province = cursor.getInt(cursor.getColumnIndex(DBHelper.PROVINCE));
        city = cursor.getInt(cursor.getColumnIndex(DBHelper.CITY));
        location = cursorString(cursor, DBHelper.LOCATION);
        description = cursorString(cursor, DBHelper.DESCRIPTION);
        url = cursorString(cursor, DBHelper.URL);
        profile_image_url = cursorString(cursor, DBHelper.PROFILE_IMAGE_URL);
        cover_image = cursorString(cursor, DBHelper.COVER_IMAGE);
        domain = cursorString(cursor, DBHelper.DOMAIN);
        gender = cursorString(cursor, DBHelper.GENDER);
        followers_count = cursor.getInt(cursor.getColumnIndex(DBHelper.FOLLOWERS_COUNT));
        friends_count = cursor.getInt(cursor.getColumnIndex(DBHelper.FRIENDS_COUNT));
        statuses_count = cursor.getInt(cursor.getColumnIndex(DBHelper.STATUSES_COUNT));
        favourites_count = cursor.getInt(cursor.getColumnIndex(DBHelper.FAVOURITES_COUNT));
        created_at = cursorString(cursor, DBHelper.CREATED_AT);
        // Boolean columns hold text, so each one is read as a string and passed to
        // getBoolean(String) rather than to getInt.
        following = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.FOLLOWING)));
        allow_all_act_msg = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.ALLOW_ALL_ACT_MSG)));
        geo_enabled = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.GEO_ENABLED)));
        verified = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.VERIFIED)));
        verified_type = cursor.getInt(cursor.getColumnIndex(DBHelper.VERIFIED_TYPE));
        allow_all_comment = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.ALLOW_ALL_COMMENT)));
        avatar_large = cursorString(cursor, DBHelper.AVATAR_LARGE);
        verified_reason = cursorString(cursor, DBHelper.VERIFIED_REASON);
        follow_me = getBoolean(cursor.getString(cursor.getColumnIndex(DBHelper.FOLLOW_ME)));
        // Runs after every read, and cursorString has already turned the text "null" into null, so
        // both the stored text and a real null end up as "n".
        if (gender == null)
            gender = "n";
    }

    /**
     * The order mirrors writeToParcel field for field. A new field must be added at the same
     * position in both methods, or every later field is misread.
     */
    public User(Parcel source) {
        id = source.readLong();
        screen_name = source.readString();
        name = source.readString();
        province = source.readInt();
        city = source.readInt();
        location = source.readString();
        description = source.readString();
        url = source.readString();
        profile_image_url = source.readString();
        cover_image = source.readString();
        domain = source.readString();
        gender = source.readString();
        followers_count = source.readInt();
        friends_count = source.readInt();
        statuses_count = source.readInt();
        favourites_count = source.readInt();
        created_at = source.readString();
        // Booleans travel as ints: 1 reads as true and any other value as false.
        following = source.readInt() == 1;
        allow_all_act_msg = source.readInt() == 1;
        geo_enabled = source.readInt() == 1;
        verified = source.readInt() == 1;
        verified_type = source.readInt();
        allow_all_comment = source.readInt() == 1;
        avatar_large = source.readString();
        verified_reason = source.readString();
        follow_me = source.readInt() == 1;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * 微博的认证类型：-1 无，0 个人（橙V），1-7 机构（蓝V），200、220 达人。转为界面用的 0 无、1 橙V、2 蓝V、3 达人
     */
    private static int verifiedType(int type, boolean verified) {
        // The expert types are checked first, so they win even when verified is false; for
        // example, (220, false) gives 3.
        if (type == 200 || type == 220)
            return 3;
        // For example, (-1, true) gives 0 and (5, false) gives 0.
        if (!verified || type < 0)
            return 0;
        // For example, (0, true) gives 1 and (3, true) gives 2.
        return type == 0 ? 1 : 2;
    }

    /** 数据库中的文本 "null" 当作 null */
    static String cursorString(Cursor cursor, String column) {
        String str = cursor.getString(cursor.getColumnIndex(column));
        // Only the exact text "null" is converted; any other string, including "", is returned
        // unchanged.
        return "null".equals(str) ? null : str;
    }

    /**
     * Reads {"users":[...]}. Returns an empty list when there is no such array; failed elements
     * are skipped.
     */
    public static List<User> constructUsers(String jsonString) {
        // If parsing yields no object or no users array, the method returns an empty list rather
        // than null.
        JSONObject json = getJSONObject(jsonString);
        JSONArray users = null;
        if (json != null)
            users = getJSONArray(json, USERS);
        List<User> userList = new ArrayList<User>();
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                // A JSONException drops only that element, and the loop carries on with the rest.
                try {
                    userList.add(new User(users.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return userList;
    }

    /**
     * The cursor must already sit on its first row; it is closed here. With withPinyin the
     * pinyin used for searching is computed at once.
     */
    public static List<User> constructUsers(Cursor cursor, boolean withPinyin) {
        List<User> users = new ArrayList<User>();
        // The do-while reads the current row before the first moveToNext, so the caller must
        // already have moved the cursor onto its first row.
        do {
            User user = new User(cursor);
            // The returned value is discarded; the call only fills the pinyin cache ahead of
            // searching.
            if (withPinyin)
                user.getPinyin();
            users.add(user);
        } while (cursor.moveToNext());
        // The cursor is closed here, so the caller must not use it afterwards.
        cursor.close();
        return users;
    }

    /**
     * @return screen_name 的小写拼音，从不为 null
     */
    public String getPinyin() {
        if (pinyin == null) {
            // Falls back to name and then to "", so hanziToPinyin is never passed null from here.
            String source = screen_name != null ? screen_name : (name != null ? name : "");
            // Locale.ENGLISH keeps the lowercase form the same on every device locale. Under a
            // Turkish locale, for example, "I" would otherwise become a dotless i.
            pinyin = PinyinUtil.hanziToPinyin(source).toLowerCase(Locale.ENGLISH);
        }
        return pinyin;
    }

    public long getId() {
        return id;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public String getName() {
        return name;
    }

    public int getProvince() {
        return province;
    }

    public int getCity() {
        return city;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public String getCover_image() {
        return cover_image;
    }

    public String getDomain() {
        return domain;
    }

    public String getGender() {
        return gender;
    }

    public int getFollowers_count() {
        return followers_count;
    }

    public int getFriends_count() {
        return friends_count;
    }

    public int getStatuses_count() {
        return statuses_count;
    }

    public int getFavourites_count() {
        return favourites_count;
    }

    public String getCreated_at() {
        return created_at;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isAllow_all_act_msg() {
        return allow_all_act_msg;
    }

    public boolean isGeo_enabled() {
        return geo_enabled;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getVerified_type() {
        return verified_type;
    }

    public boolean isAllow_all_comment() {
        return allow_all_comment;
    }

    public String getAvatar_large() {
        return avatar_large;
    }

    public String getVerified_reason() {
        return verified_reason;
    }

    public boolean isFollow_me() {
        return follow_me;
    }

    /**
     * This is the only setter. It changes only this instance, and a copy already written to a
     * Parcel keeps its old value.
     */
    public void setFollowing(boolean following) {
        this.following = following;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(screen_name);
        dest.writeString(name);
        dest.writeInt(province);
        dest.writeInt(city);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(profile_image_url);
        dest.writeString(cover_image);
        dest.writeString(domain);
        dest.writeString(gender);
        dest.writeInt(followers_count);
        dest.writeInt(friends_count);
        dest.writeInt(statuses_count);
        dest.writeInt(favourites_count);
        dest.writeString(created_at);
        dest.writeInt(following ? 1 : 0);
        dest.writeInt(allow_all_act_msg ? 1 : 0);
        dest.writeInt(geo_enabled ? 1 : 0);
        dest.writeInt(verified ? 1 : 0);
        dest.writeInt(verified_type);
        dest.writeInt(allow_all_comment ? 1 : 0);
        dest.writeString(avatar_large);
        dest.writeString(verified_reason);
        dest.writeInt(follow_me ? 1 : 0);
    }
}
