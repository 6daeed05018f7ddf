/*
 * Shows the user's favourites in a list backed by FavoritesAdapter, and gives them a context menu.
 * While the list is on screen it replaces the action bar title and hides group 0 of the host's
 * options menu. onCreate saves the old title, onViewCreated sets the new one, and
 * onActivityCreated builds the adapter, loads its first data and registers the list for context
 * menus. onDestroyView restores the title and the menu group. Context items either favourite the
 * status again through WeiboAPIHelper or open its author in GoProfile.
 */
package com.oblelix.go.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.R;
import com.oblelix.go.bean.Favorite;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.fragments.AbsListFragment;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.widgets.FavoritesAdapter;

import java.io.IOException;

import org.holoeverywhere.widget.Toast;

public class GoProfileMark extends AbsListFragment {
	public static final String TAG = GoProfileMark.class.getName();
	private static final String TITLE = "收藏";

	protected ActionBar actionBar;
	private CharSequence actionBarTitle;
	private FavoritesAdapter adapter;
	private Menu parentMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		// Saved so that onDestroyView can put it back after onViewCreated has replaced it with
		// TITLE.
		actionBarTitle = actionBar.getTitle();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Kept for onDestroyView, which makes group 0 visible again; onDestroyView dereferences
		// it, so it relies on this method having run first.
		parentMenu = menu;
		parentMenu.setGroupVisible(0, false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		LogUtils.d(TAG, "onCreateContextMenu");
		// The header and the footer rows hold no favourite, so they get no menu.
		if (!pressedAnItem(menuInfo, adapter)) return;
		getMenuInflater().inflate(R.menu.go_menu_home_timeline, menu);
		menu.findItem(R.id.delete_weibo).setVisible(false);
		// The inherited ContextMenuType marks the open menu as this fragment's, so
		// onContextItemSelected acts only on it and returns false for menus from elsewhere.
		ContextMenuType = ContextMenuTypeFavorite;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (ContextMenuType != ContextMenuTypeFavorite)
			return false;
		boolean result = true;
		Favorite favorite;
		LogUtils.d(TAG, "onContextItemSelected");
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The list position counts the header row, so one is subtracted to get the adapter index;
		// for example, row 1 gives item 0.
		int position = info.position - 1;
		LogUtils.d("Info.Position", position);
		favorite = adapter.getItem(position);
		switch (item.getItemId()) {
		case R.id.mark:
			// Favourites the status again by its idstr; MarkListener reports success or logs the
			// error.
			WeiboAPIHelper.getInstance(context).favoritesCreate(
					favorite.getStatus().getIdstr(), new MarkListener(context));
			break;
		case R.id.profile:
			Intent intent = new Intent();
			intent.setAction("kesogo.action.USER_READLY_MADE");
			Bundle bundle = new Bundle();
			// The status author is passed as a parcelable under the USER key, and the intent is
			// bound explicitly to GoProfile.
			bundle.putParcelable("Kesogo.Intent.Key.USER", favorite.getStatus()
					.getUser());
			intent.putExtras(bundle);
			intent.setClass(getActivity(), GoProfile.class);
			startActivity(intent);
			break;
		default:
			// Returning false for unknown items leaves them to other handlers.
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		mPullToRefreshListView.setBackgroundColor(getResources().getColor(
				R.color.timeline_bg));
		actionBar.setTitle(TITLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new FavoritesAdapter(context, mPullToRefreshListView);
		actualListView.setAdapter(adapter);
		// The first data is requested as soon as the adapter is attached; the list is registered
		// for context menus afterwards.
		adapter.getDataOnFirst();
		registerForContextMenu(actualListView);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter.exit();
		// Undoes onViewCreated and onCreateOptionsMenu: the title saved in onCreate and menu group
		// 0 are restored.
		actionBar.setTitle(actionBarTitle);
		parentMenu.setGroupVisible(0, true);
	}

	private class MarkListener extends GoRequestListener {

		public MarkListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String responseString) {
			// The Toast is posted to the UI thread because this callback is not assumed to run on
			// it, nor the fragment to be still attached.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GoProfileMark.this.context, R.string.mark_succeed,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onIOException(IOException e) {
			// IO failures are left entirely to the base listener.
			super.onIOException(e);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			// After the base handling, the API status code is logged.
			LogUtils.e("onError", e.getStatusCode());
		}

	}

}
