/*
 * Backs a pull-to-refresh list of favorited statuses: it loads pages of favorites through
 * WeiboAPIHelper, keeps them in the inherited items list, and binds each one to one of four row
 * layouts, chosen by whether the status is a retweet and whether it has a picture. The
 * cached-table read runs on a new thread and request results arrive through listeners; both report
 * back through a Handler, which is the only place items is filled, replaced or appended and which
 * clears the running flag that the loading methods set. getDataOnFirst shows the cached favorites
 * table if it has rows and otherwise fetches page 1, refreshData replaces the list with page 1 and
 * rewrites the cache, and getData appends the next page. getView stores URLs and positions in view
 * tags so the click listeners and the idle-scroll image reload can find the right item and image
 * later.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import com.oblelix.go.activities.BigPhoto;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.activities.send.GoSend;
import com.oblelix.go.activities.weibo.GoWeibo;
import com.oblelix.go.bean.Favorite;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.database.DBHelper;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Toast;

/**
 * Also acts as the list's item click listener, registered in the constructor.
 */
public class FavoritesAdapter extends AbsAdapter<Favorite> implements AdapterView.OnItemClickListener {

	/**
	 * Android requires getItemViewType to return values from 0 to getViewTypeCount() - 1, so these
	 * four constants must stay contiguous from 0 and match the count of 4 returned below.
	 */
	protected static final int ADAPTER_VIEW_TYPE_STATUS = 0;
	protected static final int ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO = 1;
	protected static final int ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS = 2;
	protected static final int ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO = 3;

	/**
	 * The message codes only need to differ from each other within this handler.
	 */
	private static final int MSG_LOAD_FAVORITES = 101;

	/**
	 * Sent by either request listener when the call fails; the handler only clears the running
	 * flag, so the list keeps what it already shows.
	 */
	private static final int MSG_LOAD_FAVORITES_FAILED = 110;

	/**
	 * Used both for page-1 results and for the cached table read, since either one replaces the
	 * whole list rather than appending.
	 */
	private static final int MSG_REFRESH_FAVORITES = 201;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
	 * items and notifyDataSetChanged are only touched on that thread, even though the results come
	 * from listener callbacks and a worker thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_LOAD_FAVORITES:
				// All three outcomes clear the running flag. Without this, getData and refreshData
				// would refuse every later request.
				setRunning(false, false);
				// items may not exist yet when the first result arrives, so it is created on
				// demand before adding.
				if (items == null) {
					items = new ArrayList<Favorite>();
				}
				// The unchecked cast holds because every sender of this code puts the list
				// returned by Favorite.constructFavorites in msg.obj.
				List<Favorite> temp = (List<Favorite>) msg.obj;
				items.addAll(temp);
				notifyDataSetChanged();
				break;
			case MSG_REFRESH_FAVORITES:
				setRunning(false, false);
				if (items == null) {
					items = new ArrayList<Favorite>();
				}
				List<Favorite> temp1 = (List<Favorite>) msg.obj;
				// A refresh replaces the list instead of appending, so page 1 is not shown twice
				// after a pull-to-refresh.
				items.clear();
				items.addAll(temp1);
				notifyDataSetChanged();
				break;
			case MSG_LOAD_FAVORITES_FAILED:
				setRunning(false, false);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Handles next-page results from getData. It parses the response wherever the callback runs
	 * and passes the list to the handler to be appended.
	 */
	private class GetDataListener implements RequestListener {

		public void onComplete(String response) {
			LogUtils.i("Favorites", response);
			List<Favorite> temp = Favorite.constructFavorites(response);
			Message msg = handler.obtainMessage();
			msg.obj = temp;
			msg.what = MSG_LOAD_FAVORITES;
			handler.sendMessage(msg);
		}

		public void onIOException(IOException arg0) {
			handler.sendEmptyMessage(MSG_LOAD_FAVORITES_FAILED);
		}

		public void onError(WeiboException arg0) {
			handler.sendEmptyMessage(MSG_LOAD_FAVORITES_FAILED);
		}

	}

