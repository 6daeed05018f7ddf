/*
 * Lists the reposts of one weibo, identified by an id string that comes from the arguments on
 * first creation and from saved state afterwards. Once the activity exists, a RepostsAdapter is
 * built on the inherited pull-to-refresh list and set on its list view; excute then triggers the
 * first data load.
 */
package com.oblelix.go.activities.weibo;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.ContextMenu;
import com.oblelix.go.R;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.fragments.WeiboListFragment;
import com.oblelix.go.interfaces.LoadDataExcute;
import com.oblelix.go.widgets.RepostsAdapter;

public class WeiboReposts extends WeiboListFragment implements LoadDataExcute {
	private static final String TAG = WeiboReposts.class.getName();

	private String weiboId;

	public static WeiboReposts newInstance(String weiboId) {
		WeiboReposts weiboReposts = new WeiboReposts();
		Bundle bundle = new Bundle();
		bundle.putString("Kesogo.Intent.Key.IDSTR", weiboId);
		weiboReposts.setArguments(bundle);
		return weiboReposts;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state and arguments use the same key, so the id survives recreation.
		if (savedInstanceState != null) {
			weiboId = savedInstanceState.getString("Kesogo.Intent.Key.IDSTR");
			LogUtils.i(TAG, "State with saveInstanceState:" + weiboId);
		} else {
			weiboId = getArguments().getString("Kesogo.Intent.Key.IDSTR");
			LogUtils.i(TAG, "State with newInstanceState:" + weiboId);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("Kesogo.Intent.Key.IDSTR", weiboId);
		LogUtils.i(TAG, "Save instanceState:" + weiboId);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Adds the look-weibo item only when the parent class has already put items in the menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The footer's menu is left empty, so no menu shows.
		if (menu.size() > 0) menu.add(0, R.id.look_weibo, 0, R.string.look_weibo);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.d(TAG, "onActivityCreated");
		adapter = new RepostsAdapter(getActivity(), mPullToRefreshListView, weiboId);
		actualListView.setAdapter(adapter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.exit();
	}
	
	@Override
	public void excute(String tag) {
		// Fetches only while the adapter holds no items, so later calls keep the loaded list.
		if (adapter.getCount() == 0) {
			adapter.getData();
		}
	}
}
