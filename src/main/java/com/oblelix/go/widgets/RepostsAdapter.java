/*
 * Shows the reposts of one weibo in a pull-to-refresh list and pages them in from WeiboAPIHelper.
 * getData appends an older page requested from the id of the last held repost, while refreshData
 * replaces the whole list with the newest page, and both skip the request while one is already
 * running. The request listeners parse each answer and post it to the handler, which changes
 * items, clears the running flag and notifies the list. Row clicks open GoSend to repost that
 * status, a click on the footer row loads more, and avatar clicks open GoProfile for that row's
 * user.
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
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.activities.send.GoSend;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RepostsAdapter extends AbsAdapter<Status> implements AdapterView.OnItemClickListener {

	/**
	 * Message codes for handler; every listener callback here sends one of them, and every case
	 * clears the running flag, so a request never leaves the adapter stuck as running.
	 */
	private static final int MSG_LOAD_REPOSTS = 101;
	private static final int MSG_REFRESH_REPOSTS = 201;
	private static final int MSG_LOAD_REPOSTS_FAILED = 999;

	/**
	 * Id of the weibo whose reposts are loaded; passed as is to every getWeiboReposts call.
	 */
	private String weiboId;

	/**
	 * Keeps a row's child views in the row's tag so recycled rows skip findViewById;
	 * onScrollStateChanged reads it back from each visible child.
	 */
	private static class ViewHolder {
		TextView tvName;
		TextView tvText;
		TextView tvInfo;
		ImageView ivAvatar;
	}

	/**
	 * Registers this adapter as the list's item click listener, so onItemClick receives list
	 * positions that count the pull-to-refresh header.
	 */
	public RepostsAdapter(Context context, PullToRefreshListView pullToRefreshListView, String weiboId) {
		super(context, pullToRefreshListView, false);
		this.weiboId = weiboId;
		listView.setOnItemClickListener(this);
	}

	/**
	 * Left empty, so nothing loads until getData or refreshData is called.
	 */
	@Override
	public void getDataOnFirst() {
	}

	@Override
	public void getData() {
		// The running flag stops a second page request while one is in flight; the handler clears
		// it on success or failure.
		if (!isRunning()) {
			setRunning(true, false);
			// With no items the first page is fetched with a null id; otherwise the last held
			// repost's idstr marks where the older page starts, and GetDataListener drops that
			// page's first entry.
			if (items.size() == 0) {
				WeiboAPIHelper.getInstance(context).getWeiboReposts(weiboId, null, new GetDataListener(context));
			} else {
				WeiboAPIHelper.getInstance(context).getWeiboReposts(weiboId, items.get(items.size() - 1).getIdstr(),
						new GetDataListener(context));
			}
		}
	}

	@Override
	public void refreshData() {
		// super.refreshData runs before the running check, so it runs even when a request is in
		// flight and no new request is sent.
		super.refreshData();
		if (!isRunning()) {
			setRunning(true, true);
			WeiboAPIHelper.getInstance(context).getWeiboReposts(weiboId, null, new RefreshListener(context));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/****** Performance Test Init ******/
		long startTime = System.nanoTime();
		// Each block is timed with System.nanoTime and the spans are logged in microseconds at the
		// end; step 2 is an empty span.
		long startStep1, stopStep1, startStep2, stopStep2, startStep3, stopStep3, startStep4, stopStep4;
		long startStep3_1, stopStep3_1, startStep3_2, stopStep3_2, startStep3_3, stopStep3_3;
		/****** Performance Test Init ******/

		startStep1 = System.nanoTime();
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.go_weibo_comment_content_, null);
			holder = new ViewHolder();

			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
			holder.tvName = (TextView) convertView.findViewById(R.id.textView_name);
			holder.tvInfo = (TextView) convertView.findViewById(R.id.textView_info);
			holder.tvText = (TextView) convertView.findViewById(R.id.textView_text);

			// The preference font size is applied only when a row is inflated, so a recycled row
			// keeps the size it was created with.
			holder.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		stopStep1 = System.nanoTime();

		startStep2 = System.nanoTime();
		stopStep2 = System.nanoTime();

		startStep3 = System.nanoTime();
		Status status = getItem(position);

		// 设置用户姓名
		startStep3_1 = System.nanoTime();
		String name = status.getUser().getName();
		holder.tvName.setText(name);
		stopStep3_1 = System.nanoTime();

		// 设置内容
		startStep3_2 = System.nanoTime();
		holder.tvText.setText(status.getSsText());
		stopStep3_2 = System.nanoTime();

		// 设置创建时间 ＊ 来源
		startStep3_3 = System.nanoTime();
		// Joins the relative creation time and the source with " * " into the info line.
		StringBuilder sbInfo = new StringBuilder();
		sbInfo.append(status.getTime().howLong());
		sbInfo.append(" * ");
		sbInfo.append(status.getSource());
		sbInfo.trimToSize();
		String info = sbInfo.toString();
		holder.tvInfo.setText(info);
		stopStep3_3 = System.nanoTime();
		stopStep3 = System.nanoTime();

		startStep4 = System.nanoTime();

		ImageView ivAvatar = holder.ivAvatar;
		String urlAvatar = status.getUser().getProfile_image_url();
		if (ivAvatar != null && urlAvatar != null) {
			// The plain tag holds the url so onScrollStateChanged can reload this avatar once
			// scrolling stops.
			ivAvatar.setTag(urlAvatar);
			// same key the avatar click listener reads the position from
			ivAvatar.setTag(R.drawable.default_avatar_small, position);
			loadImage(ivAvatar, Constants.CACHE_OTHERS_AVATAR_PATH, urlAvatar, R.drawable.default_avatar_small);
		}
		ivAvatar.setOnClickListener(userListener);

		/****** Performance Test Stop ******/
		stopStep4 = System.nanoTime();
		long endTime = System.nanoTime();
		// Dividing nanosecond spans by 1000 gives microseconds, e.g. 2,500,000 ns is logged as
		// 2500.
		long totalExpend = (endTime - startTime) / 1000;
		long step1Expend = (stopStep1 - startStep1) / 1000;
		long step2Expend = (stopStep2 - startStep2) / 1000;
		long step3Expend = (stopStep3 - startStep3) / 1000;
		long step3_1Expend = (stopStep3_1 - startStep3_1) / 1000;
		long step3_2Expend = (stopStep3_2 - startStep3_2) / 1000;
		long step3_3Expend = (stopStep3_3 - startStep3_3) / 1000;
		long step4Expend = (stopStep4 - startStep4) / 1000;
		StringBuffer sbGetViewExpend = new StringBuffer();
		sbGetViewExpend.append("Position:" + position + " - ");
		sbGetViewExpend.append("TotalExpend:" + totalExpend + " - ");
		sbGetViewExpend.append("Step1Expend:" + step1Expend + " - ");
		sbGetViewExpend.append("Step2Expend:" + step2Expend + " - ");
		sbGetViewExpend.append("Step3Expend:" + step3Expend + " - ");
		sbGetViewExpend.append("Step3_1Expend:" + step3_1Expend + " - ");
		sbGetViewExpend.append("Step3_2Expend:" + step3_2Expend + " - ");
		sbGetViewExpend.append("Step3_3Expend:" + step3_3Expend + " - ");
		sbGetViewExpend.append("Step4Expend:" + step4Expend);
		LogUtils.i("Comment getView", sbGetViewExpend.toString());
		/****** Performance Test Stop ******/

		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fling and touch scrolling mark the list busy; on idle the visible rows' avatars are
		// loaded again from the url kept in each avatar's tag, and the loop stops early if
		// scrolling starts again.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			isBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			isOnScroll = false;
			isBusy = false;

			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			LogUtils.i("First", first);
			LogUtils.i("Count", count);
			// List positions are one ahead of item indexes because of the pull-to-refresh header.
			// The loop skips position 0 while it is visible, and it stops at the row whose index
			// equals items.size(), which is the footer.
			for (int i = first == 0 ? 1 : 0; i < count && first + i - 1 != items.size();) {
				if (isBusy) {
					break;
				}
				View layout = view.getChildAt(i);
				ViewHolder holder = (ViewHolder) layout.getTag();
				ImageView ivAvatar = holder.ivAvatar;
				String urlAvatar = (String) ivAvatar.getTag();
				if (ivAvatar != null && urlAvatar != null) {
					loadImage(ivAvatar, Constants.CACHE_OTHERS_AVATAR_PATH, urlAvatar,
							R.drawable.default_avatar_small);
				}
				i++;
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isBusy = true;
			break;
		}
	}

	/**
	 * Reads the item index that getView stored under the keyed tag; unlike onItemClick, this index
	 * is not shifted by the header.
	 */
	private View.OnClickListener userListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// A missing tag makes the cast give null, and unboxing it to int throws
				// NullPointerException, which the catch turns into a printed trace with no
				// navigation.
				int position = (Integer) v.getTag(R.drawable.default_avatar_small);
				User user = items.get(position).getUser();
				Intent intent = new Intent();
				intent.setAction("kesogo.action.USER_READLY_MADE");
				intent.putExtra("Kesogo.Intent.Key.USER", user);
				intent.setClass(context, GoProfile.class);
				context.startActivity(intent);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created without a Looper argument, so it runs on the thread that builds the adapter; the
	 * listeners post their results here so items and notifyDataSetChanged are changed on that
	 * thread.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_REPOSTS:
				// The flag is cleared first, so a later getData can start even when temp is null
				// and nothing is added.
				setRunning(false, false);
				if (items == null) {
					items = new ArrayList<Status>();
				}
				List<Status> temp = (List<Status>) msg.obj;
				if (temp != null) {
					items.addAll(temp);
					notifyDataSetChanged();
				}
				break;
			case MSG_REFRESH_REPOSTS:
				setRunning(false, false);
				List<Status> tempReposts = (List<Status>) msg.obj;
				// A refresh replaces the whole list instead of merging with the items already
				// held.
				items.clear();
				items.addAll(tempReposts);
				notifyDataSetChanged();
				break;
			case MSG_LOAD_REPOSTS_FAILED:
				// Failure only clears the running flag; items stay as they were.
				setRunning(false, false);
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions count the header at 0, so items sit at 1 to size and the footer at size + 1;
		// with 3 items position 4 loads more and position 2 opens GoSend with items.get(1).
		if (position == items.size() + 1) {
			getData();
		} else {
			Intent intent = new Intent();
			intent.setClass(context, GoSend.class);
			intent.setAction("kesogo.action.SEND_TYPE_REPOST");
			position--;
			intent.putExtra("Kesogo.Intent.Key.STATUS", items.get(position));
			context.startActivity(intent);
		}
	}

	private class GetDataListener extends GoRequestListener {

		public GetDataListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Statuses", response);
			List<Status> temp = Status.constructReposts(response);

			// The first entry is dropped only when items already exist, that is, on a follow-up
			// page requested from the last held id; the first page keeps every entry.
			if (items.size() > 0 && temp.size() > 0) {
				temp.remove(0);
			}

			Message msg = handler.obtainMessage();
			msg.obj = temp;
			msg.what = MSG_LOAD_REPOSTS;
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			// Both failure paths send the failed code so the running flag clears and a later
			// getData can retry.
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_REPOSTS_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_REPOSTS_FAILED);
		}
	}

	/**
	 * Like GetDataListener, but it sends the full parsed list as MSG_REFRESH_REPOSTS, which
	 * replaces items instead of appending.
	 */
	private class RefreshListener extends GoRequestListener {

		public RefreshListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.i("Statuses", response);
			List<Status> list = Status.constructReposts(response);

			Message msg = handler.obtainMessage();
			msg.obj = list;
			msg.what = MSG_REFRESH_REPOSTS;
			handler.sendMessage(msg);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_REPOSTS_FAILED);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_REPOSTS_FAILED);
		}
	}
}