	/**
	 * Handles page-1 results from refreshData and getDataOnFirst. Unlike GetDataListener it also
	 * rewrites the favorites table, so the cache holds only the newest first page.
	 */
	private class RefreshListener implements RequestListener {

		public void onComplete(String response) {
			LogUtils.i("Favorites", response);
			List<Favorite> temp = Favorite.constructFavorites(response);

			// The table is cleared before the save, so old cached rows do not mix with the new
			// page.
			dbOperation.clearFavorites();
			dbOperation.saveFavorites(temp);

			Message msg = handler.obtainMessage();
			msg.obj = temp;
			msg.what = MSG_REFRESH_FAVORITES;
			handler.sendMessage(msg);
		}

		public void onError(WeiboException arg0) {
			handler.sendEmptyMessage(MSG_LOAD_FAVORITES_FAILED);
		}

		public void onIOException(IOException arg0) {
			handler.sendEmptyMessage(MSG_LOAD_FAVORITES_FAILED);
		}

	}

	/**
	 * listView comes from the base class. Registering here means taps on rows, header and footer
	 * all go to onItemClick.
	 */
	public FavoritesAdapter(Context context, PullToRefreshListView pullToRefreshListView) {
		super(context, pullToRefreshListView, false);

		listView.setOnItemClickListener(this);
	}

