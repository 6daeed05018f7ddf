/*
 * Lists comments in a pull-to-refresh list and opens a reply screen or a user profile when a row
 * or an avatar is tapped. getView reuses rows through a ViewHolder, fills in the name, text,
 * relative time and source, requests the avatar when the stored preference allows it, and logs how
 * long each step took. While the list flings or is dragged, isBusy keeps loadImage to cached
 * avatars; when scrolling stops, isOnScroll and isBusy are cleared and avatars are requested again
 * for the visible rows. The loading hooks are empty, so no data is fetched here.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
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
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.LogUtils;

public class CommentsAdapter extends AbsAdapter<Comment> implements
		AdapterView.OnItemClickListener {

	/**
	 * Read once in the constructor, so a later change to the preference needs a new adapter.
	 */
	boolean displayAvatar = false;

	public CommentsAdapter(Context context,
			PullToRefreshListView pullToRefreshListView) {
		// Passing false skips getDataOnFirst during construction.
		super(context, pullToRefreshListView, false);
		displayAvatar = PreferenceKeeper.readDisplayCommentAvatar();
		listView.setOnItemClickListener(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		long startTime = System.nanoTime();
		long startStep1 = System.nanoTime();
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.go_weibo_comment_content_, null);
			holder = new ViewHolder();
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.imageView_avatar);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.textView_name);
			holder.tvInfo = (TextView) convertView
					.findViewById(R.id.textView_info);
			holder.tvText = (TextView) convertView
					.findViewById(R.id.textView_text);
			// The font size is applied only when a row is inflated, so recycled rows keep the size
			// they were created with.
			holder.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		long stopStep1 = System.nanoTime();

		long startStep2 = System.nanoTime();
		long stopStep2 = System.nanoTime();

		long startStep3 = System.nanoTime();
		final Comment comment = getItem(position);
		long startStep3_1 = System.nanoTime();
		String name = comment.getUser().getName();
		holder.tvName.setText(name);
		long stopStep3_1 = System.nanoTime();

		long startStep3_2 = System.nanoTime();
		holder.tvText.setText(comment.getSsText());
		long stopStep3_2 = System.nanoTime();

		long startStep3_3 = System.nanoTime();
		StringBuilder sbInfo = new StringBuilder();
		// Example: a howLong result and a source are joined as "<howLong> * <source>".
		sbInfo.append(comment.getTime().howLong());
		sbInfo.append(" * ");
		sbInfo.append(comment.getSource());

		sbInfo.trimToSize();
		String info = sbInfo.toString();
		holder.tvInfo.setText(info);
		long stopStep3_3 = System.nanoTime();
		long stopStep3 = System.nanoTime();

		long startStep4 = System.nanoTime();
		final ImageView ivAvatar = holder.ivAvatar;
		if (displayAvatar) {
			final String urlAvatar = comment.getUser().getProfile_image_url();
			if (ivAvatar != null && (urlAvatar != null)) {
				ivAvatar.setVisibility(View.VISIBLE);
				// The URL tag lets loadImage's callback and the idle reload find this row; the
				// keyed tag holds the position for userListener.
				ivAvatar.setTag(urlAvatar);
				ivAvatar.setTag(R.id.imageView_avatar, position);
				loadImage(ivAvatar, Constants.CACHE_OTHERS_AVATAR_PATH,
						urlAvatar, R.drawable.default_avatar_small);
			}
			// The click listener is set whenever avatars are enabled, even if no URL was found.
			ivAvatar.setOnClickListener(userListener);
		}else{
			ivAvatar.setVisibility(View.GONE);
		}
		long stopStep4 = System.nanoTime();

		long endTime = System.nanoTime();

		// Log the time spent in each step, in microseconds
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

		return convertView;
	}

	private View.OnClickListener userListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The stored position indexes items directly, with no header offset, unlike
			// onItemClick.
			int position = (Integer) v.getTag(R.id.imageView_avatar);
			User user = items.get(position).getUser();
			Intent intent = new Intent();
			intent.setAction("kesogo.action.USER_READLY_MADE");
			intent.putExtra("Kesogo.Intent.Key.USER", user);
			intent.setClass(context, GoProfile.class);
			context.startActivity(intent);
		}
	};

	private static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvInfo;
		TextView tvText;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List position 0 is the header, so item k sits at k + 1 and the footer at items.size() +
		// 1; with 20 items, a tap on 21 calls getData and a tap on 3 opens items.get(2).
		if (position == (items.size() + 1)) {
			getData();
		} else {
			Intent intent = new Intent();
			intent.setClass(context, GoSend.class);
			intent.setAction("kesogo.action.SEND_TYPE_REPLY");
			intent.putExtra("Kesogo.Intent.Key.COMMENT", items.get(position - 1));
			context.startActivity(intent);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			// While flinging, loadImage serves only cached avatars.
			isBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Clearing isOnScroll lets onScroll call getData again once the last row is visible.
			isOnScroll = false;
			isBusy = false;

			// begin filled data;
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();

			LogUtils.i("First", first);
			LogUtils.i("Count", count);

			// The header, list position 0, is skipped while it shows.
			for (int i = first == 0 ? 1 : 0; i < count; i++) {

				// Child i is list position first + i, which is item first + i - 1; when that
				// equals items.size() the child is the footer, which has no ViewHolder, so the
				// loop stops.
				if ((first + i - 1) == items.size()) {
					break;
				}
				if (isBusy) {
					break;
				}

				ViewHolder holder = (ViewHolder) view.getChildAt(i).getTag();
				final ImageView ivAvatar = holder.ivAvatar;
				// Rows whose URL tag was never set give null here and are skipped.
				final String urlAvatar = (String) ivAvatar.getTag();
				if (ivAvatar != null && (urlAvatar != null)) {
					loadImage(ivAvatar, Constants.CACHE_OTHERS_AVATAR_PATH,
							urlAvatar, R.drawable.default_avatar_small);
				}
			}
			// end filled data;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Dragging counts as busy just like flinging.
			isBusy = true;
			break;
		}
	}


	/**
	 * Empty, so neither the constructor nor a scroll or footer tap loads any comments here.
	 */
	@Override
	public void getDataOnFirst() {
	}

	@Override
	public void getData() {
	}
	
}
