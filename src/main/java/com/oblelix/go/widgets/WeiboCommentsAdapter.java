/*
 * Loads the comments of one weibo through WeiboAPIHelper into the list kept by CommentsAdapter.
 * When items is empty, getData and refreshData both use RefreshListener, which replaces the list
 * and also posts the answer's total_number to the hosting GoWeibo; with items present, getData
 * uses GetDataListener with the last comment's id and appends that page. Listener callbacks post
 * messages to handler, and each handler case for a load ends by clearing the running flag.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.activities.weibo.GoWeibo;
import com.oblelix.go.bean.Comment;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WeiboCommentsAdapter extends CommentsAdapter {
	
	private static final int MSG_LOAD_COMMENT = 101;
	private static final int MSG_LOAD_COMMENT_OVER = 103;
	private static final int MSG_LOAD_COMMENT_FAILED = 110;

	private static final int MSG_COMMENT_FAILED = 120;
	private static final int MSG_COMMENT_SUCCEED = 201;

	private static final int MSG_REFRESH_COMMENT = 301;
	private static final int MSG_REFRESH_COUNT = 401;

	/**
	 * Stays null when the two-argument constructor is used; passed as is to every getWeiboComments
	 * call.
	 */
	private String weiboId;

	public WeiboCommentsAdapter(Context context, PullToRefreshListView pullToRefreshListView) {
		super(context, pullToRefreshListView);
	}

	public WeiboCommentsAdapter(Context context, PullToRefreshListView pullToRefreshListView, String weiboId) {
		super(context, pullToRefreshListView);
		this.weiboId = weiboId;
	}

	@Override
	public void getData() {
		// super.getData runs before the running check, so it runs on every call, even when no
		// request is sent.
		super.getData();
		if (!isRunning()) {
			setRunning(true, false);
			if (items.size() == 0) {
				WeiboAPIHelper.getInstance(context).getWeiboComments(weiboId, null, new RefreshListener(context));
			} else if (items.size() > 0) {
				// The numeric id of the last comment is turned into a String by concatenation and
				// marks where the next page starts.
				WeiboAPIHelper.getInstance(context).getWeiboComments(weiboId,
						"" + items.get(items.size() - 1).getId(), new GetDataListener(context));
			}
		}
	}

	@Override
	public void refreshData() {
		super.refreshData();
		if (!isRunning()) {
			setRunning(true, true);
			WeiboAPIHelper.getInstance(context).getWeiboComments(weiboId, null, new RefreshListener(context));
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_COMMENT:
				setRunning(false, false);
				List<Comment> temp = (ArrayList<Comment>) msg.obj;
				if (items.size() == 0) {
					items.addAll(temp);
				} else {
					// The local last comment is removed before the page is appended, so the page
					// takes its place: with items A, B, C and page X, Y the list becomes A, B, X,
					// Y.
					items.remove(items.size() - 1);
					items.addAll(temp);
				}
				notifyDataSetChanged();
				break;
			case MSG_REFRESH_COMMENT:
				// Of the handler cases shown, only this refresh case passes true as the second
				// setRunning argument.
				setRunning(false, true);
				List<Comment> tempRefresh = (ArrayList<Comment>) msg.obj;
				items.clear();
				items.addAll(tempRefresh);
				notifyDataSetChanged();
				break;
			case MSG_LOAD_COMMENT_FAILED:
				setRunning(false, false);
				break;
			case MSG_REFRESH_COUNT:
				// The cast needs the adapter's context to be a GoWeibo activity; any other context
				// throws ClassCastException here.
				long totalNumber = (Long) msg.obj;
				((GoWeibo) context).setCommentNumber(totalNumber);
				break;
			}
		}
	};

	private class GetDataListener extends GoRequestListener {

		public GetDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Comments", response);
			List<Comment> temp = Comment.constructComments(response);

			Message msg = handler.obtainMessage();
			// If parsing yields null, the list stays untouched and the load ends as failed.
			if (temp != null) {
				msg.obj = temp;
				msg.what = MSG_LOAD_COMMENT;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(MSG_LOAD_COMMENT_FAILED);
			}
		}

		@Override
		public void onIOException(IOException e) {
			// Both failure paths print the trace and send the failed code so the running flag
			// clears and a later load can retry.
			super.onIOException(e);
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_LOAD_COMMENT_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_LOAD_COMMENT_FAILED);
		}
	}

	/**
	 * Used for refreshes and for the first getData on an empty list; the list message is queued
	 * before the count message on the same handler, so items are replaced before the count is set.
	 */
	private class RefreshListener extends GoRequestListener {

		public RefreshListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Comments", response);
			List<Comment> temp = Comment.constructComments(response);

			Message msg = handler.obtainMessage();
			if (temp != null) {
				msg.obj = temp;
				msg.what = MSG_REFRESH_COMMENT;
				handler.sendMessage(msg);
				// The answer's total also updates the comments title of GoWeibo.
				handler.obtainMessage(MSG_REFRESH_COUNT, JSON.parseObject(response).getLongValue("total_number")).sendToTarget();
			} else {
				handler.sendEmptyMessage(MSG_LOAD_COMMENT_FAILED);
			}
		}

		@Override
		public void onError(WeiboException e) {
			// A failed refresh also sends the load-failed code, which only clears the running flag
			// and leaves items unchanged.
			super.onError(e);
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_LOAD_COMMENT_FAILED);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_LOAD_COMMENT_FAILED);
		}
	}
}
