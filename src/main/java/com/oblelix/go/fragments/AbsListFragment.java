/*
 * Base for fragments that show one pull-to-refresh list. It inflates the shared layout, exposes
 * the wrapper and its inner ListView to subclasses, and offers a static check that a context-menu
 * press landed on an adapter item. ContextMenuType is static, so its value is shared by every
 * instance and records which kind of menu was opened last.
 */
package com.oblelix.go.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

public class AbsListFragment extends Fragment {
	
	protected Context context;
	protected PullToRefreshListView mPullToRefreshListView;
	protected ListView actualListView;
	
	
	protected static int ContextMenuType = -1;
	protected static int ContextMenuTypeComment = 0;
	protected static int ContextMenuTypeStatus = 1;
	protected static int ContextMenuTypeFavorite = 2;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity is kept so subclasses can start activities and build dialogs from
		// it after onCreate.
		context = getSupportActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.go_single_listview, null);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
		// Context menus are registered on this inner ListView, and the padding, divider and
		// selector are applied to it rather than to the wrapper.
		actualListView = mPullToRefreshListView.getRefreshableView();
		actualListView.setPadding(0, 0, 0, 0);
		actualListView.setDividerHeight(10);
		actualListView.setSelector(R.drawable.listview_selector);
		
		return view;
	}

	/**
	 * The list runs one row ahead of the adapter, for the pull-to-refresh header. The header and
	 * the footer rows hold no item, so a press on them gives false.
	 */
	protected static boolean pressedAnItem(android.view.ContextMenu.ContextMenuInfo menuInfo, android.widget.Adapter adapter) {
		// For example, position 0 is the header and gives -1, so false. With 5 items, positions 1
		// to 5 map to 0 to 4, and position 6, the footer, gives 5, so false.
		int pressed = ((android.widget.AdapterView.AdapterContextMenuInfo) menuInfo).position - 1;
		return pressed >= 0 && pressed < adapter.getCount();
	}

}