	/**
	 * Example: a retweet whose original has a thumbnail returns 3, and an ordinary status without
	 * one falls through to 0. A NullPointerException from any missing part of the chain is caught
	 * and logged, so such items also get the plain type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		try {
			Status status = getItem(position).getStatus();
			if (status.isRetweetedStatus()) {
				return status.getRetweeted_status().getThumbnail_pic() != null ? ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO
						: ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS;
			} else {
				if (status.getThumbnail_pic() != null) {
					return ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return ADAPTER_VIEW_TYPE_STATUS;
	}

	/**
	 * Must equal the number of distinct values getItemViewType can return, so the ListView keeps a
	 * separate recycle pool for each layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Builds or reuses the row in four timed steps: get the holder, derive the text, bind the
	 * holder, then load images and set the verified badge. Each step's nanoTime difference is
	 * divided by 1000 and logged in microseconds, so 2,500,000 ns is logged as 2500.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		long startTime = System.nanoTime();
		long startStep1 = System.nanoTime();
		ViewHolderStatus holderStatus = null;
		ViewHolderStatusWithPhoto holderStatusWithPhoto = null;
		ViewHolderRetweetedStatus holderRetweetedStatus = null;
		ViewHolderRetweetedStatusWithPhoto holderRetweetedStatusWithPhoto = null;

		int viewType = getItemViewType(position);

		// A fresh row is inflated for its type, its child views are looked up once, and the holder
		// is stored as the view's tag.
		if (convertView == null) {
			switch (viewType) {
			case ADAPTER_VIEW_TYPE_STATUS:
				convertView = inflater.inflate(R.layout.go_timeline_content_status_, parent, false);

				holderStatus = new ViewHolderStatus();
				holderStatus.tvText = (TextView) convertView.findViewById(R.id.textView_text);
				// The font size preference is applied only when a row is inflated. Recycled rows
				// keep the size they were created with.
				holderStatus.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderStatus.tvName = (TextView) convertView.findViewById(R.id.textView_name);
				holderStatus.tvInfo = (TextView) convertView.findViewById(R.id.textView_info);
				holderStatus.tvCommentCount = (TextView) convertView.findViewById(R.id.textView_comment_count);
				holderStatus.tvRepostsCount = (TextView) convertView.findViewById(R.id.textView_repost_count);
				holderStatus.ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
				holderStatus.ivVerifiedType = (ImageView) convertView.findViewById(R.id.imageView_verified_type);
				holderStatus.btnComment = convertView.findViewById(R.id.linearLayout_comment);
				holderStatus.btnRepost = convertView.findViewById(R.id.linearLayout_repost);

				convertView.setTag(holderStatus);
				break;
			case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
				convertView = inflater.inflate(R.layout.go_timeline_content_status_with_photo_, parent,
						false);

				holderStatusWithPhoto = new ViewHolderStatusWithPhoto();
				holderStatusWithPhoto.tvText = (TextView) convertView.findViewById(R.id.textView_text);
				holderStatusWithPhoto.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderStatusWithPhoto.tvName = (TextView) convertView.findViewById(R.id.textView_name);
				holderStatusWithPhoto.tvInfo = (TextView) convertView.findViewById(R.id.textView_info);
				holderStatusWithPhoto.tvCommentCount = (TextView) convertView
						.findViewById(R.id.textView_comment_count);
				holderStatusWithPhoto.tvRepostsCount = (TextView) convertView
						.findViewById(R.id.textView_repost_count);
				holderStatusWithPhoto.ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
				holderStatusWithPhoto.ivVerifiedType = (ImageView) convertView
						.findViewById(R.id.imageView_verified_type);
				holderStatusWithPhoto.ivPhoto = (ImageView) convertView.findViewById(R.id.imageView_photo);
				holderStatusWithPhoto.btnComment = convertView.findViewById(R.id.linearLayout_comment);
				holderStatusWithPhoto.btnRepost = convertView.findViewById(R.id.linearLayout_repost);

				convertView.setTag(holderStatusWithPhoto);
				break;
			case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
				convertView = inflater.inflate(R.layout.go_timeline_content_retweeted_status_, parent, false);

				holderRetweetedStatus = new ViewHolderRetweetedStatus();
				holderRetweetedStatus.tvText = (TextView) convertView.findViewById(R.id.textView_text);
				holderRetweetedStatus.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderRetweetedStatus.tvName = (TextView) convertView.findViewById(R.id.textView_name);
				holderRetweetedStatus.tvInfo = (TextView) convertView.findViewById(R.id.textView_info);
				holderRetweetedStatus.tvCommentCount = (TextView) convertView
						.findViewById(R.id.textView_comment_count);
				holderRetweetedStatus.tvRepostsCount = (TextView) convertView
						.findViewById(R.id.textView_repost_count);
				holderRetweetedStatus.tvRetweetedText = (TextView) convertView
						.findViewById(R.id.textView_retweeted_text);
				holderRetweetedStatus.tvRetweetedText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderRetweetedStatus.ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
				holderRetweetedStatus.ivVerifiedType = (ImageView) convertView
						.findViewById(R.id.imageView_verified_type);
				holderRetweetedStatus.btnComment = convertView.findViewById(R.id.linearLayout_comment);
				holderRetweetedStatus.btnRepost = convertView.findViewById(R.id.linearLayout_repost);

				convertView.setTag(holderRetweetedStatus);
				break;
			case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
				convertView = inflater.inflate(R.layout.go_timeline_content_retweeted_status_with_photo_,
						parent, false);

				holderRetweetedStatusWithPhoto = new ViewHolderRetweetedStatusWithPhoto();
				holderRetweetedStatusWithPhoto.tvText = (TextView) convertView
						.findViewById(R.id.textView_text);
				holderRetweetedStatusWithPhoto.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderRetweetedStatusWithPhoto.tvName = (TextView) convertView
						.findViewById(R.id.textView_name);
				holderRetweetedStatusWithPhoto.tvInfo = (TextView) convertView
						.findViewById(R.id.textView_info);
				holderRetweetedStatusWithPhoto.tvCommentCount = (TextView) convertView
						.findViewById(R.id.textView_comment_count);
				holderRetweetedStatusWithPhoto.tvRepostsCount = (TextView) convertView
						.findViewById(R.id.textView_repost_count);
				holderRetweetedStatusWithPhoto.tvRetweetedText = (TextView) convertView
						.findViewById(R.id.textView_retweeted_text);
				holderRetweetedStatusWithPhoto.tvRetweetedText.setTextSize(PreferenceKeeper
						.readDisplayFontSize());
				holderRetweetedStatusWithPhoto.ivAvatar = (ImageView) convertView
						.findViewById(R.id.imageView_avatar);
				holderRetweetedStatusWithPhoto.ivRetweetedPhoto = (ImageView) convertView
						.findViewById(R.id.imageView_retweeted_photo);
				holderRetweetedStatusWithPhoto.ivVerifiedType = (ImageView) convertView
						.findViewById(R.id.imageView_verified_type);
				holderRetweetedStatusWithPhoto.btnComment = convertView
						.findViewById(R.id.linearLayout_comment);
				holderRetweetedStatusWithPhoto.btnRepost = convertView
						.findViewById(R.id.linearLayout_repost);

				convertView.setTag(holderRetweetedStatusWithPhoto);
				break;
			default:
				break;
			}
		} else {
			// The ListView only hands back a convertView from the same type's pool, so the tag is
			// already the holder class for viewType and the cast matches.
			switch (viewType) {
			case ADAPTER_VIEW_TYPE_STATUS:
				holderStatus = (ViewHolderStatus) convertView.getTag();
				break;
			case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
				holderStatusWithPhoto = (ViewHolderStatusWithPhoto) convertView.getTag();
				break;
			case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
				holderRetweetedStatus = (ViewHolderRetweetedStatus) convertView.getTag();
				break;
			case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
				holderRetweetedStatusWithPhoto = (ViewHolderRetweetedStatusWithPhoto) convertView.getTag();
				break;
			default:
				break;
			}
		}
		long stopStep1 = System.nanoTime();

		long startStep2 = System.nanoTime();
		Favorite favorite = getItem(position);
		Status status = favorite.getStatus();
		String name = null;
		String commentCount = null;
		String repostsCount = null;
		String info = null;
		String urlAvatar = null;
		ImageView ivAvatar = null;
		ImageView ivVerifiedType = null;
		String urlPhoto = null;
		ImageView ivPhoto = null;
		// For a deleted status these strings stay null, and setText(null) below blanks whatever a
		// recycled row showed before.
		if (!status.isDeleted()) {
			name = status.getUser().getName();
			commentCount = String.valueOf(status.getComments_count());
			repostsCount = String.valueOf(status.getReposts_count());
			urlAvatar = status.getUser().getAvatar_large();

			StringBuilder sbInfo = new StringBuilder();
			// info reads as the relative time, " * ", then the source, for example "5 min * web"
			// for those two values.
			sbInfo.append(status.getTime().howLong());
			sbInfo.append(" * ");
			sbInfo.append(status.getSource());
			info = sbInfo.toString();

			// The retweeted text is shown as "@name:" followed by the original text. It is rebuilt
			// from getText on every bind, not from the stored combined text, so binding the same
			// row again does not stack prefixes.
			if (status.isRetweetedStatus()) {
				if (!status.getRetweeted_status().isDeleted()) {
					StringBuilder sbNameRet = new StringBuilder();
					sbNameRet.append("@");
					sbNameRet.append(status.getRetweeted_status().getUser().getName());
					sbNameRet.append(":");
					sbNameRet.trimToSize();
					String nameRet = sbNameRet.toString();

					status.getRetweeted_status().setSsText(nameRet + status.getRetweeted_status().getText());
				}
			}
		}
		long stopStep2 = System.nanoTime();

		long startStep3 = System.nanoTime();
		switch (viewType) {
		case ADAPTER_VIEW_TYPE_STATUS:
			holderStatus.tvName.setText(name);
			holderStatus.tvRepostsCount.setText(repostsCount);
			holderStatus.tvCommentCount.setText(commentCount);
			holderStatus.tvInfo.setText(info);
			holderStatus.tvText.setText(status.getSsText());
			// The buttons carry the adapter position so commentListener and repostListener can
			// fetch the status from items. The position is rewritten on every bind because rows
			// are recycled.
			holderStatus.btnComment.setTag(position);
			holderStatus.btnRepost.setTag(position);
			holderStatus.btnComment.setOnClickListener(commentListener);
			holderStatus.btnRepost.setOnClickListener(repostListener);

			ivAvatar = holderStatus.ivAvatar;
			ivVerifiedType = holderStatus.ivVerifiedType;
			break;
		case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
			holderStatusWithPhoto.tvName.setText(name);
			holderStatusWithPhoto.tvRepostsCount.setText(repostsCount);
			holderStatusWithPhoto.tvCommentCount.setText(commentCount);
			holderStatusWithPhoto.tvInfo.setText(info);
			holderStatusWithPhoto.tvText.setText(status.getSsText());

			ivAvatar = holderStatusWithPhoto.ivAvatar;
			ivVerifiedType = holderStatusWithPhoto.ivVerifiedType;
			ivPhoto = holderStatusWithPhoto.ivPhoto;
			// The list shows the middle-sized picture, while the keyed tag on the next line keeps
			// the original-size URL for loadFullPhotoListener.
			urlPhoto = status.getBmiddle_pic();
			// 设置原图流URL
			ivPhoto.setTag(R.drawable.pic_frame, status.getOriginal_pic());

			holderStatusWithPhoto.btnComment.setTag(position);
			holderStatusWithPhoto.btnRepost.setTag(position);
			holderStatusWithPhoto.btnComment.setOnClickListener(commentListener);
			holderStatusWithPhoto.btnRepost.setOnClickListener(repostListener);
			break;
		case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
			holderRetweetedStatus.tvName.setText(name);
			holderRetweetedStatus.tvRepostsCount.setText(repostsCount);
			holderRetweetedStatus.tvCommentCount.setText(commentCount);
			holderRetweetedStatus.tvInfo.setText(info);
			holderRetweetedStatus.tvText.setText(status.getSsText());
			holderRetweetedStatus.tvRetweetedText.setText(status.getRetweeted_status().getSsText());

			ivAvatar = holderRetweetedStatus.ivAvatar;
			ivVerifiedType = holderRetweetedStatus.ivVerifiedType;

			holderRetweetedStatus.btnComment.setTag(position);
			holderRetweetedStatus.btnRepost.setTag(position);
			holderRetweetedStatus.btnComment.setOnClickListener(commentListener);
			holderRetweetedStatus.btnRepost.setOnClickListener(repostListener);
			break;
		case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
			holderRetweetedStatusWithPhoto.tvName.setText(name);
			holderRetweetedStatusWithPhoto.tvRepostsCount.setText(repostsCount);
			holderRetweetedStatusWithPhoto.tvCommentCount.setText(commentCount);
			holderRetweetedStatusWithPhoto.tvInfo.setText(info);
			holderRetweetedStatusWithPhoto.tvText.setText(status.getSsText());
			holderRetweetedStatusWithPhoto.tvRetweetedText.setText(status.getRetweeted_status().getSsText());

			ivAvatar = holderRetweetedStatusWithPhoto.ivAvatar;
			ivVerifiedType = holderRetweetedStatusWithPhoto.ivVerifiedType;
			ivPhoto = holderRetweetedStatusWithPhoto.ivRetweetedPhoto;
			// For a retweet the picture and its original URL both come from the retweeted status,
			// not from the wrapping one.
			urlPhoto = status.getRetweeted_status().getBmiddle_pic();
			// 设置原图流URL
			ivPhoto.setTag(R.drawable.pic_frame, status.getRetweeted_status().getOriginal_pic());

			holderRetweetedStatusWithPhoto.btnComment.setTag(position);
			holderRetweetedStatusWithPhoto.btnRepost.setTag(position);
			holderRetweetedStatusWithPhoto.btnComment.setOnClickListener(commentListener);
			holderRetweetedStatusWithPhoto.btnRepost.setOnClickListener(repostListener);
			break;
		default:
			break;
		}
		long stopStep3 = System.nanoTime();

		long startStep4 = System.nanoTime();
		// The avatar view holds two tags: the plain tag is the URL that the idle-scroll reload
		// reads, and the tag keyed by a drawable ID is the position that userListener reads.
		// View.setTag with a key requires an application resource ID, which is why drawable IDs
		// serve as the keys.
		if (urlAvatar != null && ivAvatar != null) {
			ivAvatar.setTag(urlAvatar);
			ivAvatar.setTag(R.drawable.default_avatar_small, position);
			ivAvatar.setOnClickListener(userListener);
			loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, urlAvatar,
					R.drawable.default_avatar_small);
		} else if (ivAvatar != null) {
			// A deleted status has no author: a recycled avatar shows and opens no one.
			ivAvatar.setTag(null);
			ivAvatar.setOnClickListener(null);
			ivAvatar.setImageResource(R.drawable.default_avatar_small);
		}

		// The plain tag on the photo view holds the middle-sized URL used by the idle-scroll
		// reload. The keyed tag set earlier holds the original-size URL.
		if (urlPhoto != null && ivPhoto != null) {
			ivPhoto.setTag(urlPhoto);
			ivPhoto.setOnClickListener(loadFullPhotoListener);
			loadImage(ivPhoto, Constants.CACHE_IMAGE_PATH, urlPhoto, R.drawable.pic_frame);
		}

		// Verified types 0 to 3 pick an empty image or one of three badges. Any other value leaves
		// the badge view as it is.
		if (status.getUser() != null) {
			switch (status.getUser().getVerified_type()) {
			case 0:
				ivVerifiedType.setImageBitmap(null);
				break;
			case 1:
				ivVerifiedType.setImageResource(R.drawable.ic_verified_orange);
				break;
			case 2:
				ivVerifiedType.setImageResource(R.drawable.ic_verified_blue);
				break;
			case 3:
				ivVerifiedType.setImageResource(R.drawable.ic_verified_da_ren);
				break;
			default:
				break;
			}
		}
		long stopStep4 = System.nanoTime();
		long endTime = System.nanoTime();

		long totalExpend = (endTime - startTime) / 1000L;
		long step1Expend = (stopStep1 - startStep1) / 1000L;
		long step2Expend = (stopStep2 - startStep2) / 1000L;
		long step3Expend = (stopStep3 - startStep3) / 1000L;
		long step4Expend = (stopStep4 - startStep4) / 1000L;

		StringBuffer sbGetViewExpend = new StringBuffer();
		sbGetViewExpend.append("Position:" + position + " - ");
		sbGetViewExpend.append("TotalExpend:" + totalExpend + " - ");
		sbGetViewExpend.append("Step1Expend:" + step1Expend + " - ");
		sbGetViewExpend.append("Step2Expend:" + step2Expend + " - ");
		sbGetViewExpend.append("Step3Expend:" + step3Expend + " - ");
		sbGetViewExpend.append("Step4Expend:" + step4Expend);

		LogUtils.i("Comment getView", sbGetViewExpend.toString());

		return convertView;
	}

	/**
	 * The four holders cache one row layout's child views so that rebinding avoids findViewById.
	 * Each is stored as the tag of the row it was inflated for.
	 */
	protected static class ViewHolderStatus {
		TextView tvText;
		TextView tvName;
		TextView tvInfo;

