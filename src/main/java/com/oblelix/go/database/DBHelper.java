/*
 * Defines the SQLite schema that the rest of the program stores its cached data in, and hands out
 * one shared helper to open it. The public string constants are the table and column names; other
 * code uses them to build queries and read cursors. The private builders turn those names into
 * CREATE TABLE statements, and several tables reuse the same builder so they get identical
 * columns. onCreate builds the full schema for a new file, and onUpgrade adds the tables that a
 * version 9 file lacks.
 */
package com.oblelix.go.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblelix.go.engine.utils.LogUtils;

public class DBHelper extends SQLiteOpenHelper{
	
	/**
	 * The one older schema version that onUpgrade has statements for.
	 */
	private static final int OLD_VERSION_1 = 9;
	/**
	 * Passed to SQLiteOpenHelper; when a stored file reports a lower number, onUpgrade runs on the
	 * next open with that number as oldVersion.
	 */
	private static final int VERSION = 10;
	/**
	 * Created lazily by getInstance. The constructor is public, so other instances can still be
	 * made directly.
	 */
	private static DBHelper instance  = null;
	private static final String DATABASE_NAME = "weibo.db";

	/**
	 * Every table built here declares this as an integer primary key, which SQLite treats as the
	 * rowid, so an insert that leaves it out gets a fresh value. The name is also the one
	 * Android's CursorAdapter requires.
	 */
	public static final String AUTO_ID = "_id";
	
	// Emotion
	public static final String TABLE_EMOTION = "emotions"; 
	/**
	 * Column names are shared across tables; URL, for example, appears in both the user schema and
	 * the emotions schema.
	 */
	public static final String CATEGORY = "category";
	public static final String COMMON = "common";
	public static final String HOT = "hot";
	public static final String ICON = "icon";
	public static final String PHRASE = "phrase";
	public static final String PICID = "picid";
	public static final String TYPE = "type";
	public static final String URL = "url";
	public static final String VALUE = "value";
			
	// Tag
	public static final String TAGS = "tags"; 
	
	// Account user
	public static final String TABLE_ACCOUNT = "account"; 
	/**
	 * Columns that only the account table has, on top of the full user column set.
	 */
	public static final String LOGIN = "login";
	public static final String TOKEN = "token";
	public static final String EXPIRES_TIME = "expires_time";
	
	// User
	public static final String ID = "id";
	/**
	 * Columns of the user schema; the account table repeats all of them.
	 */
	public static final String SCREEN_NAME = "screen_name";
	public static final String NAME = "name";
	public static final String PROVINCE = "province";
	public static final String CITY = "city";
	public static final String LOCATION = "location";
	public static final String DESCRIPTION = "description";
	public static final String PROFILE_IMAGE_URL = "profile_image_url";
	public static final String COVER_IMAGE = "cover_image";
	public static final String DOMAIN = "domain";
	public static final String GENDER = "gender";
	public static final String FOLLOWERS_COUNT = "followers_count";
	public static final String FRIENDS_COUNT = "friends_count";
	public static final String STATUSES_COUNT = "statuses_count";
	public static final String FAVOURITES_COUNT= "favourites_count";
	public static final String CREATED_AT = "created_at";
	public static final String FOLLOWING = "following";
	public static final String ALLOW_ALL_ACT_MSG  = "allow_all_act_msg";
	public static final String GEO_ENABLED = "geo_enabled";
	public static final String VERIFIED = "verified";
	public static final String VERIFIED_TYPE = "verified_type";
	public static final String ALLOW_ALL_COMMENT     = "allow_all_comment";
	public static final String AVATAR_LARGE      = "avatar_large";
	public static final String VERIFIED_REASON   = "verified_reason";
	public static final String FOLLOW_ME         = "follow_me";
	/**
	 * Also used by the comment schema.
	 */
	public static final String STATUS_ID         = "status_id";
	public static final String BI_FOLLOWERS_COUNT = "bi_followers_count";
	public static final String PINYIN = "pinyin";
	
