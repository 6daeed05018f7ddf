/*
 * Feeds a pull-to-refresh list of users, one row per user showing name and avatar, and opens a
 * profile screen when a row is tapped. Two request listeners parse a paged response, store its
 * next_cursor in the shared cursor field and post the parsed users to a handler. The handler
 * appends them for a load or replaces the list for a refresh, then sets isOver when cursor is 0.
 * Avatars load as rows are bound and load again for the visible rows once scrolling stops.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAdapter extends AbsAdapter<User> implements
		AdapterView.OnItemClickListener {

	/**
	 * Only the two succeed codes and the over code have their own cases; the failed codes reach
	 * default after the running state is reset.
	 */
	private static final int MSG_LOAD_FRIEND_SUCCEED = 101;
	private static final int MSG_LOAD_FRIEND_FAILED = 110;
	private static final int MSG_REFRESH_FRIEND_SUCCEED = 201;
	private static final int MSG_REFRESH_FRIEND_FAILED = 210;
	private static final int MSG_LOAD_FRIEND_OVER = 310;

	/**
	 * Set only by the four-argument constructor; null otherwise.
	 */
	protected String uid;
	/**
	 * Holds next_cursor from the last parsed response, starting at -1; a value of 0 leads the
	 * handler to set isOver.
	 */
	protected int cursor = -1;
	/**
	 * Becomes true once a page comes back with cursor 0; a refresh clears it.
	 */
	protected boolean isOver = false;

	public FriendsAdapter(Context context, PullToRefreshListView pullToRefreshListView,
			boolean on) {
		super(context, pullToRefreshListView, on);
		listView.setOnItemClickListener(this);
	}

	public FriendsAdapter(Context context, PullToRefreshListView pullToRefreshListView,
			boolean on, String uid) {
		this(context, pullToRefreshListView, on);
		// Assigned after the chained constructor returns, so nothing in the three-argument
		// constructor sees it.
		this.uid = uid;
	}

	/**
	 * Cached in each row's tag so recycled rows skip findViewById; onScrollStateChanged reads the
	 * same tag back.
	 */
	private static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row must be inflated and its holder built; otherwise the
		// recycled row's holder is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.go_user_follow_content,
					null);
			holder = new ViewHolder();
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.imageView_avatar);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.textView_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvName.setText(getItem(position).getName());

		ImageView ivAvatar = holder.ivAvatar;
		String urlAvatar = getItem(position).getProfile_image_url();
		if (urlAvatar != null && ivAvatar != null) {
			// Keeping the URL on the view lets the idle-scroll pass in onScrollStateChanged load
			// it again later.
			ivAvatar.setTag(urlAvatar);
			loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, urlAvatar,
					R.drawable.default_avatar_small);
		} else if (ivAvatar != null) {
			// a recycled row keeps no other user's avatar
			ivAvatar.setTag(null);
			ivAvatar.setImageResource(R.drawable.default_avatar_small);
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A header takes position 0, so user k sits at k+1 and the footer at getCount()+1; with 20
		// users, position 21 calls getData and position 1 opens item 0.
		if (position == getCount() + 1) {
			getData();
		} else {
			Intent intent = new Intent();
			intent.setAction("kesogo.action.USER_READLY_MADE");
			intent.putExtra("Kesogo.Intent.Key.USER", getItem(position - 1));
			intent.setClass(context, GoProfile.class);
			context.startActivity(intent);
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the adapter, and list changes run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Every message, failures and the over code included, clears the running state first.
			setRunning(false, false);
			switch (msg.what) {
			case MSG_LOAD_FRIEND_SUCCEED: {
				if (items == null) {
					items = new ArrayList<User>();
				}

				List<User> temp = (List<User>) msg.obj;
				items.addAll(temp);
				notifyDataSetChanged();

				// The listener set cursor before posting, so 0 means the page just added was the
				// last; isOver is set by a follow-up message, not here.
				if (cursor == 0) {
					sendEmptyMessage(MSG_LOAD_FRIEND_OVER);
				}

				break;
			}
			case MSG_REFRESH_FRIEND_SUCCEED: {
				// A refresh starts paging over, so an earlier end-of-list flag is cleared before
				// the new cursor is checked.
				isOver = false;
				if (items == null) {
					items = new ArrayList<User>();
				}

				List<User> temp = (List<User>) msg.obj;
				// Unlike a load, which appends, a refresh replaces the list.
				items.clear();
				items.addAll(temp);
				notifyDataSetChanged();

				if (cursor == 0) {
					sendEmptyMessage(MSG_LOAD_FRIEND_OVER);
				}

				break;
			}
			case MSG_LOAD_FRIEND_OVER:
				isOver = true;
				break;
			default:
				break;
			}
		}

	};

	protected class RefreshListener extends GoRequestListener {

		public RefreshListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Friends", response);
			try {
				JSONObject jb = new JSONObject(response);
				// A response without next_cursor fails here, before any users are parsed, and
				// leaves cursor unchanged.
				cursor = jb.getInt("next_cursor");
				LogUtils.d("Cursor", cursor);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_REFRESH_FRIEND_FAILED);
				return;
			}

			List<User> temp = User.constructUsers(response);

			Message msg = handler.obtainMessage();
			msg.what = MSG_REFRESH_FRIEND_SUCCEED;
			msg.obj = temp;
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_REFRESH_FRIEND_FAILED);
		};

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_REFRESH_FRIEND_FAILED);
		}
	};

	/**
	 * Parses exactly as RefreshListener does but posts the load codes, so the handler appends
	 * instead of replacing.
	 */
	protected class LoadDataListener extends GoRequestListener {

		public LoadDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Friends", response);
			try {
				JSONObject jb = new JSONObject(response);
				cursor = jb.getInt("next_cursor");
				LogUtils.d("Cursor", cursor);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_LOAD_FRIEND_FAILED);
				return;
			}

			List<User> temp = User.constructUsers(response);

			Message msg = handler.obtainMessage();
			msg.what = MSG_LOAD_FRIEND_SUCCEED;
			msg.obj = temp;
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_FRIEND_FAILED);
		};

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_FRIEND_FAILED);
		}

	}

	@Override
	public void getDataOnFirst() {
	}

	@Override
	public void getData() {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isOnScroll = false;

		// Touch and fling only set isBusy; the idle state walks the visible rows and loads avatars
		// whose URL sits in the view's tag.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			isBusy = false;
			try {
				// Child i shows item first+i-1; with first 0 and 8 children, i runs 1 to 7 and
				// visits items 0 to 6.
				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
				// The header, position 0, is skipped while it shows.
				for (int i = first == 0 ? 1 : 0; i < count; i++) {
					// Stops at the row after the last item, since only item rows carry a
					// ViewHolder tag.
					if (first + i - 1 == getCount()) {
						break;
					}
					if (isBusy) {
						break;
					}
					ViewHolder holder = (ViewHolder) view.getChildAt(i)
							.getTag();
					ImageView ivAvatar = holder.ivAvatar;
					
					// Rows whose user had no avatar URL carry a null tag and keep the default
					// image.
					if(ivAvatar.getTag() != null){
						loadImage(ivAvatar, Constants.CACHE_IMAGE_PATH,
								(String) ivAvatar.getTag(),
								R.drawable.default_avatar_small);
					}
				}
			} catch (NullPointerException e) {
				// The pass ends at the first NullPointerException, so later rows are not loaded
				// again.
				e.printStackTrace();
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			isBusy = true;
			break;
		default:
			break;
		}
	}
}