		TextView tvCommentCount;
		TextView tvRepostsCount;

		ImageView ivAvatar;
		ImageView ivVerifiedType;

		View btnComment;
		View btnRepost;
	}

	/**
	 * Same as ViewHolderStatus with one more photo view for the status's own picture.
	 */
	protected static class ViewHolderStatusWithPhoto {
		TextView tvText;
		TextView tvName;
		TextView tvInfo;

		TextView tvCommentCount;
		TextView tvRepostsCount;

		ImageView ivAvatar;
		ImageView ivVerifiedType;
		ImageView ivPhoto;

		View btnComment;
		View btnRepost;
	}

	protected static class ViewHolderRetweetedStatus {
		TextView tvText;
		TextView tvName;
		TextView tvInfo;
		TextView tvRetweetedText;

		TextView tvCommentCount;
		TextView tvRepostsCount;

		ImageView ivAvatar;
		ImageView ivVerifiedType;

		View btnComment;
		View btnRepost;
	}

	/**
	 * Here the photo view shows the retweeted status's picture, not one from the wrapping status.
	 */
	protected static class ViewHolderRetweetedStatusWithPhoto {
		TextView tvText;
		TextView tvName;
		TextView tvInfo;
		TextView tvRetweetedText;

		TextView tvCommentCount;
		TextView tvRepostsCount;

