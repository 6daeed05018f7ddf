/*
 * Shows the list of mentions as a fragment. getInstance stores an action string in the arguments,
 * and onCreate reads it back. onViewCreated passes true as the adapter's flag only for the
 * mention-refresh or all-message refresh actions, then attaches the adapter. onDestroy calls exit
 * on it.
 */
package com.oblelix.go.activities.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.oblelix.go.fragments.WeiboListFragment;
import com.oblelix.go.interfaces.LoadDataExcute;
import com.oblelix.go.widgets.MentionsAdapter;

public class GoMentions extends WeiboListFragment
implements LoadDataExcute {
	public static final String TAG = GoMentions.class.getName();
	private String action;
	
	public static GoMentions getInstance(String action) {
		GoMentions fragment = new GoMentions();
		Bundle bundle = new Bundle();
		bundle.putString("kesogo.action", action);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This needs the arguments bundle set by getInstance; without it, getArguments returns
		// null.
		action = getArguments().getString("kesogo.action");
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		// A null or empty action gives false; "kesogo.action.REFRESH_ALL_MESSAGE" gives true, and
		// "kesogo.action.SELECT_MENTION" gives false.
		if (TextUtils.isEmpty(action)) {
			adapter = new MentionsAdapter(getActivity(),
					mPullToRefreshListView, false);
		} else if (action.equals("kesogo.action.REFRESH_MENTION")
				|| action.equals("kesogo.action.REFRESH_ALL_MESSAGE")) {
			adapter = new MentionsAdapter(getActivity(),
					mPullToRefreshListView, true);
		} else {
			adapter = new MentionsAdapter(getActivity(),
					mPullToRefreshListView, false);
		}
		actualListView.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is only assigned in onViewCreated, so this assumes the view was created
		// first.
		adapter.exit();
	}

	@Override
	public void excute(String tag) {
	}
}