	/**
	 * Status columns, declared apart from the status block below.
	 */
	public static final String MID = "mid";
	public static final String IS_DELETED = "is_deleted";
		
	// Follow user
	public static final String TABLE_FOLLOW_USER = "follow_user"; 

	// Fan user
	public static final String TABLE_FAN_USER = "fan_user";
	
	public static final String TABLE_COMMENT_USER = "comment_user"; // comment user
	public static final String TABLE_FAVORITES_USER = "favorites_user"; // favorites user

	/**
	 * Status tables come in groups: a main table and an _origin table built with the status
	 * schema, plus a _user table built with the user schema.
	 */
	public static final String TABLE_MY_STATUSES = "my_statuses"; 
	public static final String TABLE_MY_STATUSES_ORIGIN = "my_statuses_origin"; 
	public static final String TABLE_MY_STATUSES_USER = "my_statuses_user"; 

	public static final String TABLE_TIMELINE = "timeline"; 
	public static final String TABLE_TIMELINE_ORIGIN = "timeline_origin"; 
	public static final String TABLE_TIMELINE_USER = "timeline_user"; 

	public static final String TABLE_MENTION_TIMELINE = "mention_timeline"; 
	public static final String TABLE_MENTION_TIMELINE_ORIGIN = "mention_timeline_origin"; 
	public static final String TABLE_MENTION_TIMELINE_USER = "mention_timeline_user"; 

	/**
	 * Both comment tables get the same comment schema.
	 */
	public static final String TABLE_COMMENT = "comment";
	public static final String TABLE_COMMENT_REPLY = "comment_reply";
	
	public static final String TABLE_COMMENT_STATUS = "comment_status"; // comment status
	
	public static final String TABLE_FAVORITES = "favorites"; 
	public static final String TABLE_FAVORITES_ORIGIN = "favorites_origin"; 

	// Status
	public static final String TEXT = "text";
	public static final String SOURCE = "source";
	public static final String FAVORITED = "favorited";
	public static final String TRUNCATED = "truncated";
	public static final String IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";
	public static final String IN_REPLY_TO_USER_ID = "in_reply_to_user_id";
	public static final String IN_REPLY_TO_SCREEN_NAME = "in_reply_to_screen_name";
	public static final String BMIDDLE_PIC = "bmiddle_pic";
	public static final String ORIGINAL_PIC = "original_pic";
	public static final String THUMBNAIL_PIC = "thumbnail_pic";
	public static final String REPOSTS_COUNT = "reposts_count";
	public static final String COMMENTS_COUNT = "comments_count";
	public static final String USER_ID = "user_id";
	/**
	 * Holds a status id in the status schema; nothing here links it to another table by
	 * constraint.
	 */
	public static final String ORIGINATION_ID = "origination_id";
	public static final String GEO = "geo";
	public static final String ANNOTATIONS = "annotations";
	
	/**
	 * Exists only in the comment schema.
	 */
	public static final String REPLY_COMMENT_ID = "reply_comment_id";
	
	/**
	 * The CREATE statement quotes the name in square brackets, which SQLite accepts as identifier
	 * quoting.
	 */
	public static final String TABLE_GROUP = "groups"; // Group
	public static final String MODE = "mode";
	public static final String VISIBLE = "visible";
	public static final String LIKE_COUNT = "like_count";
	public static final String MEMBER_COUNT = "menber_count";
	
	/**
	 * Synchronized so that two threads calling at once cannot each build an instance. Only the
	 * context from the first call is used; later contexts are ignored because the stored instance
	 * is returned.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}
		
	public DBHelper(Context context) {
		// A null factory means default cursors. SQLiteOpenHelper does not touch the file here; it
		// opens or creates it on the first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, VERSION);
	}

	/**
	 * Runs only when the database file has no version yet, and builds all 21 tables at version 10.
	 * SQLiteOpenHelper runs this inside a transaction, so if any execSQL throws, none of the
	 * tables remain.
	 */
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(sqlCreateTableAccount());
		
