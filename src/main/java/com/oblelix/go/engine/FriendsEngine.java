/*
 * Builds the list of users returned by getFollows for the stored account, from the local follow
 * table when it has rows, or else page by page from the server. Paging loops through the Handler,
 * which belongs to the thread that built the engine: each parsed page is saved to the table,
 * appended to users and, unless next_cursor is 0, followed by the request for the next cursor. A
 * table hit, the last page and a failed page all end in listener.onDone with the list built so
 * far. The request listener writes cursor and the Handler reads it.
 */
package com.oblelix.go.engine;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.oblelix.go.bean.User;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.database.DBOperation;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsEngine {
	private DBOperation dbOperation;
	private Context context;
	private List<User> users;
	private FriendsLoadListener listener;
	/**
	 * Holds next_cursor from the last parsed page; -1 until one arrives.
	 */
	private int cursor = -1;
	
	private static final int MSG_LOAD_FRIEND_SUCCEED = 101;
	private static final int MSG_LOAD_FRIEND_FAILED = 110;
	private static final int MSG_LOAD_FRIEND_OVER = 310;
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_FRIEND_SUCCEED:
				if (users == null) {
					users = new ArrayList<User>();
				}
				List<User> temp = (List<User>) msg.obj;
				users.addAll(temp);
				// a next_cursor of 0 means the last page was loaded
				if(cursor == 0){
					handler.sendEmptyMessage(MSG_LOAD_FRIEND_OVER);
				}else{
					// Uses the cursor the request listener stored just before posting this page.
					updateFriends(cursor);
				}
				break;
			// a failed page ends the load with the friends read so far
			case MSG_LOAD_FRIEND_FAILED:
			case MSG_LOAD_FRIEND_OVER:
				getListener().onDone(users);
				break;
			}
		}
	};

	public FriendsEngine(Context context) {
		this.context = context;
		users = new ArrayList<User>();
		dbOperation = new DBOperation(context);
	}

	/**
	 * Stores the listener, then reads the table on a new thread; an empty table starts paging with
	 * cursor -1.
	 */
	public void initFriends(FriendsLoadListener listener) {
		this.listener = listener;
		new Thread(){
			public void run() {
				Cursor cursor = dbOperation.readUsers(DBHelper.TABLE_FOLLOW_USER);
				if (cursor.getCount() > 0) {
					// Rows found replace users whole and end the load with no server request.
					users = User.constructUsers(cursor, true);
					handler.sendEmptyMessage(MSG_LOAD_FRIEND_OVER);
				} else {
					updateFriends(-1);
				}
			};
		}.start();
	}
	
	public void updateFriends(int cursor){
		// Asks for 200 users per page for the stored uid, sending the cursor as text.
		WeiboAPIHelper.getInstance(context).getFollows(String.valueOf(AccountKeeper.readUID(context)), String.valueOf(cursor), 200, new LoadDataListener(context));
	}
	
	private class LoadDataListener extends GoRequestListener {
		public LoadDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String result) {
			LogUtils.i("Friends", result);
			try {
				JSONObject jb = new JSONObject(result);
				// The cursor is set before the page is posted, so the Handler sees the new value
				// when it decides whether to go on; a reply without next_cursor ends the load.
				setCursor(jb.getInt("next_cursor"));
				LogUtils.d("Cursor", getCursor());
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_LOAD_FRIEND_FAILED);
				return;
			}
			List<User> temp = User.constructUsers(result);
			dbOperation.saveUsers(temp, DBHelper.TABLE_FOLLOW_USER);
			
			Message msg = handler.obtainMessage();
			msg.what = MSG_LOAD_FRIEND_SUCCEED;
			msg.obj = temp;
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_FRIEND_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_FRIEND_FAILED);
		}
	}

	public static interface FriendsLoadListener {
		public void onLoad();

		public void onDone(List<User> users);
	}
	
	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public FriendsLoadListener getListener() {
		return listener;
	}

	public void setListener(FriendsLoadListener listener) {
		this.listener = listener;
	}
}
