/*
 * Shows the statuses that mention the user in a pull-to-refresh list, and starts loading as soon
 * as it is built. It loads from the cached mention table or the API, pages to older mentions from
 * the last item's id, and replaces everything on refresh. Each request listener posts its result
 * or failure to one Handler, which changes items and clears the running flag. After a successful
 * refresh, the unread mention count is reset on the server through a listener that ignores the
 * outcome.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.bean.Status;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MentionsAdapter extends WeiboAdapter {

	private static final int MSG_LOAD_MENTIONS = 101;
	private static final int MSG_REFRESH_MENTIONS = 201;
	private static final int MSG_REFRESH_MENTIONS_FAILED = 110;

	public MentionsAdapter(Context context,
			PullToRefreshListView pullToRefreshListView, boolean needRefresh) {
		super(context, pullToRefreshListView);
		// Loading starts inside the constructor: needRefresh fetches fresh mentions from the API,
		// and otherwise the cached table is tried first.
		if (needRefresh) {
			refreshData();
		} else {
			getDataOnFirst();
		}
	}

	/**
	 * Bound to the looper of the constructing thread; the background threads and request listeners
	 * hand their results to it instead of changing items themselves.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_MENTIONS:
				setRunning(false, false);
				if (items == null) {
					items = new ArrayList<Status>();
				}
				List<Status> temp = (List<Status>) msg.obj;
				items.addAll(temp);
				notifyDataSetChanged();
				break;
			case MSG_REFRESH_MENTIONS:
				// The unread count is reset only on a successful refresh, not on cached loads or
				// paging.
				clearUnreadCount();
				setRunning(false, false);
				List<Status> tmp = (List<Status>) msg.obj;
				items.clear();
				items.addAll(tmp);
				notifyDataSetChanged();
				break;
			case MSG_REFRESH_MENTIONS_FAILED:
				setRunning(false, false);
				break;
			}
		}
	};

	private void clearUnreadCount() {
		WeiboAPIHelper.getInstance(context).setCount("mention_status",
                new ClearUnreadCountListener());
	}

	@Override
	public void getDataOnFirst() {
		// Unlike a plain refresh, this read does not clear the unread count. Cached rows are added
		// through the load message; an empty table leads to a network refresh.
		if (!isRunning()) {
			setRunning(true, false);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Cursor cursor = dbOperation
							.readStatuses(DBHelper.TABLE_MENTION_TIMELINE);
					if (cursor.getCount() > 0) {
						List<Status> temp = Status
								.constructStatuses(cursor, 2);
						Message msg = handler.obtainMessage();
						msg.what = MSG_LOAD_MENTIONS;
						msg.obj = temp;
						handler.sendMessage(msg);
					} else {
						WeiboAPIHelper.getInstance(context).getMentions(null,
								new RefreshListener(context));
					}
				};
			}.start();
		}
	}

	@Override
	public void getData() {
		if (!isRunning()) {
			setRunning(true, false);
			// With an empty list the newest page is requested; otherwise older mentions are
			// requested from the last item's id.
			if (items.size() == 0) {
				WeiboAPIHelper.getInstance(context).getMentions(null,
                        new GetDataListener(context));
			} else {
				WeiboAPIHelper.getInstance(context).getMentions(
						items.get(items.size() - 1).getIdstr(),
                        new GetDataListener(context));
			}
		}
	}

	@Override
	public void refreshData() {
		super.refreshData();
		if (!isRunning()) {
			setRunning(true, true);
			WeiboAPIHelper.getInstance(context).getMentions(null,
                    new RefreshListener(context));
		}
	}

	private class GetDataListener extends GoRequestListener {

		public GetDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Statuses", response);
			List<Status> temp = Status.constructStatuses(response);
			// When appending to a non-empty list, the first returned status is dropped; a reply
			// that does not parse becomes the failure message.
			if (temp != null && items.size() > 0 && temp.size() > 0) {
				temp.remove(0);
			}
			Message msg = handler.obtainMessage();
			if (temp == null) {
				msg.what = MSG_REFRESH_MENTIONS_FAILED;
			} else {
				msg.obj = temp;
				msg.what = MSG_LOAD_MENTIONS;
			}
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_REFRESH_MENTIONS_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_REFRESH_MENTIONS_FAILED);
		}
	}

	private class RefreshListener extends GoRequestListener {

		public RefreshListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Statuses", response);
			List<Status> temp = Status.constructStatuses(response);
			// a reply that does not parse leaves the cached mentions
			if (temp != null)
				dbOperation.clearMentionTimeline();
			dbOperation.saveMentionTimeline(temp);
			Message msg = handler.obtainMessage();
			// The failure message only clears the running flag, so the list keeps what it showed.
			if (temp == null) {
				msg.what = MSG_REFRESH_MENTIONS_FAILED;
			} else {
				msg.obj = temp;
				msg.what = MSG_REFRESH_MENTIONS;
			}
			handler.sendMessage(msg);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_REFRESH_MENTIONS_FAILED);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_REFRESH_MENTIONS_FAILED);
		}

	}

	/**
	 * The reset request's result is only logged on success; errors are ignored, and the list is
	 * not affected either way.
	 */
	private class ClearUnreadCountListener implements RequestListener {
		@Override
		public void onIOException(IOException e) {
		}

		@Override
		public void onError(WeiboException e) {
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("ClearUnreadCount", "mention_status");
		}
	}
}
