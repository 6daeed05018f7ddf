/*
 * Caches the app's SQLite data for offline display: lists of statuses, favorites, comments, users,
 * emotions and groups, plus the logged-in account with its token. Each public method opens the
 * shared mDatabase through DBHelper, does its work and closes it again, so the handle lives for
 * one call and the next call reopens it. Save methods build each INSERT from escaped literal
 * values, bind the free-text fields as "?" parameters, and write a whole list in one transaction.
 * Clear methods empty a family of tables, and read methods return a Cursor already moved to its
 * first row.
 */
package com.oblelix.go.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.oblelix.go.bean.Comment;
import com.oblelix.go.bean.Emotion;
import com.oblelix.go.bean.Favorite;
import com.oblelix.go.bean.Group;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.Oauth2AccessToken;

import java.util.List;

/**
 * 
 * 数据库操作类
 */
public class DBOperation {
	/**
	 * The one handle shared by all methods. It is null until the first open and is closed again at
	 * the end of almost every public method, so openWritable or openReadable must run before any
	 * statement.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Kept only to build a new DBHelper each time the handle has to be reopened.
	 */
	private Context mContext = null;

	public DBOperation(Context context) {
		this.mContext = context;
	}

	/**
	 * 打开个可以读,写的数据库
	 * 
	 * @throws SQLException
	 */
	public synchronized void openWritable() throws SQLException {
		// An open handle is reused, so a second open within one operation creates no second
		// helper. A null or closed handle gets a fresh DBHelper.
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = new DBHelper(mContext).getWritableDatabase();
		}
	}

	/**
	 * 打开个只读的数据库
	 */
	public synchronized void openReadable() {
		// Same reuse rule as openWritable. If a writable handle is still open it is kept, so a
		// read may run on a writable handle.
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = new DBHelper(mContext).getReadableDatabase();
		}
	}

	public void close() {
		// Guarded so that calling close twice, or before any open, does nothing.
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}

	/**
	 * 清空账号表后保存登录账号信息及 token
	 * 
	 * @param account
	 * @param accessToken
	 * @return 是否保存成功
	 */
	public synchronized boolean saveAccount(User account, Oauth2AccessToken accessToken) {
		try {
			
			// A SQLException from opening lands in the catch below, and the method returns false
			// without touching the table.
			openWritable();
			
			// Polls every 10 ms for as long as the handle reports a lock held by the calling
			// thread. Here an interrupt is only printed, and polling goes on.
			while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
				LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// The truncate and the insert share one transaction. On any failure endTransaction
			// rolls both back, so the previous account row stays in place.
			mDatabase.beginTransaction();
			try {
				// The account table is emptied first, so after a successful save it holds only the
				// row inserted below.
				mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_ACCOUNT));

				// The token and its expiry come from accessToken and are written as literals. The
				// user's free-text fields are left as placeholders.
				String tmpInsert = sqlInsertAccount(account, accessToken);
				// These six values fill the "?" marks in the order they appear in
				// sqlInsertAccount: description, url, profile_image_url and cover_image after
				// location, then avatar_large and verified_reason after allow_all_comment.
				// Reordering either side stores values in the wrong columns.
				mDatabase.execSQL(tmpInsert,
						new Object[] { 
								account.getDescription(),
								account.getUrl(),
								account.getProfile_image_url(),
								account.getCover_image(), 
								account.getAvatar_large(),
								account.getVerified_reason() });
			
				// Without this mark, endTransaction rolls back instead of committing.
				mDatabase.setTransactionSuccessful();
			} finally {
				// Runs on success and on exception alike, so once the transaction has begun the
				// transaction is ended and the handle is closed.
				mDatabase.endTransaction();
				close();
			}
			
			// Reached only when no SQLException was thrown. Other runtime exceptions, such as one
			// from a null account, are not caught and leave the method.
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 向数据库保存 status 对象
	 * 
	 * @param statuses
	 */
	public void saveTimeline(List<Status> statuses) {
		// A null list writes nothing and never opens the database. An empty list still opens,
		// commits an empty transaction and closes.
		if(statuses==null){
			return;
		}
		
		try {
			// On open failure the error is printed and nothing is saved. No return value tells the
			// caller.
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// On interrupt the method gives up before any insert.
				return;
			}
		}
		
		// All rows of the list go into one transaction, so a failure on any status rolls back
		// every row written for this list.
		mDatabase.beginTransaction();
		try {
		
			long startTime = System.nanoTime();
		
			// Each status yields one to four inserts: the status itself, its author, and for a
			// retweet, the original status and the original's author.
			for (Status status : statuses) {

				// The status row stores the ids of its author and of its retweeted original, both
				// taken inside sqlInsertStatus. Its text is the only bound value.
				String timelineInsert = sqlInsertStatus(DBHelper.TABLE_TIMELINE, status);
				mDatabase.execSQL(timelineInsert, new Object[] { status.getText() });

				// A status without a user still gets its row, with user_id stored as 0.
				if (status.getUser() != null) {

					timelineInsert = sqlInsertUser(DBHelper.TABLE_TIMELINE_USER, status.getUser());
					mDatabase.execSQL(timelineInsert, new Object[] {
							status.getUser().getDescription(),
							status.getUser().getUrl(),
							status.getUser().getProfile_image_url(),
							status.getUser().getCover_image(),
							status.getUser().getAvatar_large(),
							status.getUser().getVerified_reason() });
				}

				// Originals go to a separate table, so the main table keeps only the listed
				// statuses. A retweet row points at its original through its origination_id
				// column.
				if (status.isRetweetedStatus()) {

					timelineInsert = sqlInsertStatus(DBHelper.TABLE_TIMELINE_ORIGIN, status.getRetweeted_status());
					mDatabase.execSQL(timelineInsert,
							new Object[] { status.getRetweeted_status().getText() });

					if (status.getRetweeted_status().getUser() != null) {

						// Original authors share the one user table with the retweeters, so the
						// same user id may be inserted more than once in one batch.
						timelineInsert = sqlInsertUser(DBHelper.TABLE_TIMELINE_USER, status.getRetweeted_status().getUser());
						mDatabase.execSQL(timelineInsert, new Object[] {
								status.getRetweeted_status().getUser().getDescription(),
								status.getRetweeted_status().getUser().getUrl(),
								status.getRetweeted_status().getUser().getProfile_image_url(),
								status.getRetweeted_status().getUser().getCover_image(),
								status.getRetweeted_status().getUser().getAvatar_large(),
								status.getRetweeted_status().getUser().getVerified_reason() });
					}
				}
			}
		
			long endTime = System.nanoTime();
			// The nanoTime difference divided by 1000 gives microseconds: a batch taking 2,500,000
			// ns logs 2500.
			long duration = (endTime - startTime)/1000;
			LogUtils.v("SQL TOTAL TIME", duration);
		
			// Marked only after every insert succeeded. An exception from the loop skips this
			// line, and the finally block rolls back.
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			close();
		}
	}

	/**
	 * 向数据库保存 mention status 对象
	 * 
	 * @param statuses
	 */
	public void saveMentionTimeline(List<Status> statuses) {
		// Same steps as saveTimeline, writing to the three mention tables. A null list returns
		// before opening.
		if(statuses==null){
			return;
		}
		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		mDatabase.beginTransaction();
		try {
		
			long startTime = System.nanoTime();
		
			for (Status status : statuses) {

				// Mention statuses, their originals and all their authors land in the mention
				// tables. The author table is shared by both kinds of status.
				String timelineInsert = sqlInsertStatus(DBHelper.TABLE_MENTION_TIMELINE, status);
				mDatabase.execSQL(timelineInsert, new Object[] { status.getText() });

				if (status.getUser() != null) {

					timelineInsert = sqlInsertUser(DBHelper.TABLE_MENTION_TIMELINE_USER, status.getUser());
					mDatabase.execSQL(timelineInsert, new Object[] {
							status.getUser().getDescription(),
							status.getUser().getUrl(),
							status.getUser().getProfile_image_url(),
							status.getUser().getCover_image(),
							status.getUser().getAvatar_large(),
							status.getUser().getVerified_reason() });
				}

				if (status.isRetweetedStatus()) {

					// sqlInsertStatus reads the origination id from whatever status it is given,
					// so the original's row carries 0 unless that original is itself a retweet.
					timelineInsert = sqlInsertStatus(DBHelper.TABLE_MENTION_TIMELINE_ORIGIN, status.getRetweeted_status());
					mDatabase.execSQL(timelineInsert,
							new Object[] { status.getRetweeted_status().getText() });

					if (status.getRetweeted_status().getUser() != null) {

						timelineInsert = sqlInsertUser(DBHelper.TABLE_MENTION_TIMELINE_USER, status.getRetweeted_status().getUser());
						mDatabase.execSQL(timelineInsert, new Object[] {
								status.getRetweeted_status().getUser().getDescription(),
								status.getRetweeted_status().getUser().getUrl(),
								status.getRetweeted_status().getUser().getProfile_image_url(),
								status.getRetweeted_status().getUser().getCover_image(),
								status.getRetweeted_status().getUser().getAvatar_large(),
								status.getRetweeted_status().getUser().getVerified_reason() });
					}
				}
			}
		
			long endTime = System.nanoTime();
			long duration = (endTime - startTime)/1000;
			LogUtils.v("SQL TOTAL TIME", duration);
		
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			close();
		}
	}

	
	/**
	 * 向数据库保存  我的Status 对象
	 * 
	 * @param statuses
	 */
	public void saveMyStatuses(List<Status> statuses) {
		// Same steps as saveTimeline for the user's own statuses, writing to the three "my
		// statuses" tables.
		if(statuses==null){
			return;
		}
		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		mDatabase.beginTransaction();
		try {
		
			long startTime = System.nanoTime();
		
			for (Status status : statuses) {

				// The author is written once per status, so a batch of 20 statuses that all have
				// authors issues 20 author inserts, plus one for each retweeted original that has
				// a user.
				String timelineInsert = sqlInsertStatus(DBHelper.TABLE_MY_STATUSES, status);
				mDatabase.execSQL(timelineInsert, new Object[] { status.getText() });

				if (status.getUser() != null) {

					timelineInsert = sqlInsertUser(DBHelper.TABLE_MY_STATUSES_USER, status.getUser());
					mDatabase.execSQL(timelineInsert, new Object[] {
							status.getUser().getDescription(),
							status.getUser().getUrl(),
							status.getUser().getProfile_image_url(),
							status.getUser().getCover_image(),
							status.getUser().getAvatar_large(),
							status.getUser().getVerified_reason() });
				}

				if (status.isRetweetedStatus()) {

					timelineInsert = sqlInsertStatus(DBHelper.TABLE_MY_STATUSES_ORIGIN, status.getRetweeted_status());
					mDatabase.execSQL(timelineInsert,
							new Object[] { status.getRetweeted_status().getText() });

					if (status.getRetweeted_status().getUser() != null) {

						// Original authors share the "my statuses" user table with the user's own
						// author rows.
						timelineInsert = sqlInsertUser(DBHelper.TABLE_MY_STATUSES_USER, status.getRetweeted_status().getUser());
						mDatabase.execSQL(timelineInsert, new Object[] {
								status.getRetweeted_status().getUser().getDescription(),
								status.getRetweeted_status().getUser().getUrl(),
								status.getRetweeted_status().getUser().getProfile_image_url(),
								status.getRetweeted_status().getUser().getCover_image(),
								status.getRetweeted_status().getUser().getAvatar_large(),
								status.getRetweeted_status().getUser().getVerified_reason() });
					}
				}
			}
		
			long endTime = System.nanoTime();
			long duration = (endTime - startTime)/1000;
			LogUtils.v("SQL TOTAL TIME", duration);
		
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			close();
		}
	}


	/**
	 * 向数据库保存 favorite 对象
	 * 
	 * @param favorites
	 */
	public void saveFavorites(List<Favorite> favorites) {
		
		// A null list returns before opening. The rows saved are the statuses wrapped by each
		// favorite, not the favorite objects themselves.
		if(favorites==null){
			return;
		}
		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		mDatabase.beginTransaction();
		try {
		
			long startTime = System.nanoTime();
		
			for (Favorite favorite : favorites) {
			
				// Each favorite must carry a status, because its text is read below without a null
				// check. A NullPointerException there rolls back the whole batch.
				Status status = favorite.getStatus();

				String timelineInsert = sqlInsertStatus(DBHelper.TABLE_FAVORITES, status);
				mDatabase.execSQL(timelineInsert, new Object[] { status.getText() });

				if (status.getUser() != null) {
					timelineInsert = sqlInsertUser(DBHelper.TABLE_FAVORITES_USER, status.getUser());
					mDatabase.execSQL(timelineInsert, new Object[] {
							status.getUser().getDescription(),
							status.getUser().getUrl(),
							status.getUser().getProfile_image_url(),
							status.getUser().getCover_image(),
							status.getUser().getAvatar_large(),
							status.getUser().getVerified_reason() });
				}

				if (status.isRetweetedStatus()) {
				
					// Favorite originals go to their own table. Their authors join the favorite
					// authors in one user table.
					timelineInsert = sqlInsertStatus(DBHelper.TABLE_FAVORITES_ORIGIN, status.getRetweeted_status());
					mDatabase.execSQL(timelineInsert, new Object[] {status.getRetweeted_status().getText()});

					if (status.getRetweeted_status().getUser() != null) {
						timelineInsert = sqlInsertUser(DBHelper.TABLE_FAVORITES_USER, status.getRetweeted_status().getUser());
						mDatabase.execSQL(timelineInsert, new Object[] {
								status.getRetweeted_status().getUser().getDescription(),
								status.getRetweeted_status().getUser().getUrl(),
								status.getRetweeted_status().getUser().getProfile_image_url(),
								status.getRetweeted_status().getUser().getCover_image(),
								status.getRetweeted_status().getUser().getAvatar_large(),
								status.getRetweeted_status().getUser().getVerified_reason() });
					}
				}
			}
		
			long endTime = System.nanoTime();
			long duration = (endTime - startTime)/1000;
			LogUtils.v("SQL TOTAL TIME", duration);

			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			close();
		}

	}

	/**
	 * 向数据库保存 user 对象 , 关注者，粉丝
	 * 
	 * @param users
	 */
	public void saveUsers(List<User> users, String table_name) {
		
		// The caller picks the target table, so one method serves every user-list table.
		if(users==null){
			return;
		}
		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		mDatabase.beginTransaction();
		try {
		
			long startTime = System.nanoTime();
		
			for (User user : users) {
			
				// table_name is pasted into the INSERT as is, so it must name a table with the
				// user columns that sqlInsertUser lists.
				String userInsert = sqlInsertUser(table_name, user);
				mDatabase.execSQL(userInsert, new Object[] {
						user.getDescription(),
						user.getUrl(),
						user.getProfile_image_url(),
						user.getCover_image(),
						user.getAvatar_large(),
						user.getVerified_reason() });
			}
		
			long endTime = System.nanoTime();
			long duration = (endTime - startTime)/1000;
			LogUtils.v("SQL TOTAL TIME", duration);

			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			close();
		}

	}

	/**
	 * 向数据库保存 comment 对象
	 * 
	 * @param comments
	 */
	public void saveComment(List<Comment> comments) {
		
		// A null list returns before opening the database.
		if(comments==null){
			return;
		}
		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		mDatabase.beginTransaction();
		try {
		
			for (Comment comment : comments) {
							
				// The comment row records the ids of its author, its status and the comment it
				// answers, each stored as 0 when absent.
				String tmpInsert = sqlInsertComment(DBHelper.TABLE_COMMENT, comment);
				mDatabase.execSQL(tmpInsert, new Object[] { comment.getText() });
			
				if (comment.getUser() != null) {
					// Comment authors and the authors of the commented statuses share this one
					// user table.
					tmpInsert = sqlInsertUser(DBHelper.TABLE_COMMENT_USER, comment.getUser());
					mDatabase.execSQL(tmpInsert, new Object[] {
							comment.getUser().getDescription(),
							comment.getUser().getUrl(),
							comment.getUser().getProfile_image_url(),
							comment.getUser().getCover_image(),
							comment.getUser().getAvatar_large(),
							comment.getUser().getVerified_reason() });
				}				

				// Only the replied-to comment itself is stored here; its author is not written
				// anywhere.
				if(comment.isReplyComment()){			
					tmpInsert =sqlInsertComment(DBHelper.TABLE_COMMENT_REPLY, comment.getReply_comment());
					mDatabase.execSQL(tmpInsert, new Object[]{comment.getReply_comment().getText()});
				}
			
				// Unlike the author and reply checks above, the comment's status and that status's
				// user are used without a null check, so each comment needs both. Otherwise the
				// exception leaves the loop and the batch rolls back.
				tmpInsert = sqlInsertStatus(DBHelper.TABLE_COMMENT_STATUS, comment.getStatus());
				mDatabase.execSQL(tmpInsert, new Object[]{comment.getStatus().getText()});
			
				tmpInsert = sqlInsertUser(DBHelper.TABLE_COMMENT_USER, comment.getStatus().getUser());
				mDatabase.execSQL(tmpInsert, new Object[] {
						comment.getStatus().getUser().getDescription(),
						comment.getStatus().getUser().getUrl(),
						comment.getStatus().getUser().getProfile_image_url(),
						comment.getStatus().getUser().getCover_image(),
						comment.getStatus().getUser().getAvatar_large(),
						comment.getStatus().getUser().getVerified_reason() });
			
				// A retweeted original is written into the same table as the commented status, so
				// that table holds both kinds of rows. The original's author is stored only when
				// present.
				if(comment.getStatus().isRetweetedStatus()){
					tmpInsert = sqlInsertStatus(DBHelper.TABLE_COMMENT_STATUS, comment.getStatus().getRetweeted_status());
					mDatabase.execSQL(tmpInsert, new Object[]{comment.getStatus().getRetweeted_status().getText()});
				
					if (comment.getStatus().getRetweeted_status().getUser() != null) {
						tmpInsert = sqlInsertUser(DBHelper.TABLE_COMMENT_USER, comment.getStatus().getRetweeted_status().getUser());
						mDatabase.execSQL(tmpInsert, new Object[] {
								comment.getStatus().getRetweeted_status().getUser().getDescription(),
								comment.getStatus().getRetweeted_status().getUser().getUrl(),
								comment.getStatus().getRetweeted_status().getUser().getProfile_image_url(),
								comment.getStatus().getRetweeted_status().getUser().getCover_image(),
								comment.getStatus().getRetweeted_status().getUser().getAvatar_large(),
								comment.getStatus().getRetweeted_status().getUser().getVerified_reason() });
					}
				}
			}

			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			close();
		}
	}

	/**
	 * 向数据库保存 emotion 对象
	 * 
	 * @param emotions
	 */
	public void saveEmotions(List<Emotion> emotions) {		
		
		if(emotions==null){
			return;
		}

		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		mDatabase.beginTransaction();
		try {

			// Every emotion field is bound as a parameter, so no literal escaping happens here.
			// The nine values follow the column order in sqlInsertEmotion: category, common, hot,
			// icon, phrase, picid, type, url, value.
			for (Emotion emotion : emotions) {
				// Bound Boolean arguments are stored by Android as 1 or 0, whereas sqlValue, used
				// by the other inserts, turns a boolean into the text 'true' or 'false'.
				mDatabase.execSQL(sqlInsertEmotion(), new Object[] { 
						emotion.getCategory(),
						emotion.isCommon(),
						emotion.isHot(),
						emotion.getIcon(),
						emotion.getPhrase(),
						emotion.getPicid(),
						emotion.getType(),
						emotion.getUrl(),
						emotion.getValue() });
			}

			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			close();
		}
	}
	
	/**
	 * 向数据库保存 groups 对象
	 * 
	 * @param groups
	 */
	public void saveGroups(List<Group> groups) {		
		
		if(groups==null){
			return;
		}

		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		mDatabase.beginTransaction();
		try {

			for (Group group : groups) {
				// The name and description bind to the group placeholders in that order. The other
				// group fields are written as literals.
				mDatabase.execSQL(sqlInsertGroup(group), new Object[] { group.getName(), group.getDescription() });
			}

			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			close();
		}
	}

	/**
	 * 清空时间线表的所有数据
	 */
	public void clearTimeline() {		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// There is no transaction here: each truncate runs on its own, so a failure partway leaves
		// the earlier tables already empty. A SQLException from execSQL is not caught by this
		// method.
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_TIMELINE_ORIGIN));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_TIMELINE));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_TIMELINE_USER));
		
		close();

	}

	/**
	 * 清空指定用户表的所有数据
	 */
	public void clearUsers(String table_name) {		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// table_name goes into the DELETE verbatim, so it must be an existing table name.
		mDatabase.execSQL(sqlTruncate(table_name));
		
		close();

	}
	
	public void clearMentionTimeline() {		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Same step-by-step order as clearTimeline, over the mention status, original and user
		// tables.
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_MENTION_TIMELINE));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_MENTION_TIMELINE_ORIGIN));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_MENTION_TIMELINE_USER));
		
		close();

	}
	
	public void clearFavorites() {		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Empties favorites, their originals and their authors, one statement at a time.
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_FAVORITES));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_FAVORITES_ORIGIN));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_FAVORITES_USER));
		
		close();

	}
	
	public void clearMyStatuses() {		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Empties the user's own statuses, their originals and their authors.
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_MY_STATUSES));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_MY_STATUSES_ORIGIN));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_MY_STATUSES_USER));
		
		close();

	}
	
	public void clearComment() {		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Empties all four comment tables, including the commented statuses and the replies
		// written by saveComment.
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_COMMENT));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_COMMENT_USER));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_COMMENT_REPLY));
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_COMMENT_STATUS));
		
		close();

	}
	
	public void clearEmotions() {		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// saveEmotions never deletes, so this is the only method here that removes emotion rows.
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_EMOTION));
		
		close();

	}
	
	public void clearAccount() throws SQLException {
		// Each clear method opens and closes the database itself. Their SQLExceptions are printed,
		// not thrown. The account's groups and friends go with it; emotions are left untouched.
		clearGroups();
		clearUsers(DBHelper.TABLE_FOLLOW_USER);
		clearComment();
		clearFavorites();
		clearMentionTimeline();
		clearMyStatuses();
		clearTimeline();

		// This last step skips the lock wait and catches nothing, so a SQLException from opening
		// or truncating reaches the caller, as the throws clause declares.
		openWritable();
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_ACCOUNT));
		close();
	}
	
	public void clearGroups() {
		
		try {
			openWritable();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
			
		while( mDatabase.isDbLockedByCurrentThread() ){//防止数据库被占用,异常后会有停顿
			LogUtils.w("Database", "Database isLockedByCurrentThread or LockedByOtherThreads");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Only the group table is emptied; clearAccount clears the followed-user table separately.
		mDatabase.execSQL(sqlTruncate(DBHelper.TABLE_GROUP));
		
		close();
		
	}

	
	/**
	 * Every read method follows the same order: open a readable handle, run the query, move to the
	 * first row, close the handle, then return the cursor. The boolean from moveToFirst is
	 * ignored, so an empty result comes back as a cursor with zero rows.
	 */
	public Cursor readStatuses(String tableName) {
		openReadable();
		Cursor cursor = mDatabase.rawQuery(sqlReadStatuses(tableName), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readStatusUser(String tableName, long user_id) {
		openReadable();
		// user_id is written into the WHERE clause inside quotes. The query returns the rows of
		// tableName whose id equals it, so tableName must name a user table.
		Cursor cursor = mDatabase.rawQuery(sqlReadStatusUser(tableName, user_id), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readStatus(String tableName, long origination_id) {
		openReadable();
		// Looks up rows whose id equals origination_id, the value sqlInsertStatus stores in a
		// retweet's row.
		Cursor cursor = mDatabase.rawQuery(sqlReadStatus(tableName, origination_id), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readUsers(String tableName) {
		openReadable();
		// tableName is inserted into the query as is, so it must name a table with an _id column,
		// such as the one saveUsers fills.
		Cursor cursor = mDatabase.rawQuery(sqlReadUsers(tableName), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readGroups() {
		openReadable();
		Cursor cursor = mDatabase.rawQuery(sqlReadGroups(), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readComment() {
		openReadable();
		Cursor cursor = mDatabase.rawQuery(sqlReadComment(), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readCommentReply(long commentReplyId) {
		openReadable();
		// Finds the replied-to comment by the reply_comment_id stored with a comment. The id is
		// concatenated in as a quoted string.
		Cursor cursor = mDatabase.rawQuery(sqlReadCommentReply(commentReplyId), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readEmotion() {
		openReadable();
		Cursor cursor = mDatabase.rawQuery(sqlReadEmotion(), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readEmotion(String category) {
		openReadable();
		// A non-null category is bound as the query's one parameter. A null category passes no
		// arguments, because that query holds no placeholder.
		Cursor cursor = mDatabase.rawQuery(sqlReadEmotion(category), category == null ? null : new String[] { category });
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	public Cursor readLoginAccount() {
		openReadable();
		// Matches the row saveAccount writes, whose login column it sets to '1'.
		Cursor cursor = mDatabase.rawQuery(sqlReadLoginAccount(), null);
		cursor.moveToFirst();		
		close();
		return cursor;
	}
	
	/** 更新登录信息 */
	public boolean updateLoginAccountData(User user_profile){
		try {
			
			openWritable();
			
			// The six values fill the placeholders of sqlUpdateAccount(User) in order:
			// description, url, profile_image_url, cover_image, avatar_large, verified_reason.
			// execSQL reports no row count, so an id with no stored account still returns true.
			mDatabase.execSQL(	sqlUpdateAccount(user_profile), 
								new Object[]{ 
									user_profile.getDescription(), 
									user_profile.getUrl(), 
									user_profile.getProfile_image_url(), 
									user_profile.getCover_image(), 
									user_profile.getAvatar_large(),
									user_profile.getVerified_reason()});
			

			close();
			
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/** 更新登录账号的 token */
	public boolean updateLoginAccountToken(Oauth2AccessToken accessToken){
		try {
			
			openWritable();
			
			// All values are literals, so the no-argument execSQL is used. The row updated is the
			// one with login = 1.
			mDatabase.execSQL( sqlUpdateAccount(accessToken) );

			close();
			
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * 通过拼接字符串插入
	 */
	private String sqlInsertStatus(String table_name, Status status){		
		
		// 0 is stored when the status has no retweeted original or no author.
		long origination_id = 0;
		long user_id = 0;
		
		if(status.isRetweetedStatus()){
			origination_id = status.getRetweeted_status().getId();
		}
		
		if(status.getUser()!=null){
			user_id = status.getUser().getId();
		}
		
		// Only text is a placeholder; every other value goes through sqlValue, which quotes and
		// escapes it. The column list and the value list must stay the same length and order; for
		// example, created_at is second in both.
		String SQL_INSERT_TABLE_STATUS = "INSERT INTO "+table_name+" ("+
				" id, created_at, text, source, favorited, truncated, in_reply_to_status_id, in_reply_to_user_id, in_reply_to_screen_name, mid, bmiddle_pic, original_pic, thumbnail_pic, reposts_count, comments_count, user_id, origination_id, is_deleted ) "+ 
				" VALUES "+
				" ( "+ 
				sqlValue(status.getId()) +", "+
				sqlValue(status.getCreated_at()) +", ?, "+
				sqlValue(status.getSource()) +", "+
				sqlValue(status.isFavorited()) +", "+
				sqlValue(status.isTruncated()) +", "+
				sqlValue(status.getIn_reply_to_status_id()) +", "+
				sqlValue(status.getIn_reply_to_user_id()) +", "+
				sqlValue(status.getIn_reply_to_screen_name()) +", "+
				sqlValue(status.getMid()) +", "+
				sqlValue(status.getBmiddle_pic()) +", "+
				sqlValue(status.getOriginal_pic()) +", "+
				sqlValue(status.getThumbnail_pic()) +", "+
				sqlValue(status.getReposts_count()) +", "+
				sqlValue(status.getComments_count()) +", "+
				sqlValue(user_id) +", "+
				sqlValue(origination_id) +", "+
				sqlValue(status.isDeleted()) +" );";
		LogUtils.i("SQL_INSERT_TABLE_STATUS", SQL_INSERT_TABLE_STATUS);
		return SQL_INSERT_TABLE_STATUS;
	}
	
	/**
	 * Builds the user INSERT used for every user table; status_id is always written as '0'.
	 */
	private String sqlInsertUser(String table_name, User user){
		
		// There are six placeholders: four after location (description, url, profile_image_url,
		// cover_image) and two after allow_all_comment (avatar_large, verified_reason). Each
		// caller binds the six in that order.
		String SQL_INSERT_TABLE_USER = "INSERT INTO "+table_name+" ("+
				" id, screen_name, name, province, city, location, description, url, profile_image_url, cover_image, domain, gender, followers_count, friends_count, statuses_count, favourites_count, created_at, following, allow_all_act_msg, geo_enabled, verified, verified_type, allow_all_comment, avatar_large, verified_reason, follow_me, status_id ) "+
				" VALUES "+
				" ( "+ 
				sqlValue(user.getId()) +", "+ 
				sqlValue(user.getScreen_name()) +", "+ 
				sqlValue(user.getName()) +", "+ 
				sqlValue(user.getProvince()) +", "+ 
				sqlValue(user.getCity()) +", "+ 
				sqlValue(user.getLocation()) +", ?, ?, ?, ?, "+ 
				sqlValue(user.getDomain()) +", "+ 
				sqlValue(user.getGender()) +", "+ 
				sqlValue(user.getFollowers_count()) +", "+ 
				sqlValue(user.getFriends_count()) +", "+ 
				sqlValue(user.getStatuses_count()) +", "+ 
				sqlValue(user.getFavourites_count()) +", "+ 
				sqlValue(user.getCreated_at()) +", "+ 
				sqlValue(user.isFollowing()) +", "+ 
				sqlValue(user.isAllow_all_act_msg()) +", "+ 
				sqlValue(user.isGeo_enabled()) +", "+ 
				sqlValue(user.isVerified()) +", "+ 
				sqlValue(user.getVerified_type()) +", "+ 
				sqlValue(user.isAllow_all_comment())+", ?, ?, "+ 
				sqlValue(user.isFollow_me()) +", '0' );";
		return SQL_INSERT_TABLE_USER;
	}
	
	private String sqlInsertComment(String table_name, Comment comment){	
		
		// Each id defaults to 0 when the related object is missing. This lets one builder serve
		// both top-level comments and the replied-to comments saved by saveComment.
		long reply_comment_id = 0 ;
		long status_id = 0;
		long user_id = 0;
		
		if(comment.isReplyComment()){
			reply_comment_id = comment.getReply_comment().getId();
		}
		
		if(comment.getStatus()!=null){
			status_id = comment.getStatus().getId();
		}
		
		if(comment.getUser()!=null){
			user_id = comment.getUser().getId();
		}
		
		// The text is the only placeholder, in the third column.
		String SQL_INSERT_COMMENT = "INSERT INTO "+table_name+" ("+
				" created_at, id, text, source, mid, user_id, status_id, reply_comment_id ) "+
				" VALUES "+
				" ( " +
				sqlValue(comment.getCreated_at()) +", " +
				sqlValue(comment.getId()) +", ?, " +
				sqlValue(comment.getSource()) +", " +
				sqlValue(comment.getMid()) +", " +
				sqlValue(user_id) +", " +
				sqlValue(status_id) +", " +
				sqlValue(reply_comment_id) +" );";
		LogUtils.i("SQL_INSERT_COMMENT", SQL_INSERT_COMMENT);
		return SQL_INSERT_COMMENT;
	}
	
	private String sqlInsertAccount(User user, Oauth2AccessToken accessToken){
		
		// Extends the user columns with status_id '0', login '1', token and expires_time. The '1'
		// is what readLoginAccount and the token update select by. The table name is fixed as
		// account.
		String SQL_INSERT_TABLE_ACCOUNT = "INSERT INTO account ("+
				" id, screen_name, name, province, city, location, description, url, profile_image_url, cover_image, domain, gender, followers_count, friends_count, statuses_count, favourites_count, created_at, following, allow_all_act_msg, geo_enabled, verified, verified_type, allow_all_comment, avatar_large, verified_reason, follow_me, status_id, login, token, expires_time ) "+ 
				" VALUES "+ 
				" ( "+ 
				sqlValue(user.getId()) +", "+ 
				sqlValue(user.getScreen_name()) +", "+ 
				sqlValue(user.getName()) +", "+
				sqlValue(user.getProvince()) +", "+ 
				sqlValue(user.getCity()) +", "+
				sqlValue(user.getLocation()) +", ?, ?, ?, ?, "+ 
				sqlValue(user.getDomain()) +", "+
				sqlValue(user.getGender()) +", "+ 
				sqlValue(user.getFollowers_count()) +", "+
				sqlValue(user.getFriends_count()) +", "+
				sqlValue(user.getStatuses_count()) +", "+
				sqlValue(user.getFavourites_count()) +", "+
				sqlValue(user.getCreated_at()) +", "+ 
				sqlValue(user.isFollowing()) +", "+
				sqlValue(user.isAllow_all_act_msg()) +", "+
				sqlValue(user.isGeo_enabled()) +", "+
				sqlValue(user.isVerified()) +", "+ 
				sqlValue(user.getVerified_type()) +", "+
				sqlValue(user.isAllow_all_comment()) +", ?, ?, "+ 
				sqlValue(user.isFollow_me()) +", '0', '1', "+  
				sqlValue(accessToken.getToken())  +", "+
				sqlValue(accessToken.getExpiresTime()) +" );";
		return SQL_INSERT_TABLE_ACCOUNT;
	}

	/**
	 * 将值转为带引号的 SQL 字符串字面量
	 */
	private static String sqlValue(Object value){
		// String.valueOf turns null into the text "null", so a missing value is stored as the
		// quoted string 'null' rather than SQL NULL. sqlEscapeString then doubles any single quote
		// and wraps the result in quotes: 123L gives '123', true gives 'true', and it's gives
		// 'it''s'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	private String  sqlTruncate(String table_name){
		// Three statements are joined with semicolons into one string: delete every row, select
		// from sqlite_sequence, and update the sequence entry named table_name. The table name
		// appears both as an identifier and inside quotes, so it must be a plain table name
		// without quotes.
		String SQL_TRUNCATE_TABLE = "DELETE FROM "+table_name+";" +
				"SELECT * FROM sqlite_sequence;"+
				"UPDATE sqlite_sequence set seq=0 where name = '"+table_name+"';";
		LogUtils.i("TRUNCATE TABLE", SQL_TRUNCATE_TABLE);
		return SQL_TRUNCATE_TABLE;		
	}
	
	
	
	/**
	 * 读取表信息
	 */
	private String sqlReadAccount(){
		// Returns every account row in ascending _id order.
		String SQL_READ_TABLE_ACCOUNT = "SELECT * FROM account ORDER BY _id ASC;";
		LogUtils.i("READ TABLE_ACCOUNT", SQL_READ_TABLE_ACCOUNT);
		return SQL_READ_TABLE_ACCOUNT;
	}
	
	private String sqlReadLoginAccount(){
		// Selects only the logged-in row, which the account insert marks with login '1'.
		String SQL_READ_TABLE_LOGIN_ACCOUNT = "SELECT * FROM account WHERE login = 1";
		LogUtils.i("READ TABLE_LOGIN_ACCOUNT", SQL_READ_TABLE_LOGIN_ACCOUNT);
		return SQL_READ_TABLE_LOGIN_ACCOUNT;
	}
	
	private String sqlReadStatuses(String tableName){
		// Rows come back in ascending _id order. tableName is concatenated as is.
		String SQL_READ_TABLE_TIMELINE = "SELECT * FROM "+tableName+" ORDER BY _id ASC;";
		LogUtils.i("READ TABLE_TIMELINE", SQL_READ_TABLE_TIMELINE);
		return SQL_READ_TABLE_TIMELINE;
	}
	
	private String sqlReadStatusUser(String tableName, long user_id){
		// The long id is concatenated inside quotes, so 42 becomes WHERE id = '42'.
		String SQL_READ_TABLE_TIMELINE_USER = "SELECT * FROM "+tableName+" WHERE id = '"+user_id+"';";
		LogUtils.i("READ TABLE_TIMELINE_USER", SQL_READ_TABLE_TIMELINE_USER);
		return SQL_READ_TABLE_TIMELINE_USER;
	}
	
	private String sqlReadStatus(String tableName, long origination_id){
		String SQL_READ_TABLE_TIMELINE_ORIGIN = "SELECT * FROM "+tableName+" WHERE id = '"+origination_id+"';";
		LogUtils.i("READ TABLE_TIMELINE_ORIGIN", SQL_READ_TABLE_TIMELINE_ORIGIN);
		return SQL_READ_TABLE_TIMELINE_ORIGIN;
	}
	
	private String sqlReadUsers(String tableName){
		String SQL_READ_TABLE_USERS = "SELECT * FROM "+tableName+" ORDER BY _id ASC;";
		LogUtils.i("READ TABLE_USERS", SQL_READ_TABLE_USERS);
		return SQL_READ_TABLE_USERS;
	}
	
	private String sqlReadGroups(){
		String SQL_READ_TABLE_GROUPS = "SELECT * FROM groups ORDER BY _id ASC;";
		LogUtils.i("READ TABLE_GROUPS", SQL_READ_TABLE_GROUPS);
		return SQL_READ_TABLE_GROUPS;
	}
	
	private String sqlReadComment(){
		String SQL_READ_TABLE_COMMENT = "SELECT * FROM comment ORDER BY _id ASC;";
		LogUtils.i("READ TABLE_COMMENT", SQL_READ_TABLE_COMMENT);
		return SQL_READ_TABLE_COMMENT;
	}
	
	private String sqlReadCommentReply(long commentReplyId){
		// The table is fixed as comment_reply, the table saveComment uses for replied-to comments.
		String SQL_READ_TABLE_COMMENT_REPLY = "SELECT * FROM comment_reply WHERE id = '"+commentReplyId+"';";
		LogUtils.i("READ TABLE_COMMENT_REPLY", SQL_READ_TABLE_COMMENT_REPLY);
		return SQL_READ_TABLE_COMMENT_REPLY;
	}
	
	/**
	 * 表情信息
	 */
	private String sqlInsertEmotion(){
		// All nine values are placeholders, which saveEmotions binds in this column order.
		String SQL_INSERT_EMOTION = "INSERT INTO emotions ("+
				" category, common, hot, icon, phrase, picid, type, url, value ) "+
				" VALUES " +
				" (?, ?, ?, ?, ?, ?, ?, ?, ?);";
		return SQL_INSERT_EMOTION;
	}
	
	private String sqlReadEmotion(){
		String SQL_READ_EMOTION = "SELECT * FROM emotions ORDER BY _id ASC;";
		LogUtils.i("READ EMOTION", SQL_READ_EMOTION);
		return SQL_READ_EMOTION;
	}
	
	// a null category reads the emotions that have none
	private String sqlReadEmotion(String category){
		// The argument array must match the chosen clause: one element for "= ?" and none for "is
		// null". readEmotion(String) supplies exactly that.
		String SQL_READ_EMOTION = "SELECT * FROM emotions WHERE category " + (category == null ? "is null " : "= ? ") + " ORDER BY _id ASC;";
		LogUtils.i("READ EMOTION", SQL_READ_EMOTION);
		return SQL_READ_EMOTION;
	}
	
	// name 和 description 通过参数绑定传入
	private String sqlInsertGroup(Group group){
		// Placeholders sit at the name and description positions, the second and seventh columns;
		// the other six values are literals.
		String SQL_INSERT_GROUP = "INSERT INTO groups ("+
				" id, name, mode, visible, like_count, menber_count, description, created_at ) "+
				" VALUES "+
				" ("+ 
				sqlValue(group.getId()) +", ?, "+
				sqlValue(group.getMode()) + ", "+
				sqlValue(group.getVisible()) + ", "+
				sqlValue(group.getLike_count()) + ", "+
				sqlValue(group.getMember_count()) + ", ?, "+
				sqlValue(group.getCreated_at())+");";
		LogUtils.i("INSERT GROUP", SQL_INSERT_GROUP);
		return SQL_INSERT_GROUP;
	}
	
	 
	/**
	 * 按用户 id 更新账号表中的用户资料
	 * 
	 * @param user
	 * @return UPDATE 语句
	 */
	private String sqlUpdateAccount(User user){
		// Has six placeholders, in column order: description, url, profile_image_url, cover_image,
		// avatar_large, verified_reason. login, token and expires_time are left untouched, and the
		// row is picked by id rather than by login.
		String SQL_UPDATE_ACCOUNT = "UPDATE account SET" +
				" screen_name = "+ sqlValue(user.getScreen_name()) +","+
				" name = "+ sqlValue(user.getName()) +","+
				" province = "+ sqlValue(user.getProvince()) +","+
				" city = "+ sqlValue(user.getCity()) +","+
				" location = "+ sqlValue(user.getLocation()) +","+
				" description = ?,"+
				" url = ?,"+
				" profile_image_url = ?,"+
				" cover_image = ?,"+
				" domain = "+ sqlValue(user.getDomain()) +","+
				" gender = "+ sqlValue(user.getGender()) +","+
				" followers_count = "+ sqlValue(user.getFollowers_count()) +","+
				" friends_count = "+ sqlValue(user.getFriends_count()) +","+
				" statuses_count = "+ sqlValue(user.getStatuses_count()) +","+
				" favourites_count = "+ sqlValue(user.getFavourites_count()) +","+
				" created_at = "+ sqlValue(user.getCreated_at()) +","+
				" following = "+sqlValue(user.isFollowing())+","+
				" allow_all_act_msg = "+ sqlValue(user.isAllow_all_act_msg()) +","+
				" geo_enabled = "+ sqlValue(user.isGeo_enabled()) +","+
				" verified = "+ sqlValue(user.isVerified()) +","+
				" verified_type = "+ sqlValue(user.getVerified_type()) +","+
				" allow_all_comment = "+ sqlValue(user.isAllow_all_comment())+","+
				" avatar_large = ?,"+
				" verified_reason = ?,"+				
				" follow_me = "+ sqlValue(user.isFollow_me()) +" "+
				" WHERE id = "+sqlValue(user.getId())+";";
		LogUtils.i("SQL_UPDATE_ACCOUNT", SQL_UPDATE_ACCOUNT);
		return SQL_UPDATE_ACCOUNT;
	}
	
	/**
	 * 更新登录账号的 token 及过期时间
	 * @param accessToken
	 * @return
	 */
	private String sqlUpdateAccount(Oauth2AccessToken accessToken){
		
		// Changes only token and expires_time of the logged-in row. Both are escaped literals, so
		// the statement has no placeholders.
		String SQL_UPDATE_ACCOUNT = "UPDATE account SET " 
					+ "token = " +sqlValue(accessToken.getToken())+ ", " 
					+ "expires_time = " + sqlValue(accessToken.getExpiresTime()) + " " 
					+ "WHERE login = 1;";
		return SQL_UPDATE_ACCOUNT;		
	}
}
