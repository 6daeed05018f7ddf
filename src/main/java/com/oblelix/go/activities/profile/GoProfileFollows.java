/*
 * Lists the accounts the given user follows. The action bar is titled "关注", and the user's id goes
 * to FollowsAdapter, which loads immediately.
 */
package com.oblelix.go.activities.profile;

import android.os.Bundle;
import android.view.View;

import com.oblelix.go.fragments.FriendsListFragment;
import com.oblelix.go.widgets.FollowsAdapter;

public class GoProfileFollows extends FriendsListFragment{
	private static final String TITLE = "关注";
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("Kesogo.Intent.Key.USER", user);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		actionBar.setTitle(TITLE);
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Mirrors GoProfileFans except for the adapter class; user must already be set by the
		// superclass.
		adapter = new FollowsAdapter(context,mPullToRefreshListView,false,String.valueOf(user.getId()));
		actualListView.setAdapter(adapter);
		adapter.refreshData();
	}

}