		// The three status groups (my statuses, timeline, mentions) each get two status tables and
		// one user table.
		db.execSQL(sqlCreateTableStatus(TABLE_MY_STATUSES));
		db.execSQL(sqlCreateTableStatus(TABLE_MY_STATUSES_ORIGIN));
		db.execSQL(sqlCreateTableUsers(TABLE_MY_STATUSES_USER));
		
		db.execSQL(sqlCreateTableStatus(TABLE_TIMELINE));
		db.execSQL(sqlCreateTableStatus(TABLE_TIMELINE_ORIGIN));
		db.execSQL(sqlCreateTableUsers(TABLE_TIMELINE_USER));
		
		db.execSQL(sqlCreateTableStatus(TABLE_MENTION_TIMELINE));
		db.execSQL(sqlCreateTableStatus(TABLE_MENTION_TIMELINE_ORIGIN));
		db.execSQL(sqlCreateTableUsers(TABLE_MENTION_TIMELINE_USER));
		
		// The comment group gets two comment tables plus one status table and one user table.
		db.execSQL(sqlCreateTableComment(TABLE_COMMENT));
		db.execSQL(sqlCreateTableComment(TABLE_COMMENT_REPLY));
		db.execSQL(sqlCreateTableStatus(TABLE_COMMENT_STATUS));
		db.execSQL(sqlCreateTableUsers(TABLE_COMMENT_USER));
		
		db.execSQL(sqlCreateTableStatus(TABLE_FAVORITES));
		db.execSQL(sqlCreateTableStatus(TABLE_FAVORITES_ORIGIN));
		db.execSQL(sqlCreateTableUsers(TABLE_FAVORITES_USER));
		
		// onUpgrade from version 9 also creates these two tables and the group table, so a new
		// install and an upgraded one end with the same set.
		db.execSQL(sqlCreateTableUsers(TABLE_FOLLOW_USER));				
		db.execSQL(sqlCreateTableUsers(TABLE_FAN_USER));
		
		db.execSQL(sqlCreateTableEmotions());
		