		ImageView ivAvatar;
		ImageView ivVerifiedType;
		ImageView ivRetweetedPhoto;

		View btnComment;
		View btnRepost;
	}

	/**
	 * List positions are shifted by one for the pull-to-refresh header. With 25 items, positions 1
	 * to 25 are items 0 to 24 and position 26 is the footer, which requests the next page.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == items.size() + 1) {
			getData();
		} else {
			// Deleted favorites only show a short toast. Any other item opens GoWeibo with its
			// status as an extra.
			if (getItem(position - 1).getStatus().isDeleted()) {
				Toast.makeText(context, "该微博已被删除", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(context, GoWeibo.class);
				intent.putExtra("Kesogo.Intent.Key.STATUS", items.get(position - 1).getStatus());
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Sets the running flag first so getData and refreshData wait while the cache is read on a new
	 * thread. A non-empty table is posted as a refresh; otherwise page 1 is requested, and its
	 * listener also fills the table.
	 */
	@Override
	public void getDataOnFirst() {
		setRunning(true, false);
		new Thread() {

			public void run() {
				super.run();
				Cursor cursor = dbOperation.readStatuses(DBHelper.TABLE_FAVORITES);
				if (cursor.getCount() > 0) {
					List<Favorite> temp = Favorite.constructFavorites(cursor);
					Message msg = handler.obtainMessage();
					msg.what = MSG_REFRESH_FAVORITES;
					msg.obj = temp;
					handler.sendMessage(msg);
				} else {
					WeiboAPIHelper.getInstance(context).getFavorites("1", new RefreshListener());
				}
				// The cursor is only read before this point. The request path hands its result to
				// RefreshListener, so closing here does not affect it.
				cursor.close();
			};
		}.start();

	}

