/*
 * Base for fragments listing users related to one User. It restores that User from saved state or
 * else from the fragment arguments, saves it again on state save, and remembers the action bar
 * title so the title can be put back when the view is destroyed.
 */
package com.oblelix.go.fragments;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.oblelix.go.bean.User;
import com.oblelix.go.widgets.AbsAdapter;

public class FriendsListFragment extends AbsListFragment {
	protected AbsAdapter<User> adapter;
	protected User user;
	protected ActionBar actionBar;
	private CharSequence actionBarTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBarTitle = actionBar.getTitle();
		context = getSupportActivity();
		if (savedInstanceState != null) {
			user = savedInstanceState.getParcelable("Kesogo.Intent.Key.USER");
		} else {
			// Without saved state, the user must arrive in the argument bundle under the same key.
			user = getArguments().getParcelable("Kesogo.Intent.Key.USER");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("Kesogo.Intent.Key.USER",user);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		mPullToRefreshListView.setBackgroundColor(getResources().getColor(
				android.R.color.white));
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// There is no null check here, so adapter must be assigned before the view is destroyed.
		adapter.exit();
		// Puts back the title captured in onCreate, undoing any title set while this list was
		// shown.
		actionBar.setTitle(actionBarTitle);
	}

}
