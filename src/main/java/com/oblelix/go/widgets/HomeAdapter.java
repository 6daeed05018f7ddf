/*
 * Shows the home timeline in a pull-to-refresh list. Statuses come from the local timeline table
 * on first load, and from the API on refresh, when paging to older items and during a two-page
 * offline run that also gathers picture URLs for ImagePreloader. Request listeners and the reader
 * thread post their results as messages to one Handler, which changes items, clears the running
 * flag and notifies the list. The offline run shares three fields: offlineLevel (pages done), urls
 * (pictures to cache) and mProgress (pictures reported done); the finish, cancel and error
 * messages reset these. When scrolling stops, the visible images are loaded and the list position
 * is stored, and a refresh reads that position back.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.bean.Status;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.ImagePreloader;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.TimelinePositionKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.SystemUtil;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.interfaces.OnOfflineStatusListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

public class HomeAdapter extends WeiboAdapter {
	/**
	 * Kept as an Activity so the handler can cast it to OnOfflineStatusListener; any activity
	 * passed here must implement that interface, or the offline messages fail with a
	 * ClassCastException.
	 */
	private Activity activity;

	public static final int MSG_ACTIONBAR_PROGRESS_PRIMARY = 1001;
	public static final int MSG_ACTIONBAR_PROGRESS_SECONDARY = 1002;

	/**
	 * Picture addresses gathered across both offline pages; its size is the target that mProgress
	 * counts up to.
	 */
	private ArrayList<String> urls;
	private static final int MSG_UPDATE_HOME_TIMELINE = 101;
	private static final int MSG_UPDATE_HOME_TIMELINE_GONE = 110;
	private static final int MSG_REFRESH_HOME_TIMELINE = 200;
	private static final int MSG_REFRESH_HOME_TIMELINE_ERROR = 120;
	private static final int MSG_OFFLINE_HOME_TIMELINE = 310;
	private static final int MSG_OFFLINE_HOME_TIMELINE_GONE = 320;
	private static final int MSG_OFFLINE_HOME_TIMELINE_CANCEL = 330;
	private static final int MSG_OFFLINE_HOME_TIMELINE_ERROR = 999;
	/**
	 * Number of offline pages already applied: at 0 the next page replaces the list, at 1 it is
	 * appended, and at 2 the page fetching stops and image caching begins.
	 */
	private int offlineLevel = 0;
	private int mProgress = 0;
	private ImagePreloader preloader;
	/**
	 * Scroll position read back by getListViewScrollPosition during a refresh.
	 */
	private int index;
	private int top;

	public HomeAdapter(Activity activity,
			PullToRefreshListView pullToRefreshListView) {
		super(activity, pullToRefreshListView, true);
		this.activity = activity;
		urls = new ArrayList<>();
	}

	/**
	 * Built without a Looper argument, so it runs on the thread that constructs the adapter, and
	 * every change to items made from a message happens there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_HOME_TIMELINE:
				setRunning(false, false);
				if (items == null) {
					items = new ArrayList<>();
				}
				List<Status> temp = (List<Status>) msg.obj;
				LogUtils.i("Size", temp.size());
				if (temp != null && items != null) {
					items.addAll(temp);
				}
				notifyDataSetChanged();
				break;
			case MSG_REFRESH_HOME_TIMELINE:
				setRunning(false, true);
				List<Status> tmp = (List<Status>) msg.obj;
				items.clear();
				if (tmp != null && items != null) {
					items.addAll(tmp);
				}
				// After the list is replaced, the stored scroll position is restored, or the view
				// jumps to the first row below the header.
				notifyDataSetInvalidated();
				getListViewScrollPosition();
				// A saved position is restored only when both values are nonzero; for example,
				// index 5 with top 0 falls to the else branch and shows the top of the list.
				if (index != 0 && top != 0) {
					listView.setSelectionFromTop(index, top);
				} else {
					listView.setSelectionAfterHeaderView();
				}
				break;
			case MSG_REFRESH_HOME_TIMELINE_ERROR:
				setRunning(false, false);
				break;
			case MSG_OFFLINE_HOME_TIMELINE: {
				List<Status> data = (List<Status>) msg.obj;
				// The first offline page replaces whatever the list held, and the second is
				// appended after it.
				if (offlineLevel == 0) {
					items.clear();
					items.addAll(data);
					notifyDataSetChanged();
				} else {
					items.addAll(data);
					notifyDataSetChanged();
				}
				listView.setSelectionAfterHeaderView();
				// The running flag is cleared before the next page is requested, because
				// offlineTimeline returns without making a request while the flag is set.
				setRunning(false, false);
				offlineLevel++;
				((OnOfflineStatusListener) activity).onLoadingWeibos(
						offlineLevel, 2);
				// Trace: page one makes offlineLevel 1 and reports (1, 2), then requests from the
				// last item's id; page two makes it 2, reports (2, 2), resets it to 0 and moves on
				// to pictures.
				if (offlineLevel < 2) {
					try {
						offlineTimeline(items.get(items.size() - 1).getIdstr());
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
						offlineLevel = 0;
					}
				} else {
					offlineLevel = 0;
					// Pictures are cached only with at least 200 from readSDCardFreeSpace and a
					// Wi-Fi connection; otherwise the activity gets onError with a message.
					if (SystemUtil.readSDCardFreeSpace() >= 200) {
						if (SystemUtil.isWifiAvailable(context)) {
							// With no picture to fetch the run is finished here.
							if (urls.isEmpty())
								this.sendEmptyMessage(MSG_OFFLINE_HOME_TIMELINE_GONE);
							preloader = new ImagePreloader();
							preloader.preload(Constants.CACHE_IMAGE_PATH, urls,
									this);
						} else {
							((OnOfflineStatusListener) activity)
									.onError("当前网络非WIFI状态,无法为你缓存图片");
						}
					} else {
						((OnOfflineStatusListener) activity).onError("空间不足,无法为你缓存图片");
					}
				}
				break;
			}
			case MSG_OFFLINE_HOME_TIMELINE_GONE:
				// Resets the picture count and list so the next offline run starts empty, then
				// tells the activity the run is done.
				mProgress = 0;
				urls.clear();
				((OnOfflineStatusListener) activity).onLoaded("已经为你加载好微博,请随心查看");
				break;
			case MSG_OFFLINE_HOME_TIMELINE_CANCEL:
				// Stops any running preloader and drops the gathered pictures; offlineLevel is
				// left as it is.
				if (preloader != null) {
					preloader.stop();
				}
				mProgress = 0;
				urls.clear();
				break;
			case MSG_OFFLINE_HOME_TIMELINE_ERROR:
				setRunning(false, false);
				// the next run starts again from its first page
				offlineLevel = 0;
				String errMsg = (String) msg.obj;
				((OnOfflineStatusListener) activity).onError(errMsg);
				if (preloader != null) {
					preloader.stop();
				}
				mProgress = 0;
				urls.clear();
				break;
			case MSG_ACTIONBAR_PROGRESS_PRIMARY:
				// Counts one finished picture per message; with 4 URLs, the fourth message brings
				// mProgress to 4, which equals urls.size() and posts the finish message.
				mProgress++;
				LogUtils.d("mProgress", mProgress);
				LogUtils.d("URL Size", urls.size());
				if (urls.size() != 0) {
					((OnOfflineStatusListener) activity).onLoadingPhotos(
							mProgress, urls.size());
				}
				if (mProgress == urls.size()) {
					this.sendEmptyMessage(MSG_OFFLINE_HOME_TIMELINE_GONE);
				}
				break;
			}
		}
	};

	@Override
	public void getDataOnFirst() {
		// Sets the running flag without checking it first; the table is read on a new thread and
		// the result comes back through the handler.
		setRunning(true, false);
		new Thread() {
			@Override
			public void run() {
				Cursor cursor = dbOperation.readStatuses(DBHelper.TABLE_TIMELINE);
				// With cached rows, the cache fills the list as if it were a refresh; with none, a
				// full page is requested, and its listener clears and refills the table.
				if (cursor.getCount() > 0) {
					List<Status> temp = Status
							.constructStatuses(cursor, 1);
					Message msg = handler.obtainMessage();
					msg.what = MSG_REFRESH_HOME_TIMELINE;
					msg.obj = temp;
					handler.sendMessage(msg);
				} else {
					WeiboAPIHelper.getInstance(context).getHomeTimeline(null,
							String.valueOf(WeiboAPIHelper.HOME_TIMELINE_COUNT), new RefreshListener(context));
				}
				cursor.close();
				// Sent after the cursor is closed, whichever branch ran.
				context.sendBroadcast(new Intent("kesogo.action.UPDATE_RECEIVER"));
			}
		}.start();
	}

	@Override
	public void getData() {
		// Pages to older statuses, starting from the last item's id; with an empty list it asks
		// for the newest page instead.
		if (!isRunning()) {
			setRunning(true, false);
			if (items.size() == 0) {
				WeiboAPIHelper.getInstance(context).getHomeTimeline(null,
						String.valueOf(WeiboAPIHelper.HOME_TIMELINE_COUNT), new GetDataListener(context));
			} else {
				WeiboAPIHelper.getInstance(context).getHomeTimeline(
						items.get(items.size() - 1).getIdstr(), String.valueOf(WeiboAPIHelper.HOME_TIMELINE_COUNT),
						new GetDataListener(context));
			}
		}
	}

	@Override
	public void refreshData() {
		// The superclass runs first; the request is skipped while another request is running.
		super.refreshData();
		if (!isRunning()) {
			setRunning(true, true);
			WeiboAPIHelper.getInstance(context).getHomeTimeline(null, String.valueOf(WeiboAPIHelper.HOME_TIMELINE_COUNT),
					new RefreshListener(context));
		}
	}

	/**
	 * max_id bounds the requested page; the handler passes the last item's id when it asks for the
	 * second page. Without Wi-Fi the user gets a toast and no request is made.
	 */
	public void offlineTimeline(String max_id) {
		if (!isRunning()) {
			if (SystemUtil.isWifiAvailable(context)) {
				setRunning(true, false);
				((OnOfflineStatusListener) activity).onLoading();
				WeiboAPIHelper.getInstance(context).getHomeTimeline(max_id,
						String.valueOf(WeiboAPIHelper.HOME_TIMELINE_OFFLINE_COUNT), new OfflineListener(context));
			} else {
				Toast.makeText(context, "离线微博需在WIFI环境下加载",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void cancelOffline() {
		// Cancels only while pictures are partly done: mProgress is above zero and below the URL
		// count.
		if (mProgress != 0 && mProgress < urls.size()) {
			handler.sendEmptyMessage(MSG_OFFLINE_HOME_TIMELINE_CANCEL);
		}
	}

	public void offlineError(String msg) {
		// The error text reaches the message only mid-download; otherwise the handler passes null
		// to onError.
		if (mProgress != 0 && mProgress < urls.size()) {
			handler.obtainMessage(MSG_OFFLINE_HOME_TIMELINE_ERROR, msg)
					.sendToTarget();
		} else {
			handler.obtainMessage(MSG_OFFLINE_HOME_TIMELINE_ERROR, null)
					.sendToTarget();
		}
	}

	private void saveListViewScrollPositon(AbsListView view) {
		int index = view.getFirstVisiblePosition();
		View v = view.getChildAt(0);
		// The top of the first visible child is stored with its index; with no child, 0 is used.
		int firstChildTop = (v == null) ? 0 : v.getTop();
		TimelinePositionKeeper.keepListViewPosition(context, index,
				firstChildTop);
	}

	private void clearListViewScrollPositon() {
		TimelinePositionKeeper.clear(context);
	}

	private void getListViewScrollPosition() {
		index = TimelinePositionKeeper.readListViewIndex(context);
		top = TimelinePositionKeeper.readListViewTop(context);
	}

	private class GetDataListener extends GoRequestListener {

		public GetDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("HomeTimeline", response);
			List<Status> temp = Status.constructStatuses(response);
			Message msg = handler.obtainMessage();
			if (items == null) {
				items = new ArrayList<>();
			}
			// When appending to a non-empty list, the first returned status is dropped before it
			// is saved and posted.
			if (items.size() > 0 && temp.size() > 0) {
				temp.remove(0);
			}
			dbOperation.saveTimeline(temp);
			msg.obj = temp;
			msg.what = MSG_UPDATE_HOME_TIMELINE;
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_REFRESH_HOME_TIMELINE_ERROR);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_REFRESH_HOME_TIMELINE_ERROR);
		}
	}

	private class RefreshListener extends GoRequestListener {

		public RefreshListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("HomeTimeline", response);
			// The table and the saved scroll position are cleared before the new page is saved and
			// posted, so the handler reads the position after it has been cleared.
			dbOperation.clearTimeline();
			List<Status> temp = Status.constructStatuses(response);
			Message msg = handler.obtainMessage();
			dbOperation.saveTimeline(temp);
			clearListViewScrollPositon();
			msg.obj = temp;
			msg.what = MSG_REFRESH_HOME_TIMELINE;
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_REFRESH_HOME_TIMELINE_ERROR);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_REFRESH_HOME_TIMELINE_ERROR);
		}
	}

	private class OfflineListener extends GoRequestListener {
		/**
		 * Obtained when the listener is built and sent at most once, from onComplete.
		 */
		Message msg = handler.obtainMessage();

		public OfflineListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("OfflineHomeTimeline", response);
			List<Status> temp = Status.constructStatuses(response);
			if (temp != null) {
				// On the first page the old run's pictures, progress, table and scroll position
				// are cleared; later pages drop their first status instead.
				if (offlineLevel == 0) {
					urls.clear();
					mProgress = 0;
					dbOperation.clearTimeline();
					clearListViewScrollPositon();
				} else {
					temp.remove(0);
				}
				dbOperation.saveTimeline(temp);
				// Gathers the picture URLs of this page into a local list: the middle and original
				// sizes of each status and of its retweeted status, skipping empty ones; the list
				// is then added to the shared field.
				ArrayList<String> urls = new ArrayList<>();
				for (Status status : temp) {
					if (!TextUtils.isEmpty(status.getBmiddle_pic())) {
						urls.add(status.getBmiddle_pic());
					}
					if (!TextUtils.isEmpty(status.getOriginal_pic())) {
						urls.add(status.getOriginal_pic());
					}
					if (status.isRetweetedStatus()) {
						if (!TextUtils.isEmpty(status.getRetweeted_status()
								.getBmiddle_pic())) {
							urls.add(status.getRetweeted_status()
									.getBmiddle_pic());
						}
						if (!TextUtils.isEmpty(status.getRetweeted_status()
								.getOriginal_pic())) {
							urls.add(status.getRetweeted_status()
									.getOriginal_pic());
						}
					}
				}
				HomeAdapter.this.urls.addAll(urls);
				msg.obj = temp;
				msg.what = MSG_OFFLINE_HOME_TIMELINE;
				handler.sendMessage(msg);
			} else {
				// A reply that does not parse is reported like a network failure.
				offlineError("网络出错");
			}
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			offlineError("网络出错");
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			offlineError("网络出错");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, images are loaded for the visible rows; during touch scrolling or
		// a fling, only isBusy is set.
		isOnScroll = false;
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE: {
			isBusy = false;

			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();


			LogUtils.i("First", first);
			LogUtils.i("Count", count);

			// The header row, list position 0, is skipped when it shows.
			for (int i = first == 0 ? 1 : 0; i < count; i++) {
				// Adapter positions are one less than list positions because of the header. When
				// the row past the last item is reached, the method returns early and skips saving
				// the scroll position.
				if (first + i - 1 == items.size() || isBusy) {
					return;
				}
				// For example, with first 3 and i 0, the row at list position 3 is item 2 in the
				// adapter.
				int viewType = getItemViewType(first + i - 1);
				ImageView ivAvatar = null;
				ImageView ivPhoto = null;
				String urlAvatar;
				String urlPhoto = null;
				ViewHolderStatus holderStatus;
				ViewHolderStatusWithPhoto holderStatusWithPhoto;
				ViewHolderRetweetedStatus holderRetweetedStatus;
				ViewHolderRetweetedStatusWithPhoto holderRetweetedStatusWithPhoto;
				switch (viewType) {
				case ADAPTER_VIEW_TYPE_STATUS:
					holderStatus = (ViewHolderStatus) view.getChildAt(i)
							.getTag();
					ivAvatar = holderStatus.ivAvatar;
					break;
				case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
					holderStatusWithPhoto = (ViewHolderStatusWithPhoto) view
							.getChildAt(i).getTag();
					ivAvatar = holderStatusWithPhoto.ivAvatar;
					ivPhoto = holderStatusWithPhoto.ivPhoto;
					urlPhoto = (String) ivPhoto.getTag();
					break;
				case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
					holderRetweetedStatus = (ViewHolderRetweetedStatus) view
							.getChildAt(i).getTag();
					ivAvatar = holderRetweetedStatus.ivAvatar;
					break;
				case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
					holderRetweetedStatusWithPhoto = (ViewHolderRetweetedStatusWithPhoto) view
							.getChildAt(i).getTag();
					ivAvatar = holderRetweetedStatusWithPhoto.ivAvatar;
					ivPhoto = holderRetweetedStatusWithPhoto.ivRetweetedPhoto;
					urlPhoto = (String) ivPhoto.getTag();
					break;
				}

				// Each row type keeps its image URLs in the ImageView tags; the photo is loaded
				// only for the two photo types, which set urlPhoto.
				urlAvatar = (String) ivAvatar.getTag();
				if (urlAvatar != null) {
					loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH,
							urlAvatar, R.drawable.default_avatar_small);
				}
				if (urlPhoto != null) {
					loadImage(ivPhoto, Constants.CACHE_IMAGE_PATH, urlPhoto,
							R.drawable.pic_frame);
				}
			}
			// Reached only when the loop did not return early, so the position is stored after the
			// images for the visible rows have been requested.
			saveListViewScrollPositon(view);
			break;
		}
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isBusy = true;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			isBusy = true;
			break;
		}
	}
}