	@Override
	public void getData() {
		// The running flag lets only one page request be in flight at a time. It is cleared when
		// the handler receives the result.
		// A partial page is the last one, so there is nothing more to load after it.
		if (!isRunning() && items.size() % WeiboAPIHelper.USER_FAVORITES_COUNT == 0) {
			setRunning(true, false);
			// Pages hold 25 favorites and are numbered from 1. Integer division picks the page
			// after the last full one: 0 items gives page 1 and 50 gives page 3.
			int page = items.size() / WeiboAPIHelper.USER_FAVORITES_COUNT + 1;
			WeiboAPIHelper.getInstance(context).getFavorites(String.valueOf(page),
					new GetDataListener());
		}
	}

	/**
	 * Runs the base refresh first, then requests page 1 unless a load is already running. The
	 * result replaces the list through MSG_REFRESH_FAVORITES and rewrites the cached table.
	 */
	@Override
	public void refreshData() {
		super.refreshData();
		if (!isRunning()) {
			setRunning(true, false);
			WeiboAPIHelper.getInstance(context).getFavorites("1", new RefreshListener());
		}
	}

	/**
	 * Only delegates; this adapter adds no cleanup of its own.
	 */
	@Override
	public void clearData() {
		super.clearData();
	}

	/**
	 * Only delegates to the base exit.
	 */
	@Override
	public void exit() {
		super.exit();
	}