		db.execSQL(sqlCreateTableGroup());
		
	}
	
	/**
	 * Builds a 28-column table: _id, then the user fields. Only _id carries a constraint, so the
	 * same user id can be stored in several rows. The type words follow SQLite affinity rules:
	 * nvarchar contains CHAR and gets TEXT affinity, int and integer get INTEGER, and boolean gets
	 * NUMERIC.
	 */
	private static String sqlCreateTableUsers(String table_name) {
		final String SQL_CREATE_TABLE_USERS = "CREATE TABLE [" + table_name + "]("					
			 + AUTO_ID + " integer  PRIMARY KEY ,"
			 + ID + " integer ,"
			 + SCREEN_NAME + " nvarchar ,"
			 + NAME + " nvarchar ,"
			 + PROVINCE + " int ,"
			 + CITY + " int ,"
			 + LOCATION + " nvarchar ,"
			 + DESCRIPTION + " nvarchar ,"
			 + URL + " nvarchar ,"
			 + PROFILE_IMAGE_URL + " nvarchar ,"
			 + COVER_IMAGE + " nvarchar,"
			 + DOMAIN + " nvarchar ,"
			 + GENDER + " char(1) ,"
			 + FOLLOWERS_COUNT + " int ,"
			 + FRIENDS_COUNT + " int ,"
			 + STATUSES_COUNT + " int ,"
			 + FAVOURITES_COUNT + " int ,"
			 + CREATED_AT + " nvarchar ,"
			 + FOLLOWING + " boolean ,"
			 + ALLOW_ALL_ACT_MSG + " boolean ,"
			 + GEO_ENABLED + " boolean ,"
			 + VERIFIED + " boolean ,"
			 + VERIFIED_TYPE + " integer ,"
			 + ALLOW_ALL_COMMENT + " boolean ,"
			 + AVATAR_LARGE + " nvarchar ,"			 
			 + VERIFIED_REASON + " nvarchar ,"			 
			 + FOLLOW_ME + " boolean ,"			 
			 + STATUS_ID + " integer "
			 + ");";
		
		// The statement is logged each time a table is built with it.
		LogUtils.i("SQL_CREATE_TABLE_USERS", SQL_CREATE_TABLE_USERS);
		
		return SQL_CREATE_TABLE_USERS;
	}

	/**
	 * The same 28 user columns, followed by LOGIN, TOKEN and EXPIRES_TIME, for 31 in all. Under
	 * SQLite's rules the type word long matches no affinity keyword, so EXPIRES_TIME gets NUMERIC
	 * affinity.
	 */
	private static String sqlCreateTableAccount() {
		final String SQL_CREATE_ACCOUNT = "CREATE TABLE [" + TABLE_ACCOUNT + "]("					
			 + AUTO_ID + " integer  PRIMARY KEY ,"
			 + ID + " integer ,"
			 + SCREEN_NAME + " nvarchar ,"
			 + NAME + " nvarchar ,"
			 + PROVINCE + " int ,"
			 + CITY + " int ,"
			 + LOCATION + " nvarchar ,"
			 + DESCRIPTION + " nvarchar ,"
			 + URL + " nvarchar ,"
			 + PROFILE_IMAGE_URL + " nvarchar ,"
			 + COVER_IMAGE + " nvarchar,"
			 + DOMAIN + " nvarchar ,"
			 + GENDER + " char(1) ,"
			 + FOLLOWERS_COUNT + " int ,"
			 + FRIENDS_COUNT + " int ,"
			 + STATUSES_COUNT + " int ,"
			 + FAVOURITES_COUNT + " int ,"
			 + CREATED_AT + " nvarchar ,"
			 + FOLLOWING + " boolean ,"
			 + ALLOW_ALL_ACT_MSG + " boolean ,"
			 + GEO_ENABLED + " boolean ,"
			 + VERIFIED + " boolean ,"
			 + VERIFIED_TYPE + " integer ,"
			 + ALLOW_ALL_COMMENT + " boolean ,"
			 + AVATAR_LARGE + " nvarchar ,"			 
			 + VERIFIED_REASON + " nvarchar ,"			 
			 + FOLLOW_ME + " boolean ,"			 
			 + STATUS_ID + " integer ,"				 
			 + LOGIN + " integer ,"
			 + TOKEN + " nvarchar ,"
			 + EXPIRES_TIME + " long "
			 + ");";
		
		LogUtils.i("SQL_CREATE_ACCOUNT", SQL_CREATE_ACCOUNT);
		
		return SQL_CREATE_ACCOUNT;
	}
	
	/**
	 * Builds the 19-column status table used for every main, _origin and status table in onCreate.
	 */
	private static String sqlCreateTableStatus(String table_name) {
		
		final String SQL_CREATE_TABLE_TIMELINE = "CREATE TABLE [" + table_name + "]("					
			 + AUTO_ID + " integer  PRIMARY KEY ,"
			 + ID + " integer ,"
			 + CREATED_AT + " nvarchar ,"
			 + TEXT + " nvarchar ,"
			 + SOURCE + " nvarchar ,"
			 + FAVORITED + " boolean ,"
			 + TRUNCATED + " boolean ,"
			 + IN_REPLY_TO_STATUS_ID + " integer ,"
			 + IN_REPLY_TO_USER_ID + " integer ,"
			 + IN_REPLY_TO_SCREEN_NAME + " nvarchar ,"
			 + MID + " integer ,"
			 + BMIDDLE_PIC + " nvarchar ,"
			 + ORIGINAL_PIC + " nvarchar ,"
			 + THUMBNAIL_PIC + " nvarchar ,"
			 + REPOSTS_COUNT + " int ,"
			 + COMMENTS_COUNT + " int ,"
			 + USER_ID + " integer ,"
			 + ORIGINATION_ID + " integer ,"
			 + IS_DELETED + " boolean "
			 + ");";
		
		LogUtils.i("SQL_CREATE_TABLE_TIMELINE", SQL_CREATE_TABLE_TIMELINE);
		
		return SQL_CREATE_TABLE_TIMELINE;
	}
	
	/**
	 * Built only in onCreate; onUpgrade from version 9 does not create it.
	 */
	private static String sqlCreateTableEmotions() {
		final String SQL_CREATE_TABLE_EMOTIONS = "CREATE TABLE [" + TABLE_EMOTION + "]("					
			 + AUTO_ID + " integer  PRIMARY KEY ,"
			 + CATEGORY + " nvarchar ,"
			 + COMMON + " boolean ,"
			 + HOT + " boolean ,"
			 + ICON + " nvarchar ,"
			 + PHRASE + " nvarchar ,"
			 + PICID + " nvarchar ,"
			 + TYPE + " nvarchar ,"
			 + URL + " nvarchar ,"
			 + VALUE + " nvarchar "
			 + ");";
		
		LogUtils.i("SQL_CREATE_TABLE_EMOTIONS", SQL_CREATE_TABLE_EMOTIONS);
		
		return SQL_CREATE_TABLE_EMOTIONS;
	}
	
	/**
	 * Nine columns; REPLY_COMMENT_ID and STATUS_ID tie a row to other ids only by value.
	 */
	private static String sqlCreateTableComment(String table_name) {
		final String SQL_TABLE_COMMENT = "CREATE TABLE [" + table_name + "]("					
			+ AUTO_ID + " integer  PRIMARY KEY ,"
			+ CREATED_AT + " nvarchar ,"
			+ ID + " integer ,"
			+ TEXT + " nvarchar ,"
			+ SOURCE + " nvarchar ,"
			+ MID + " integer ,"
			+ USER_ID + " integer ,"
			+ STATUS_ID + " integer ,"
			+ REPLY_COMMENT_ID + " integer "
			+ ");";
		
		LogUtils.i("SQL_TABLE_COMMENT", SQL_TABLE_COMMENT);
		
		return SQL_TABLE_COMMENT;
	}

	/**
	 * Nine columns. The MEMBER_COUNT constant supplies the stored column name as it is spelled in
	 * that constant.
	 */
	private static String sqlCreateTableGroup() {
		final String SQL_TABLE_GROUP = "CREATE TABLE [" + TABLE_GROUP + "]("					
			+ AUTO_ID + " integer  PRIMARY KEY ,"
			+ ID + " integer ,"
			+ NAME + " nvarchar ,"
			+ MODE + " nvarchar ,"
			+ VISIBLE + " integer ,"
			+ LIKE_COUNT + " integer ,"
			+ MEMBER_COUNT + " integer ,"
			+ DESCRIPTION + " nvarchar ,"
			+ CREATED_AT + " nvarchar "
			+ ");";
		
		LogUtils.i("SQL_TABLE_GROUP", SQL_TABLE_GROUP);
		
		return SQL_TABLE_GROUP;
	}
	
	/**
	 * Trace: a file at version 9 opened with VERSION 10 gets the follow, fan and group tables. Any
	 * other oldVersion runs no statement, yet SQLiteOpenHelper still records the new version once
	 * this method returns. Like onCreate, it runs inside a transaction.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == OLD_VERSION_1) {
			db.execSQL(sqlCreateTableUsers(TABLE_FOLLOW_USER));				
			db.execSQL(sqlCreateTableUsers(TABLE_FAN_USER));
			db.execSQL(sqlCreateTableGroup());
		}		
	}
	
	/**
	 * IF EXISTS makes a missing table a no-op instead of an error. The name is not bracket-quoted
	 * here, unlike the CREATE statements, and nothing in this class calls this method.
	 */
	public static void dropTable(SQLiteDatabase db, String table_name) {
		String sql = "DROP TABLE IF EXISTS " + table_name;
		db.execSQL(sql);
	}
	
	
}
