/*
 * Shows the comments other users left on the signed-in user's posts in a pull-to-refresh list,
 * paging through the Weibo API and caching the newest page in a local table. The listeners and the
 * cache-reading thread never change items themselves; they post messages to handler, which appends
 * or replaces the list and ends the running state. The cursor field holds the API's next_cursor
 * for paging, and a refresh also persists it so getDataOnFirst can decide whether the cache is
 * usable. Tapping a row opens a reply screen, and tapping an avatar opens the author's profile.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.activities.send.GoSend;
import com.oblelix.go.bean.Comment;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.CommentsCursorKeeper;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsToMeAdapter extends AbsAdapter<Comment> implements AdapterView.OnItemClickListener {

	/**
	 * next_cursor of the last page received; it stays -1 until a response arrives or the stored
	 * value is read, and getData treats 0 as the end.
	 */
	private long cursor = -1l;

	/**
	 * needRefresh true goes straight to the network, and false tries the cached page first.
	 */
	public CommentsToMeAdapter(Context context, PullToRefreshListView listView, boolean needRefresh) {
		super(context, listView, false);
		// Field initializers such as handler have already run after super(), so the loads started
		// below have a receiver for their messages.
		this.listView.setOnItemClickListener(this);
		if (needRefresh) {
			this.refreshData();
		} else {
			this.getDataOnFirst();
		}
	}

	/**
	 * Created during construction, so it runs on the constructing thread's Looper; items and
	 * notifyDataSetChanged are only touched here.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// items can still be null when the first result arrives.
			if (items == null) {
				items = new ArrayList<Comment>();
			}

			switch (msg.what) {
			// Appends a page: either the cached rows from getDataOnFirst or a later page from
			// GetDataListener.
			case MSG_LOAD_COMMENTS:
				setRunning(false, false);
				@SuppressWarnings("unchecked")
				List<Comment> temp = (ArrayList<Comment>) msg.obj;
				items.addAll(temp);
				LogUtils.d("Comments", items.size());
				notifyDataSetChanged();
				break;
			case MSG_LOAD_COMMENTS_FAILED:
				setRunning(false, false);
				break;

			// Result of RefreshListener: resets the server's unread comment count, then replaces
			// the whole list with the newest page.
			case MSG_REFRESH_COMMENTS:
				clearUnreadCount();
				setRunning(false, false);
				@SuppressWarnings("unchecked")
				List<Comment> temp1 = (ArrayList<Comment>) msg.obj;
				items.clear();
				items.addAll(temp1);
				LogUtils.d("Comments", items.size());
				notifyDataSetChanged();
				break;

			case MSG_REPLY_FAILED:
				String errorMsg = (String) msg.obj;
				Toast.makeText(context, context.getText(R.string.reply_failed) + ":" + errorMsg, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_REPLY_SUCCEED:
				Toast.makeText(context, R.string.reply_succeed, Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
	};

	/**
	 * The result of resetting the unread counter is only logged on success, and errors are
	 * ignored.
	 */
	private class ClearUnreadCountListener implements RequestListener {

		@Override
		public void onIOException(IOException e) {
		}

		@Override
		public void onError(WeiboException e) {
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("ClearUnreadCount", "CMT");
		}
	}

	private static final int MSG_LOAD_COMMENTS_FAILED = 109;
	private static final int MSG_LOAD_COMMENTS = 101;
	private static final int MSG_REFRESH_COMMENTS = 301;
	private static final int MSG_REPLY_SUCCEED = 201;
	private static final int MSG_REPLY_FAILED = 120;

	/**
	 * Handles a first-page load: stores next_cursor in memory and through CommentsCursorKeeper,
	 * replaces the cached table with this page, then posts MSG_REFRESH_COMMENTS. An empty
	 * response, an API error or an IO error posts MSG_LOAD_COMMENTS_FAILED instead, which only
	 * ends the running state.
	 */
	private class RefreshListener extends GoRequestListener {

		public RefreshListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Comments", response);
			if (TextUtils.isEmpty(response)) {
				handler.sendEmptyMessage(MSG_LOAD_COMMENTS_FAILED);
			} else {
				try {
					JSONObject jb = new JSONObject(response);
					cursor = jb.getLong("next_cursor");
					CommentsCursorKeeper.keepToMeCursor(context, cursor);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				List<Comment> temp = Comment.constructComments(response);
				// Clearing before saving leaves the table holding only the newest page, which is
				// what getDataOnFirst reads back.
				dbOperation.clearComment();
				dbOperation.saveComment(temp);

				Message msg = handler.obtainMessage();
				msg.obj = temp;
				msg.what = MSG_REFRESH_COMMENTS;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_COMMENTS_FAILED);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_COMMENTS_FAILED);
		}
	}

	private void clearUnreadCount() {
		WeiboAPIHelper.getInstance(context).setCount("cmt", new ClearUnreadCountListener());
	}

	/**
	 * Handles paging requests from getData: it updates only the in-memory cursor and appends
	 * through MSG_LOAD_COMMENTS, leaving the cache and stored cursor untouched.
	 */
	private class GetDataListener extends GoRequestListener {

		public GetDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Comments", response);

			try {
				JSONObject jb = new JSONObject(response);
				// For example, next_cursor 3500000 makes the next getData request start from
				// "3500000", while 0 stops further paging.
				cursor = jb.getLong("next_cursor");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			List<Comment> temp = Comment.constructComments(response);
			Message msg = handler.obtainMessage();
			msg.obj = temp;
			msg.what = MSG_LOAD_COMMENTS;
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_COMMENTS_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_COMMENTS_FAILED);
		}

	}

	@Override
	public void getDataOnFirst() {
		if (!isRunning()) {
			setRunning(true, false);

			// The database read happens off the calling thread, and results return through
			// handler.
			new Thread() {

				public void run() {
					super.run();
					// This local Cursor shadows the long field, which is why the field is reached
					// through CommentsToMeAdapter.this.
					Cursor cursor = dbOperation.readComment();
					CommentsToMeAdapter.this.cursor = CommentsCursorKeeper.readToMeCursor(context);
					// Example: 20 cached rows with stored cursor 12345 are shown from the cache,
					// while 20 rows with stored cursor 0, or an empty table, go to the network.
					if (cursor.getCount() > 0 && CommentsToMeAdapter.this.cursor != 0) {
						List<Comment> temp = Comment.constructComments(cursor);
						Message msg = handler.obtainMessage();
						msg.what = MSG_LOAD_COMMENTS;
						msg.obj = temp;
						handler.sendMessage(msg);
					} else {
						// RefreshListener is used so the fetched page also refills the cache and
						// the stored cursor; the running state stays set until its message is
						// handled.
						WeiboAPIHelper.getInstance(context).getCommentsToMe(null, new RefreshListener(context));
					}
					cursor.close();
				}

			}.start();
		}
	}

	@Override
	public void refreshData() {
		super.refreshData();
		// A load already in progress suppresses the refresh; the request asks for the newest page
		// with a null cursor.
		if (!isRunning) {
			setRunning(true, true);
			WeiboAPIHelper.getInstance(context).getCommentsToMe(null, new RefreshListener(context));
		}
	}

	@Override
	public void getData() {
		// A next_cursor of 0 means the last page is already shown.
		if (!isRunning() && !(items.size() > 0 && cursor == 0)) {
			setRunning(true, false);
			// An empty list asks for the first page with no cursor, and a list with rows continues
			// from cursor, e.g. cursor 777 sends "777".
			if (items.size() == 0) {
				WeiboAPIHelper.getInstance(context).getCommentsToMe(null, new GetDataListener(context));
			} else {
				WeiboAPIHelper.getInstance(context).getCommentsToMe(String.valueOf(cursor),
						new GetDataListener(context));
			}
		}
	}

	/**
	 * Reads the row position that getView stored on the avatar and opens GoProfile for that
	 * comment's author.
	 */
	private View.OnClickListener userListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.imageView_avatar);
			User user = items.get(position).getUser();
			Intent intent = new Intent();
			intent.setAction("kesogo.action.USER_READLY_MADE");
			intent.putExtra("Kesogo.Intent.Key.USER", user);
			intent.setClass(context, GoProfile.class);
			context.startActivity(intent);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.go_comments_content, null);
			holder = new ViewHolder();
			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
			holder.tvText = (TextView) convertView.findViewById(R.id.textView_text);
			// The font size is applied only when a row is inflated, so recycled rows keep the size
			// read when they were created.
			holder.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
			holder.tvName = (TextView) convertView.findViewById(R.id.textView_name);
			holder.tvInfo = (TextView) convertView.findViewById(R.id.textView_info);
			holder.tvReply = (TextView) convertView.findViewById(R.id.textView_reply_text);
			holder.tvReply.setTextSize(PreferenceKeeper.readDisplayFontSize());
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LogUtils.d("Name", position + " : " + getItem(position).getUser().getName());
		holder.tvName.setText(getItem(position).getUser().getName());
		holder.tvInfo.setText(getItem(position).getTime().howLong() + " * " + getItem(position).getSource());
		SpannableStringBuilder openingBuilder;
		// The prefix quotes the comment being replied to when this is a reply, and otherwise the
		// status that was commented on.
		if (getItem(position).isReplyComment()) {
			openingBuilder = new SpannableStringBuilder();
			openingBuilder.append("回复我的评论:");
			openingBuilder.append(getItem(position).getReply_comment().getSsText());
		} else {
			openingBuilder = new SpannableStringBuilder();
			openingBuilder.append("回复我的微博:");
			openingBuilder.append(getItem(position).getStatus().getSsText());
		}
		holder.tvReply.setText(openingBuilder);

		holder.tvText.setText(getItem(position).getSsText());

		ImageView ivAvatar = holder.ivAvatar;
		final String urlAvatar = getItem(position).getUser().getProfile_image_url();
		if (urlAvatar != null) {
			// The URL tag lets onScrollStateChanged reload the avatar once scrolling stops, and
			// the position tag feeds userListener.
			ivAvatar.setTag(urlAvatar);
			ivAvatar.setTag(R.id.imageView_avatar, position);
			loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, urlAvatar, R.drawable.default_avatar_small);
		}
		ivAvatar.setOnClickListener(userListener);
		return convertView;
	}

	private static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvInfo;
		TextView tvText;
		TextView tvReply;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are offset by one header row: with 3 items, positions 1 to 3 map to items 0 to
		// 2, and position 4, the footer, loads the next page.
		if (position == items.size() + 1) {
			// foot
			getData();
		} else {
			Intent intent = new Intent();
			intent.setClass(context, GoSend.class);
			intent.setAction("kesogo.action.SEND_TYPE_REPLY");
			Comment comment = items.get(position - 1);
			intent.putExtra("Kesogo.Intent.Key.COMMENT", comment);
			context.startActivity(intent);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Avatars of visible rows are reloaded when scrolling stops; touch and fling set isBusy,
		// which also ends the reload loop early.
		switch (scrollState) {
		// 停止滑动
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			isOnScroll = false;
			isBusy = false;
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			// Child i sits at list position first + i, which is items index first + i - 1. The
			// loop stops at the footer and skips the header while it is the first visible row.
			for (int i = first == 0 ? 1 : 0; (i < count) && !((first + i - 1) == items.size()) && !isBusy; i++) {
				// 加载可视项图片
				ViewHolder holder = (ViewHolder) view.getChildAt(i).getTag();
				ImageView ivAvatar = holder.ivAvatar;
				String urlAvatar = (String) ivAvatar.getTag();
				if (ivAvatar.getTag() != null && urlAvatar != null) {
					loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, urlAvatar,
							R.drawable.default_avatar_small);
				}
			}
			break;
		// 触摸滑动
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isBusy = true;
			break;
		// 刷屏滑动
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			isBusy = true;
			break;
		default:
			break;
		}
	}
}
