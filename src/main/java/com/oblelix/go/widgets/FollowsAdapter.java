/*
 * Pages through the accounts followed by user uid with getFollows, reusing FriendsAdapter's
 * LoadDataListener for appended pages and RefreshListener for reloads. getData continues from the
 * current cursor until isOver is set, and refreshData resets cursor to -1 before asking again.
 * Both skip the request while a load is running.
 */
package com.oblelix.go.widgets;

import android.content.Context;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.utils.LogUtils;

public class FollowsAdapter extends FriendsAdapter {

	public FollowsAdapter(Context context, PullToRefreshListView listView, boolean needRefresh, String uid) {
		super(context, listView, needRefresh, uid);
	}

	@Override
	public void getData() {
		if (!isOver && !isRunning()) {
			setRunning(true, false);
			LogUtils.d("Cursor", cursor);
			WeiboAPIHelper.getInstance(context).getFollows(uid, String.valueOf(cursor),
					new FriendsAdapter.LoadDataListener(context));
		}
	}

	@Override
	public void refreshData() {
		if (!isRunning()) {
			setRunning(true, false);
			cursor = -1;
			LogUtils.d("Cursor", cursor);
			WeiboAPIHelper.getInstance(context).getFollows(uid, String.valueOf(cursor),
					new FriendsAdapter.RefreshListener(context));
		}
	}
}
