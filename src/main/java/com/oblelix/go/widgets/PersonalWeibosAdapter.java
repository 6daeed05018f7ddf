/*
 * Fills a user's weibo list and loads avatars and photos for the rows on screen. Three methods
 * start loads: getDataOnFirst reads the signed-in account's cached statuses on a worker thread or
 * asks the network, getData fetches the next page, and refreshData fetches the newest page. The
 * worker thread and the network listeners never change items themselves; they post a message to
 * handler, which clears the running state and then appends to items or replaces them. The
 * isRunning check stops a second load from starting before a message for the first arrives. List
 * positions sit two above item indexes in both scroll and click handling.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.activities.weibo.GoWeibo;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;

public class PersonalWeibosAdapter extends WeiboAdapter {

	/**
	 * The 1xx codes answer getData and the cache read in getDataOnFirst; the 2xx codes answer
	 * RefreshListener.
	 */
	private static final int MSG_LOAD_USER_TIMELINE_SUCCEED = 101;
	private static final int MSG_LOAD_USER_TIMTLINE_FAILED = 110;

	private static final int MSG_REFRESH_USER_TIMELINE_SUCCEED = 201;
	private static final int MSG_REFRESH_USER_TIMTLINE_FAILED = 210;

	/**
	 * Whose timeline is shown; only the constructors taking a User set it, and every load reads
	 * its id.
	 */
	private User user;

	/**
	 * A Handler built with no looper argument runs on the thread that creates the adapter, so all
	 * changes to items happen there. Every message, success or failure, first clears the running
	 * state so the next load can start.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			setRunning(false, false);
			
			if (items == null)
				items = new ArrayList<Status>();
			
			switch (msg.what) {
			case MSG_LOAD_USER_TIMELINE_SUCCEED:
				List<Status> temp = (List<Status>) msg.obj;
				// On an empty list, as after the cache read, the page is added whole. Otherwise
				// the current last item is removed before appending; getData sent that item's
				// idstr as the request bound.
				if (items.size() == 0) {
					items.addAll(temp);
				} else {
					items.remove(items.size() - 1);
					items.addAll(temp);
				}
				notifyDataSetChanged();
				break;
 
			case MSG_LOAD_USER_TIMTLINE_FAILED:
				break;

			case MSG_REFRESH_USER_TIMELINE_SUCCEED:
				if (items == null)
					items = new ArrayList<Status>();
				List<Status> tempp = (List<Status>) msg.obj;
				// A refresh replaces the whole list, so pages loaded earlier through getData are
				// dropped.
				items.clear();
				items.addAll(tempp);
				notifyDataSetChanged();
				break;

			case MSG_REFRESH_USER_TIMTLINE_FAILED:
				break;
			}
		}
	};

	/**
	 * Listener for getData pages; it parses the reply and hands the list to handler without
	 * touching items.
	 */
	private class GetDataListener extends GoRequestListener {

		public GetDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("UserTimeline", response);
			List<Status> temp = Status.constructStatuses(response);
			Message msg = handler.obtainMessage();
			msg.obj = temp;
			// A reply that does not parse is a failure, as in RefreshListener.
			msg.what = temp == null ? MSG_LOAD_USER_TIMTLINE_FAILED : MSG_LOAD_USER_TIMELINE_SUCCEED;
			handler.sendMessage(msg);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_USER_TIMTLINE_FAILED);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_USER_TIMTLINE_FAILED);
		}
	}

	/**
	 * Listener for full reloads, used by refreshData and by getDataOnFirst when it reads no cache.
	 * Besides posting the 2xx messages, it rewrites the own-timeline cache.
	 */
	private class RefreshListener extends GoRequestListener {

		public RefreshListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("UserTimeline", response);
			List<Status> temp = Status.constructStatuses(response);
			// Only the signed-in account's own timeline is cached; refreshing someone else's, or a
			// reply that does not parse, leaves the cache alone.
			if(temp != null && AccountKeeper.readUID(context) == user.getId()){
				dbOperation.clearMyStatuses();
				dbOperation.saveMyStatuses(temp);
			}
			Message msg = handler.obtainMessage();
			if (temp == null) {
				msg.what = MSG_REFRESH_USER_TIMTLINE_FAILED;
			} else {
				msg.obj = temp;
				msg.what = MSG_REFRESH_USER_TIMELINE_SUCCEED;
			}
			handler.sendMessage(msg);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_REFRESH_USER_TIMTLINE_FAILED);

		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_REFRESH_USER_TIMTLINE_FAILED);
		}
	}

	public PersonalWeibosAdapter(Activity activity,
			PullToRefreshListView listView) {
		super(activity, listView);
	}

	public PersonalWeibosAdapter(Activity activity,
			PullToRefreshListView listView, boolean now, User user) {
		super(activity, listView, now);
		this.user = user;
	}
	
	public PersonalWeibosAdapter(Activity activity,
			ListView listView, boolean now, User user) {
		super(activity, listView, now);
		this.user = user;
	}
	
	public PersonalWeibosAdapter(Activity activity,
			ListView listView, boolean now) {
		super(activity, listView, now);
	}

	/**
	 * First load. The database read runs on a new thread. For the signed-in account, a non-empty
	 * my_statuses table is posted as a load result. Otherwise the network is asked through
	 * RefreshListener, whose reply replaces items.
	 */
	@Override
	public void getDataOnFirst() {
		if (!isRunning()) {
			setRunning(true, false);

			new Thread() {
				@Override
				public void run() {
					super.run();
					if (AccountKeeper.readUID(context) == user.getId()) {
						Cursor cursor = dbOperation.readStatuses(DBHelper.TABLE_MY_STATUSES);
						if (cursor.getCount() > 0) {
							List<Status> temp = Status.constructStatuses(
									cursor, 4);
							Message msg = handler.obtainMessage();
							msg.what = MSG_LOAD_USER_TIMELINE_SUCCEED;
							msg.obj = temp;
							handler.sendMessage(msg); 
						} else {
							WeiboAPIHelper.getInstance(context).getUserTimeline(
									user.getId() + "", null,
									new RefreshListener(context));
						}
						cursor.close();
					} else {
						WeiboAPIHelper.getInstance(context).getUserTimeline(
								user.getId() + "", null,
								new RefreshListener(context));
					}
				}
			}.start();
		}
	}

	/**
	 * With no items, the first page is requested with no bound; otherwise the last item's idstr is
	 * the bound. Example: with 20 items, the request carries item 19's idstr.
	 */
	@Override
	public void getData() {
		if (!isRunning()) {
			setRunning(true, false);
			if (items.size() == 0) {
				WeiboAPIHelper.getInstance(context).getUserTimeline(
						user.getId() + "", null, new GetDataListener(context));

			} else {
				WeiboAPIHelper.getInstance(context).getUserTimeline(
						user.getId() + "",
						items.get(items.size() - 1).getIdstr(),
						new GetDataListener(context));
			}
		}
	}
	
	/**
	 * super.refreshData runs even while a load is in progress, but the request is sent only when
	 * none is.
	 */
	@Override
	public void refreshData() {
		super.refreshData();
		if (!isRunning()) {
			setRunning(true, true);
			WeiboAPIHelper.getInstance(context).getUserTimeline(
					user.getId() + "", null, new RefreshListener(context));
		}
	}
	
	@Override
	public void clearData() {
		super.clearData();
	}
	
	@Override
	public void exit() {
		super.exit();
	}
	
	/**
	 * Images load only once scrolling stops. On idle, the loop walks the visible children, reads
	 * the URL each ImageView carries as its tag and calls loadImage; touch scrolling and flinging
	 * only set isBusy.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isOnScroll = false;
		switch (scrollState) {
		// 当不滚动时  
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
        	isBusy = false;
        	int first = view.getFirstVisiblePosition();
        	// Example: first = 1 and count = 8 start at child 1, which shows item 0, and end at
        	// child 7, which shows item 6.
        	int count = view.getChildCount();
        	LogUtils.i("First", first);
        	LogUtils.i("Count", count);
        	// Rows 0 and 1 are skipped while they show.
        	for (int i = Math.max(2 - first, 0); i < count; i++) {
        		// Children map to items by first + i - 2. The loop stops at the row past the last
        		// status, or when isBusy is set.
        		if (first + i - 2 == items.size() || isBusy)
        			break;
        		ImageView ivAvatar = null;
        		String urlPhoto = null;
        		ImageView ivPhoto = null;
        		// The view type picks the holder class. Only the two photo types set ivPhoto and
        		// urlPhoto, so the photo load below is skipped for the other two.
        		int viewType = getItemViewType(first + i - 2);
        		switch (viewType) {
        		case ADAPTER_VIEW_TYPE_STATUS:
        			ViewHolderStatus holderStatus = (ViewHolderStatus)view.getChildAt(i).getTag();
        			ivAvatar = holderStatus.ivAvatar;
        			break;
        		case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
        			ViewHolderStatusWithPhoto holderStatusWithPhoto = (ViewHolderStatusWithPhoto)view.getChildAt(i).getTag();
        			ivAvatar = holderStatusWithPhoto.ivAvatar;
        			ivPhoto = holderStatusWithPhoto.ivPhoto;
        			urlPhoto = (String) ivPhoto.getTag();
        			break;
        		case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
        			ViewHolderRetweetedStatus holderRetweetedStatus = (ViewHolderRetweetedStatus)view.getChildAt(i).getTag();
        			ivAvatar = holderRetweetedStatus.ivAvatar;
        			break;
        		case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
        			ViewHolderRetweetedStatusWithPhoto holderRetweetedStatusWithPhoto = (ViewHolderRetweetedStatusWithPhoto)view.getChildAt(i).getTag();
        			ivAvatar = holderRetweetedStatusWithPhoto.ivAvatar;
        			ivPhoto = holderRetweetedStatusWithPhoto.ivRetweetedPhoto;
        			urlPhoto = (String) ivPhoto.getTag();
        			break;
        		}
        		// A null tag means the view has no URL set, and its load is skipped.
        		String urlAvatar = (String) ivAvatar.getTag();
        		if (urlAvatar != null)
        			loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, urlAvatar, R.drawable.default_avatar_small);
        		if (urlPhoto != null)
        			loadImage(ivPhoto, Constants.CACHE_IMAGE_PATH, urlPhoto, R.drawable.pic_frame);
        	}
        	break;
        // 用户正在滚动  
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
        	isBusy = true;
        	break;
        // 手指离开屏幕后惯性滚动
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        	isBusy = true;
			break;
        }
	}
	
	/**
	 * Click positions use the same offset of two. Example: with 20 items, position 22 is the row
	 * after the last status and loads the next page. Position 5 opens item 3 in GoWeibo, or shows
	 * a toast if that status is deleted. Positions 0 and 1 do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position >= 2) {
			if (position == items.size() + 2) {
				getData();
			} else if (getItem(position - 2).isDeleted()){
				Toast.makeText(context, "该微博已被删除",
						Toast.LENGTH_SHORT).show();
			} else {
				LogUtils.d("ItemPosition", position - 2);
				Intent intent = new Intent(context, GoWeibo.class);
				Bundle bundle = new Bundle();
				// The status is passed whole as a Parcelable under this key, and the receiving
				// activity must read the same key.
				bundle.putParcelable("Kesogo.Intent.Key.STATUS", items.get(position - 2));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		}
	}

}
