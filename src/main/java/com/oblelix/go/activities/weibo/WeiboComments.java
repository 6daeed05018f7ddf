/*
 * Comment list page for one post, whose id string comes from its arguments or saved state. A
 * WeiboCommentsAdapter is built for it each time the view is created. The list loads at once only
 * when Wi-Fi is available. Otherwise it loads when excute is called on an empty list, as happens
 * when its page is selected.
 */
package com.oblelix.go.activities.weibo;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.ContextMenu;
import com.oblelix.go.R;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.SystemUtil;
import com.oblelix.go.fragments.CommentListFragment;
import com.oblelix.go.interfaces.LoadDataExcute;
import com.oblelix.go.widgets.WeiboCommentsAdapter;

public class WeiboComments extends CommentListFragment implements LoadDataExcute {

	private static final String TAG = WeiboComments.class.getName();

	/**
	 * Post id set in onCreate, which runs before onViewCreated builds the adapter with it.
	 */
	private String idStr;

	/**
	 * The id travels in the arguments, which the framework restores with the fragment.
	 */
	public static WeiboComments newInstance(String weiboId) {
		WeiboComments f = new WeiboComments();
		Bundle bundle = new Bundle();
		bundle.putString("Kesogo.Intent.Key.IDSTR", weiboId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			idStr = savedInstanceState.getString("Kesogo.Intent.Key.IDSTR");
			LogUtils.i(TAG, "State with saveInstanceState:" + idStr);
		} else {
			idStr = getArguments().getString("Kesogo.Intent.Key.IDSTR");
			LogUtils.i(TAG, "State with newInstanceState:" + idStr);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("Kesogo.Intent.Key.IDSTR", idStr);
		LogUtils.i(TAG, "Save instanceState:" + idStr);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		adapter = new WeiboCommentsAdapter(getActivity(), mPullToRefreshListView, idStr);
		actualListView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.d(TAG, "onActivityCreated");

		// Without Wi-Fi the list stays empty until excute runs.
		if (SystemUtil.isWifiAvailable(context))
			adapter.refreshData();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The footer's menu is left empty, so no menu shows.
		if (menu.size() > 0) menu.findItem(R.id.look_weibo).setVisible(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Relies on onViewCreated having built the adapter.
		adapter.exit();
	}

	@Override
	public void excute(String tag) {
		// A list that already holds rows is not loaded again when its page is reselected; the tag
		// is ignored.
		if (adapter.getCount() == 0) {
			adapter.getData();
		}
	}
}
