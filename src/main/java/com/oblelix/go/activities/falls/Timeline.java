/*
 * Home timeline list built on WeiboListFragment: it creates a HomeAdapter and links the action bar
 * refresh item to the adapter's loading state. It also routes app broadcasts (refresh,
 * refresh-and-clear, offline, data changed, connection changes) to adapter calls. The receiver
 * registers itself when built in onViewCreated and is unregistered in onDestroyView alongside
 * adapter.exit(), so those two points must stay paired. Of the offline status callbacks, only
 * cancel and error act; both forward to the adapter's offline run.
 */
package com.oblelix.go.activities.falls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.R;
import com.oblelix.go.activities.send.GoSend;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.fragments.WeiboListFragment;
import com.oblelix.go.interfaces.OnOfflineStatusListener;
import com.oblelix.go.views.LoadActionView;
import com.oblelix.go.views.RefreshActionView;
import com.oblelix.go.widgets.HomeAdapter;

import org.holoeverywhere.LayoutInflater;

public class Timeline extends WeiboListFragment implements
		OnOfflineStatusListener {

	public static final String TAG = "GoFallsTimeline";

	private TimelineReceiver timelineReceiver;
	private RefreshActionView itemRefresh;

	public Timeline() {
		LogUtils.d(TAG, "run");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.d(TAG, "onCreate");
		context = getSupportActivity();
		// Without this, the options menu callbacks below are never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		LogUtils.d(TAG, "onActivityCreated");
		LogUtils.i("ActionBar Height", getSupportActionBar().getHeight());
		// Constructing the receiver registers it with the activity at once.
		timelineReceiver = new TimelineReceiver();
		adapter = new HomeAdapter(getSupportActivity(), mPullToRefreshListView);
		// Lets the adapter start and stop the refresh item's spinner through the listener defined
		// below.
		adapter.setLoadStateListener(listener);
		mPullToRefreshListView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			MenuInflater inflater) {
		inflater.inflate(R.menu.go_menu_falls, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The action view is looked up again each time the menu is prepared, and set to the
		// adapter's current state, so a load begun before the menu existed still shows as loading.
		itemRefresh = (RefreshActionView) menu.findItem(R.id.menu_refresh)
				.getActionView();
		itemRefresh.setLoading(adapter.isRunning());
		itemRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeAdapter) adapter).refreshData();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_offline:
			Intent intent = new Intent();
			// The offline item goes out as a broadcast rather than a direct call; TimelineReceiver
			// picks it up and starts offlineTimeline(null).
			intent.setAction("kesogo.action.OFFLINE");
			getActivity().sendBroadcast(intent);
			return true;
		case R.id.menu_new_weibo:
			Intent intent2 = new Intent("kesogo.action.SEND_TYPE_NEW_WEIBO");
			intent2.setClass(context, GoSend.class);
			startActivity(intent2);
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(TAG, "onResume");
		boolean fastScroll = PreferenceKeeper.readDisplayFastScroll();
		// Read again on every resume so a changed preference applies when the user returns.
		actualListView.setFastScrollEnabled(fastScroll);
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtils.d(TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.d(TAG, "onStop");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogUtils.e(TAG, "onLowMemory");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtils.d(TAG, "onDestroyView");
		// Stops the adapter's work, then drops the receiver registered in onViewCreated.
		adapter.exit();
		getActivity().unregisterReceiver(timelineReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.d(TAG, "onDestroy");
	}

	private LoadActionView.LoadStateListener listener = new LoadActionView.LoadStateListener() {
		@Override
		public void onLoading() {
			// itemRefresh stays null until the menu is first prepared, but the adapter may report
			// loading before that.
			if (itemRefresh != null)
				itemRefresh.setLoading(true);
		}

		@Override
		public void onDone() {
			if (itemRefresh != null)
				itemRefresh.setLoading(false);
		}
	};

	private class TimelineReceiver extends BroadcastReceiver {
		/**
		 * Kept as a field so the UPDATE_RECEIVER branch can widen it and register again.
		 */
		IntentFilter filter = new IntentFilter();

		public TimelineReceiver() {
			filter.addAction("kesogo.action.REFRESH_TIMELINE");
			filter.addAction("kesogo.action.REFRESH_N_CLEAR_TIMELINE");
			filter.addAction("kesogo.action.OFFLINE");
			filter.addAction("kesogo.action.NOTIFYDATASETCHANGED");
			filter.addAction("kesogo.action.UPDATE_RECEIVER");
			getActivity().registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The three CONNECTION_CHANGE actions reach here only after UPDATE_RECEIVER has
			// widened the filter; the WIFI case does nothing.
			if (action.equals("kesogo.action.REFRESH_TIMELINE")) {
				((HomeAdapter) adapter).refreshData();
			} else if (action.equals("kesogo.action.OFFLINE")) {
				((HomeAdapter) adapter).offlineTimeline(null);
			} else if (action.equals("kesogo.action.CONNECTION_CHANGE_WIFI")) {

			} else if (action.equals("kesogo.action.CONNECTION_CHANGE_EDGE")) {
				// Losing WiFi (EDGE or NONE) reports an error, which stops image preloading
				// through offlineError.
				onError("WIFI已经断开,停止预加载图片");
			} else if (action.equals("kesogo.action.CONNECTION_CHANGE_NONE")) {
				onError("WIFI已经断开,停止预加载图片");
			} else if (action.equals("kesogo.action.NOTIFYDATASETCHANGED")) {
				adapter.notifyDataSetChanged();

			} else if (action.equals("kesogo.action.REFRESH_N_CLEAR_TIMELINE")) {
				((HomeAdapter) adapter).refreshData(true);
			} else if (action.equals("kesogo.action.UPDATE_RECEIVER")) {
				// Also listen for connection changes from now on
				filter.addAction("kesogo.action.CONNECTION_CHANGE_WIFI");
				filter.addAction("kesogo.action.CONNECTION_CHANGE_EDGE");
				filter.addAction("kesogo.action.CONNECTION_CHANGE_NONE");
				// registered again with the wider filter, not a second time beside the first
				getActivity().unregisterReceiver(this);
				getActivity().registerReceiver(this, filter);
			}
		}
	}

	@Override
	public void onLoading() {

	}

	@Override
	public void onLoadingWeibos(int progress, int max) {

	}

	@Override
	public void onLoadingPhotos(int progress, int max) {

	}

	@Override
	public void onLoaded(String msg) {

	}

	/**
	 * Cancel and error are passed to the adapter's offline run; the progress callbacks above are
	 * left empty here.
	 */
	@Override
	public void onCancel() {
		((HomeAdapter) adapter).cancelOffline();
	}

	@Override
	public void onError(String msg) {
		((HomeAdapter) adapter).offlineError(msg);
	}

}
