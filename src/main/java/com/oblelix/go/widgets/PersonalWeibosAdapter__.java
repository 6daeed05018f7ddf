/*
 * Shows a user's timeline like PersonalWeibosAdapter, but the user comes as a uid string, and
 * own-account checks compare it as text with the signed-in uid. getDataOnFirst, getData and
 * refreshData start loads. The listeners parse replies and post messages, and handler updates
 * items on the thread that built the adapter. Each handler case clears the running state itself.
 * No scroll or click handling is defined here.
 */
package com.oblelix.go.widgets;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.bean.Status;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Timeline adapter keyed by a uid string. The cache it reads and writes is my_statuses, used only
 * when the uid is the signed-in account's.
 */
public class PersonalWeibosAdapter__ extends WeiboAdapter {

	private static final int MSG_LOAD_USER_TIMELINE_SUCCEED = 101;
	private static final int MSG_LOAD_USER_TIMTLINE_FAILED = 110;

	private static final int MSG_REFRESH_USER_TIMELINE_SUCCEED = 201;
	private static final int MSG_REFRESH_USER_TIMTLINE_FAILED = 210;

	/**
	 * Set only by the three-argument constructor and passed unchanged to every getUserTimeline
	 * call.
	 */
	private String uid;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_USER_TIMELINE_SUCCEED:
				setRunning(false, false);
				if (items == null)
					items = new ArrayList<Status>();
				List<Status> temp = (List<Status>) msg.obj;
				// For a load-more page, the current last item is removed before appending; getData
				// sent that item's idstr as the bound.
				if (items.size() == 0) {
					items.addAll(temp);
				} else {
					items.remove(items.size() - 1);
					items.addAll(temp);
				}
				notifyDataSetChanged();
				break;

			case MSG_LOAD_USER_TIMTLINE_FAILED:
				setRunning(false, false);
				break;

			case MSG_REFRESH_USER_TIMELINE_SUCCEED:
				setRunning(false, false);
				if (items == null)
					items = new ArrayList<Status>();
				List<Status> tempp = (List<Status>) msg.obj;
				// A refresh replaces the list outright, dropping pages loaded earlier.
				items.clear();
				items.addAll(tempp);
				notifyDataSetChanged();
				break;

			case MSG_REFRESH_USER_TIMTLINE_FAILED:
				setRunning(false, false);
				break;
			}
		}
	};

	/**
	 * Listener for getData pages; it only parses the reply and posts it, never touching items.
	 */
	private class GetDataListener extends GoRequestListener {

		public GetDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("UserTimeline", response);
			List<Status> temp = Status.constructStatuses(response);
			Message msg = handler.obtainMessage();
			msg.obj = temp;
			// A reply that does not parse is a failure.
			msg.what = temp == null ? MSG_LOAD_USER_TIMTLINE_FAILED : MSG_LOAD_USER_TIMELINE_SUCCEED;
			handler.sendMessage(msg);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_USER_TIMTLINE_FAILED);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_USER_TIMTLINE_FAILED);
		}
	}

	/**
	 * Listener for full reloads from refreshData and from getDataOnFirst when no cache is read; it
	 * posts the 2xx messages.
	 */
	private class RefreshListener extends GoRequestListener {

		public RefreshListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("UserTimeline", response);
			List<Status> temp = Status.constructStatuses(response);
			// A refresh of the signed-in account's own timeline replaces the my_statuses cache.
			if (temp != null && String.valueOf(AccountKeeper.readUID(context)).equals(uid)) {
				dbOperation.clearMyStatuses();
				dbOperation.saveMyStatuses(temp);
			}
			Message msg = handler.obtainMessage();
			// On failure obj is null, and the failure case never reads it.
			msg.obj = temp;
			msg.what = temp == null ? MSG_REFRESH_USER_TIMTLINE_FAILED : MSG_REFRESH_USER_TIMELINE_SUCCEED;
			handler.sendMessage(msg);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_REFRESH_USER_TIMTLINE_FAILED);

		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_REFRESH_USER_TIMTLINE_FAILED);
		}
	}

	public PersonalWeibosAdapter__(Activity activity,
			PullToRefreshListView listView) {
		super(activity, listView);
	}

	public PersonalWeibosAdapter__(Activity activity,
			PullToRefreshListView listView, String uid) {
		super(activity, listView);
		this.uid = uid;
	}

	/**
	 * The cache read runs off the calling thread, and results come back only through handler
	 * messages.
	 */
	@Override
	public void getDataOnFirst() {
		if (!isRunning()) {
			setRunning(true, false);

			new Thread() {
				@Override
				public void run() {
					super.run();

					// Only the signed-in account's own timeline has a cache to read. Another user's
					// timeline, or an empty cache, goes to the network; the own one then fills the
					// cache through RefreshListener.
					Cursor cursor = String.valueOf(AccountKeeper.readUID(context)).equals(uid)
							? dbOperation.readStatuses(DBHelper.TABLE_MY_STATUSES) : null;
					if (cursor != null && cursor.getCount() > 0) {
						List<Status> temp = Status.constructStatuses(cursor, 4);
						Message msg = handler.obtainMessage();
						msg.what = MSG_LOAD_USER_TIMELINE_SUCCEED;
						msg.obj = temp;
						handler.sendMessage(msg); 
					} else {
						WeiboAPIHelper.getInstance(context).getUserTimeline(
								uid, null, new RefreshListener(context));
					}
					// cursor stays null when the uid is not the signed-in account's, so it is
					// closed only when one was opened.
					if (cursor != null)
						cursor.close();
				}
			}.start();
		}
	}

	/**
	 * When the list is empty, no bound is sent; otherwise the last item's idstr is. Example: with
	 * 20 items, item 19's idstr is sent.
	 */
	@Override
	public void getData() {
		if (!isRunning()) {
			setRunning(true, false);
			if (items.size() == 0) {
				WeiboAPIHelper.getInstance(context).getUserTimeline(uid, null,
						new GetDataListener(context));

			} else {
				WeiboAPIHelper.getInstance(context).getUserTimeline(uid,
						items.get(items.size() - 1).getIdstr(),
						new GetDataListener(context));
			}
		}
	}
	
	/**
	 * super.refreshData runs before the running check; the request goes through RefreshListener,
	 * whose reply replaces items.
	 */
	@Override
	public void refreshData() {
		super.refreshData();
		if (!isRunning()) {
			setRunning(true, true);
			WeiboAPIHelper.getInstance(context).getUserTimeline(uid, null,
					new RefreshListener(context));
		}
	}
	
	@Override
	public void clearData() {
		super.clearData();
	}
	
	@Override
	public void exit() {
		super.exit();
	}

}
