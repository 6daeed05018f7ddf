/*
 * Keeps a list of items behind a list view and ties that view's scroll events, footer row and,
 * when one is given, pull-to-refresh events to loading hooks that subclasses fill in. The
 * constructors taking a list view inflate a footer whose progress bar and text view are toggled by
 * setRunning, which also drives the pull-to-refresh indicator and the load-state listener.
 * onScroll calls getData when the last row shows and isOnScroll is false; it then sets isOnScroll
 * to true, so a subclass must clear it again before the next load. loadImage reads isBusy, which
 * subclasses set while the list scrolls, to choose between a cached bitmap only and an
 * asynchronous load.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.R;
import com.oblelix.go.bean.Base;
import com.oblelix.go.database.DBOperation;
import com.oblelix.go.engine.AsyncImageLoader;
import com.oblelix.go.engine.AsyncImageLoader.ImageCallback;
import com.oblelix.go.interfaces.AdapterDataLoader;
import com.oblelix.go.views.LoadActionView.LoadStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * Base adapter holding a list of items, optionally bound to a
 * PullToRefreshListView or ListView with a loading footer view.<br>
 * The <b>now</b> constructor flag tells whether data is retrieved on first
 * time.
 */
public abstract class AbsAdapter<T extends Base> extends BaseAdapter implements
		OnScrollListener, OnRefreshListener<ListView>, AdapterDataLoader {

	/**
	 * isOnScroll starts true, so onScroll loads nothing until a subclass sets it to false; isBusy
	 * is only read here, in loadImage.
	 */
	protected boolean isRunning = false;// Whether the Thread call stats
	protected boolean isOnScroll = true;// Whether the scroll call stats
	protected boolean isBusy = false;

	/**
	 * A do-nothing default, so setRunning can call the listener without a null check.
	 */
	private LoadStateListener mLoadStateListener = new LoadStateListener() {

		@Override
		public void onLoading() {
		}

		@Override
		public void onDone() {
		}
	};

	protected List<T> items = new ArrayList<T>();

	protected AsyncImageLoader imageLoader = new AsyncImageLoader();

	protected DBOperation dbOperation;

	protected Context context;

	protected LayoutInflater inflater;

	protected PullToRefreshListView pullToRefreshListView;
	protected ListView listView;

	private View footView;

	protected ProgressBar fvProgressBar;

	protected TextView fvTextView;

	public AbsAdapter(Context context) {
		this.dbOperation = new DBOperation(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public AbsAdapter(Context context,
			PullToRefreshListView pullToRefreshListView, boolean now) {
		this.dbOperation = new DBOperation(context);
		this.context = context;
		this.pullToRefreshListView = pullToRefreshListView;
		this.listView = pullToRefreshListView.getRefreshableView();
		this.inflater = LayoutInflater.from(context);

		footView = inflater.inflate(R.layout.go_timeline_footview, null);
		fvProgressBar = (ProgressBar) footView
				.findViewById(R.id.progressBar);
		fvTextView = (TextView) footView.findViewById(R.id.textView);

		// The footer is added before the adapter is set, and it counts in the list's
		// totalItemCount, which onScroll compares against.
		this.listView.addFooterView(footView);
		pullToRefreshListView.setOnRefreshListener(this);
		if (now) {
			// This runs before any subclass constructor body, so an override must not rely on
			// fields that the subclass constructor sets.
			getDataOnFirst();
		}
		listView.setOnScrollListener(this);
	}

	/**
	 * Here this.listView is assigned only at the end, so getDataOnFirst sees it as null;
	 * pullToRefreshListView stays null, so setRunning skips the refresh calls.
	 */
	public AbsAdapter(Context context, ListView listView, boolean now) {
		this.dbOperation = new DBOperation(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		footView = inflater.inflate(R.layout.go_timeline_footview, null);
		fvProgressBar = (ProgressBar) footView
				.findViewById(R.id.progressBar);
		fvTextView = (TextView) footView.findViewById(R.id.textView);

		listView.addFooterView(footView);
		if (now) {
			getDataOnFirst();
		}
		listView.setOnScrollListener(this);
		this.listView = listView;
	}

	/**
	 * No footer is inflated here, so getFootView returns null.
	 */
	public AbsAdapter(Context context, ListView listView) {
		this(context);
		this.listView = listView;
		listView.setOnScrollListener(this);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public T getItem(int position) {
		// Returns null for an empty list; otherwise a position outside the list throws from
		// List.get.
		return (items != null && items.size() > 0) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public void removeItem(int position) {
		if (!items.isEmpty()) {
			try {
				// A position past the end is caught below, leaving the list unchanged and skipping
				// notifyDataSetChanged.
				items.remove(position);
				notifyDataSetChanged();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public abstract void getDataOnFirst();

	@Override
	public abstract void getData();

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		refreshData();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first 10, visible 5, total 15 gives 15 == 15, so a load starts; setting
		// isOnScroll first stops the repeated onScroll calls from starting another.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen == totalItemCount) && !isOnScroll) {
			isOnScroll = true;
			getData();
		}
	}

	@Override
	public void refreshData() {
		refreshData(false);
	}

	/**
	 * In this class only clearing happens; onRefresh passes false, so here a pull does nothing
	 * until a subclass overrides this.
	 */
	public void refreshData(boolean needClearData) {
		if (needClearData)
			clearData();
	}

	@Override
	public void clearData() {
		// No notifyDataSetChanged here, so callers must refresh the list themselves.
		if (items != null && (items.size() > 0)) {
			items.clear();
		}
	}

	@Override
	public void exit() {
		clearData();
	}

	// Usage for load Drawable
	protected void loadImage(final ImageView imageView, final File savePath,
			final String url, final int defaultImageRes) {

		// While busy, no callback is passed and only the returned bitmap is used, falling back to
		// the default image when it is null.
		if (isBusy) {
			Bitmap cacheImg = imageLoader.loadDrawable(savePath, url, null);
			if (cacheImg == null) {
				imageView.setImageResource(defaultImageRes);
			} else {
				imageView.setImageBitmap(cacheImg);
			}
		} else {

			Bitmap cacheImg = imageLoader.loadDrawable(savePath, url,
					new ImageCallback() {
						@Override
						public void imageLoaded(Bitmap drawable,
								String imageUrl) {
							// A result that arrives during scrolling is dropped; the subclass
							// reloads visible rows when scrolling stops.
							if (isBusy) {
								return;
							}
							try {
								// The row is looked up by a tag equal to the URL, because the
								// passed view may have been recycled for another item by now; a
								// NullPointerException, as when listView is null, leaves the row
								// as it is.
								final ImageView ivAvatarWithTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								if (ivAvatarWithTag != null) {
									if (drawable != null) {
										// Fades the new bitmap in from 30% to full opacity over
										// 300 ms.
										AlphaAnimation aa = new AlphaAnimation(
												0.3f, 1.0f);
										aa.setDuration(300);
										ivAvatarWithTag.setImageBitmap(drawable);
										ivAvatarWithTag.startAnimation(aa);
									} else {
										ivAvatarWithTag
												.setImageResource(defaultImageRes);
									}
								}
							} catch (NullPointerException e) {
							}
						}
					});
			if (cacheImg == null)
				imageView.setImageResource(defaultImageRes);
			else
				imageView.setImageBitmap(cacheImg);
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning, boolean needShowPullDown) {
		this.isRunning = isRunning;
		if (isRunning) {
			mLoadStateListener.onLoading();
			if (pullToRefreshListView != null)
				pullToRefreshListView.setRefreshing(needShowPullDown);
			fvProgressBar.setVisibility(View.VISIBLE);
			// While loading, the footer shows the progress bar in place of its text; the else
			// branch swaps them back.
			fvTextView.setVisibility(View.INVISIBLE);
		} else {
			mLoadStateListener.onDone();
			if (pullToRefreshListView != null)
				pullToRefreshListView.onRefreshComplete();
			fvProgressBar.setVisibility(View.INVISIBLE);
			fvTextView.setVisibility(View.VISIBLE);
		}
	}

	public View getFootView() {
		return footView;
	}

	public void setFootView(View footView) {
		// fvProgressBar and fvTextView still point into the old footer, so setRunning keeps
		// toggling those views, not the new footer's.
		listView.removeFooterView(this.footView);
		this.footView = footView;
		listView.addFooterView(this.footView);
	}

	public LoadStateListener getLoadStateListener() {
		return mLoadStateListener;
	}

	public void setLoadStateListener(LoadStateListener loadStateListener) {
		this.mLoadStateListener = loadStateListener;
	}
}