	/**
	 * When scrolling stops, reloads the avatar and photo of each visible row from the URLs that
	 * getView left in the plain view tags. Touch scrolling and flinging set isBusy, which the loop
	 * checks so that a new scroll stops the reload part way.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		isOnScroll = false;

		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			isBusy = false;

			// ListView可见项
			int first = view.getFirstVisiblePosition();

			// ListView可见项总数
			int count = view.getChildCount();

			LogUtils.i("First", first);
			LogUtils.i("Count", count);
			// Child 0 is the header only when the first visible position is 0, so it is skipped
			// then. Example: first 0 and count 6 reload items 0 to 4, while first 3 and count 5
			// reload items 2 to 6.
			for (int i = first == 0 ? 1 : 0; i < count; i++) {

				// A visible child i maps to item first + i - 1 because of the header row, which
				// is skipped when it shows.
				// This row is the footer, which has no holder of a known type, so reloading stops
				// here.
				if (first + i - 1 == items.size()) {
					break;
				}

				if (isBusy) {
					break;
				}

				String urlAvatar = null;
				ImageView ivAvatar = null;
				String urlPhoto = null;
				ImageView ivPhoto = null;

				// The same position shift as in onItemClick gives the item type, which tells which
				// holder class the child's tag holds.
				int viewType = getItemViewType(first + i - 1);

				switch (viewType) {
				case ADAPTER_VIEW_TYPE_STATUS:
					ViewHolderStatus holderStatus = (ViewHolderStatus) view.getChildAt(i).getTag();
					ivAvatar = holderStatus.ivAvatar;
					break;

				case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
					ViewHolderStatusWithPhoto holderStatusWithPhoto = (ViewHolderStatusWithPhoto) view
							.getChildAt(i).getTag();
					ivAvatar = holderStatusWithPhoto.ivAvatar;
					ivPhoto = holderStatusWithPhoto.ivPhoto;
					urlPhoto = (String) ivPhoto.getTag();
					break;

				case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
					ViewHolderRetweetedStatus holderRetweetedStatus = (ViewHolderRetweetedStatus) view
							.getChildAt(i).getTag();
					ivAvatar = holderRetweetedStatus.ivAvatar;
					break;

				case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
					ViewHolderRetweetedStatusWithPhoto holderRetweetedStatusWithPhoto = (ViewHolderRetweetedStatusWithPhoto) view
							.getChildAt(i).getTag();
					ivAvatar = holderRetweetedStatusWithPhoto.ivAvatar;
					ivPhoto = holderRetweetedStatusWithPhoto.ivRetweetedPhoto;
					urlPhoto = (String) ivPhoto.getTag();
					break;
				default:
					break;
				}
				// A deleted status left its avatar tag null in getView, so its avatar is not
				// reloaded.
				urlAvatar = (String) ivAvatar.getTag();
				if (urlAvatar != null) {
					loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, urlAvatar,
							R.drawable.default_avatar_small);
				}

				if (urlPhoto != null) {
					loadImage(ivPhoto, Constants.CACHE_IMAGE_PATH, urlPhoto, R.drawable.pic_frame);
				}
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

	/**
	 * Reads the position stored under the avatar's keyed tag in getView and opens GoProfile for
	 * that status's author, sending the user as a parcelable extra under a custom action.
	 */
	private View.OnClickListener userListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.drawable.default_avatar_small);
			User user = items.get(position).getStatus().getUser();

			Intent intent = new Intent();
			intent.setAction("kesogo.action.USER_READLY_MADE");

			Bundle bundle = new Bundle();
			bundle.putParcelable("Kesogo.Intent.Key.USER", user);
			intent.putExtras(bundle);
			intent.setClass(context, GoProfile.class);

			context.startActivity(intent);

		}
	};

	/**
	 * The keyed tag holds the original-size picture URL set in getView, which BigPhoto receives as
	 * an extra.
	 */
	private View.OnClickListener loadFullPhotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = (String) v.getTag(R.drawable.pic_frame);

			Intent intent = new Intent();
			intent.setClass(context, BigPhoto.class);
			intent.putExtra("IMAGE_ORIGINAL_PIC_PATH", url);
			context.startActivity(intent);
		}
	};

	/**
	 * Uses the position set on the button in getView to fetch the status and opens GoSend with the
	 * comment action. repostListener below differs only in its action.
	 */
	private View.OnClickListener commentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Status status = items.get(position).getStatus();
			Intent intent = new Intent();
			intent.setClass(context, GoSend.class);
			intent.setAction("kesogo.action.SEND_TYPE_COMMENT");
			intent.putExtra("Kesogo.Intent.Key.STATUS", status);
			context.startActivity(intent);

		}
	};

	/**
	 * Same lookup as commentListener, but opens GoSend with the repost action.
	 */
	private View.OnClickListener repostListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Status status = items.get(position).getStatus();
			Intent intent = new Intent();
			intent.setClass(context, GoSend.class);
			intent.setAction("kesogo.action.SEND_TYPE_REPOST");
			intent.putExtra("Kesogo.Intent.Key.STATUS", status);
			context.startActivity(intent);

		}
	};

}
