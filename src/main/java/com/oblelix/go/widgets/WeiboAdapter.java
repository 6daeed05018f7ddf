/*
 * Binds a list of Status items to list rows in four layouts, chosen by whether the status is a
 * repost and whether the shown post has a thumbnail. getItemViewType picks the layout. getView
 * inflates or reuses the row, keeps its child views in a holder stored as the row's tag, fills
 * text, counts and click targets, and starts avatar and photo loads through loadImage. Image views
 * carry their URL and the row position as tags. onScrollStateChanged reads these tags to reload
 * images once scrolling stops, and the click listeners read them to open a profile, a large photo
 * or the send screen. Tapping a row opens the status, and reaching the end of the list calls
 * getData.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.LogUtils;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;

/**
 * onItemClick and onScrollStateChanged treat position 0 as a header row, so the item index there
 * is position minus one. getView and the comment, repost and avatar listeners use the adapter
 * position directly as the index.
 */
public class WeiboAdapter extends AbsAdapter<Status> implements AdapterView.OnItemClickListener {
	
	/**
	 * These four values are the row types that getItemViewType returns. They must stay within 0 to
	 * 3, because ListView requires each type to be below getViewTypeCount. Each value is tied to
	 * one layout and one holder class in both getView and onScrollStateChanged.
	 */
	protected static final int ADAPTER_VIEW_TYPE_STATUS = 0;
	protected static final int ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO = 1;
	protected static final int ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS = 2;
	protected static final int ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO = 3;
	
	/**
	 * The two-argument constructors pass loadPicture as false. These PullToRefresh constructors
	 * register the click listener on the listView field that the super constructor sets, while the
	 * ListView constructors register it on the view passed in.
	 */
	public WeiboAdapter(Context context, PullToRefreshListView listView) {
		super(context, listView, false);
		this.listView.setOnItemClickListener(this);
	}
	
	public WeiboAdapter(Context context, PullToRefreshListView listView, boolean loadPicture) {
		super(context, listView, loadPicture);
		this.listView.setOnItemClickListener(this);
	}
	
	public WeiboAdapter(Context context, ListView listView) {
		super(context, listView, false);
		listView.setOnItemClickListener(this);
	}
	
	public WeiboAdapter(Context context, ListView listView, boolean loadPicture) {
		super(context, listView, loadPicture);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * This is an empty override of the AbsAdapter loading hook.
	 */
	@Override
	public void getDataOnFirst() {
		
	}

	/**
	 * Left empty here, yet onScroll and onItemClick both call it when the end of the list is
	 * reached.
	 */
	@Override
	public void getData() {
		
	}
	
	@Override
	public int getItemViewType(int pos) {
		// A repost is typed by its inner status's thumbnail, a plain status by its own thumbnail.
		// For example, a repost whose inner post has a thumbnail gives 3, and a plain status
		// without one gives 0.
		Status status = getItem(pos);
		return status.isRetweetedStatus() ? status.getRetweeted_status().getThumbnail_pic() != null ? ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO : ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS 
				: status.getThumbnail_pic() != null ? ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO : ADAPTER_VIEW_TYPE_STATUS;
	}

	@Override
	public int getViewTypeCount() {
		// This count must match the four type constants, so that every value from getItemViewType
		// falls in the range ListView accepts.
		return 4;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The paired nanoTime readings split getView into four timed steps: holder setup, string
		// building, binding, and image and badge work. Each step's time is logged at the end.
		long getViewSTime = System.nanoTime();
		long s1STime = System.nanoTime();
		ViewHolderStatus holderStatus = null;
		ViewHolderStatusWithPhoto holderStatusWithPhoto = null;
		ViewHolderRetweetedStatus holderRetweetedStatus = null;
		ViewHolderRetweetedStatusWithPhoto holderRetweetedStatusWithPhoto = null;
		int viewType = getItemViewType(position);
		// A null convertView means a fresh row, so the layout for its type is inflated and its
		// children are looked up once into a new holder. ListView only passes back a recycled view
		// of the same type, so the else branch can cast the tag to the matching holder.
		if(convertView == null) {
			switch(viewType) {
			case ADAPTER_VIEW_TYPE_STATUS:
				convertView = inflater.inflate(R.layout.go_timeline_content_status_, parent, false);
				holderStatus = new ViewHolderStatus();
				holderStatus.tvText = (TextView) convertView.findViewById(R.id.textView_text);
				// The display font size preference is applied when the row is created and again
				// each time it is reused.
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
				convertView = inflater.inflate(R.layout.go_timeline_content_status_with_photo_, parent, false);
				holderStatusWithPhoto = new ViewHolderStatusWithPhoto();
				holderStatusWithPhoto.tvText = (TextView) convertView.findViewById(R.id.textView_text);
				holderStatusWithPhoto.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderStatusWithPhoto.tvName = (TextView) convertView.findViewById(R.id.textView_name);
				holderStatusWithPhoto.tvInfo = (TextView) convertView.findViewById(R.id.textView_info);
				holderStatusWithPhoto.tvCommentCount = (TextView) convertView.findViewById(R.id.textView_comment_count);
				holderStatusWithPhoto.tvRepostsCount = (TextView) convertView.findViewById(R.id.textView_repost_count);
				holderStatusWithPhoto.ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
				holderStatusWithPhoto.ivVerifiedType = (ImageView) convertView.findViewById(R.id.imageView_verified_type);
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
				holderRetweetedStatus.tvCommentCount = (TextView) convertView.findViewById(R.id.textView_comment_count);
				holderRetweetedStatus.tvRepostsCount = (TextView) convertView.findViewById(R.id.textView_repost_count);
				holderRetweetedStatus.tvRetweetedText = (TextView) convertView.findViewById(R.id.textView_retweeted_text);
				holderRetweetedStatus.tvRetweetedText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderRetweetedStatus.ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
				holderRetweetedStatus.ivVerifiedType = (ImageView) convertView.findViewById(R.id.imageView_verified_type);
				holderRetweetedStatus.btnComment = convertView.findViewById(R.id.linearLayout_comment);
				holderRetweetedStatus.btnRepost = convertView.findViewById(R.id.linearLayout_repost);
				convertView.setTag(holderRetweetedStatus);
				break;
			case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
				convertView = inflater.inflate(R.layout.go_timeline_content_retweeted_status_with_photo_, parent, false);
				holderRetweetedStatusWithPhoto = new ViewHolderRetweetedStatusWithPhoto();
				holderRetweetedStatusWithPhoto.tvText = (TextView) convertView.findViewById(R.id.textView_text);
				holderRetweetedStatusWithPhoto.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderRetweetedStatusWithPhoto.tvName = (TextView) convertView.findViewById(R.id.textView_name);
				holderRetweetedStatusWithPhoto.tvInfo = (TextView) convertView.findViewById(R.id.textView_info);
				holderRetweetedStatusWithPhoto.tvCommentCount = (TextView) convertView.findViewById(R.id.textView_comment_count);
				holderRetweetedStatusWithPhoto.tvRepostsCount = (TextView) convertView.findViewById(R.id.textView_repost_count);
				holderRetweetedStatusWithPhoto.tvRetweetedText = (TextView) convertView.findViewById(R.id.textView_retweeted_text);
				holderRetweetedStatusWithPhoto.tvRetweetedText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderRetweetedStatusWithPhoto.ivAvatar = (ImageView) convertView.findViewById(R.id.imageView_avatar);
				holderRetweetedStatusWithPhoto.ivRetweetedPhoto = (ImageView) convertView.findViewById(R.id.imageView_retweeted_photo);
				holderRetweetedStatusWithPhoto.ivVerifiedType = (ImageView) convertView.findViewById(R.id.imageView_verified_type);
				holderRetweetedStatusWithPhoto.btnComment = convertView.findViewById(R.id.linearLayout_comment);
				holderRetweetedStatusWithPhoto.btnRepost = convertView.findViewById(R.id.linearLayout_repost);
				convertView.setTag(holderRetweetedStatusWithPhoto);
				break;
			}
		} else {
			// On reuse the font size is read again, so a preference changed after the row was
			// created takes effect on the next bind.
			switch(viewType) {
			case ADAPTER_VIEW_TYPE_STATUS:
				holderStatus = (ViewHolderStatus) convertView.getTag();
				holderStatus.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				break;
			case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
				holderStatusWithPhoto = (ViewHolderStatusWithPhoto) convertView.getTag();
				holderStatusWithPhoto.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				break;
			case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
				holderRetweetedStatus = (ViewHolderRetweetedStatus) convertView.getTag();
				holderRetweetedStatus.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderRetweetedStatus.tvRetweetedText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				break;
			case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
				holderRetweetedStatusWithPhoto = (ViewHolderRetweetedStatusWithPhoto) convertView.getTag();
				holderRetweetedStatusWithPhoto.tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				holderRetweetedStatusWithPhoto.tvRetweetedText.setTextSize(PreferenceKeeper.readDisplayFontSize());
				break;
			}
		}
		
		long s1ETime = System.nanoTime();
		
		long s2STime = System.nanoTime();
		
		// For a deleted status these all stay null. The text views are then given null, which
		// TextView shows as empty, and the avatar falls into the cleared branch further down.
		String nameStr = null;
		String commentStr = null;
		String repostsStr = null;
		String atStr = null;
		String avaterUrl = null;
		String photoUrl = null;
		ImageView ivAvatar = null;
		ImageView ivPhoto = null;
		ImageView ivVerifiedType = null;
		Status status = getItem(position);
		if(!status.isDeleted()) {
			nameStr = status.getUser().getName();
			commentStr = String.valueOf(status.getComments_count());
			repostsStr = String.valueOf(status.getReposts_count());
			avaterUrl = status.getUser().getAvatar_large();
			StringBuilder sbAt = new StringBuilder();
			// The info line is the relative time, then " * ", then the source. For example, a
			// howLong value T and a source S give "T * S".
			sbAt.append(status.getTime().howLong());
			sbAt.append(" * ");
			sbAt.append(status.getSource());
			atStr = sbAt.toString();
			// If the repost's inner status is not deleted, its display text becomes "@" + author
			// name + ":" + its text, stored on that inner status through setSsText. Because this
			// runs on every bind, the prefix is rebuilt from getText each time rather than added
			// to the earlier result.
			if(status.isRetweetedStatus() && !status.getRetweeted_status().isDeleted()) {
				String sp;
				StringBuilder sbRetweetesStatusText = new StringBuilder();
				sbRetweetesStatusText.append("@");
				sbRetweetesStatusText.append(status.getRetweeted_status().getUser().getName());
				sbRetweetesStatusText.append(":");
				sbRetweetesStatusText.trimToSize();
				sp = sbRetweetesStatusText.toString();
				status.getRetweeted_status().setSsText(sp + status.getRetweeted_status().getText());
			}
		}
		long s2ETime = System.nanoTime();
		
		long s3STime = System.nanoTime();
		
		// viewType decides which holder is non-null, so each case touches only the holder built or
		// fetched above for that same type.
		switch(viewType) {
		case ADAPTER_VIEW_TYPE_STATUS:
			holderStatus.tvName.setText(nameStr);
			holderStatus.tvRepostsCount.setText(repostsStr);
			holderStatus.tvCommentCount.setText(commentStr);
			holderStatus.tvInfo.setText(atStr);
			holderStatus.tvText.setText(status.getSsText());
			// The button tag holds the adapter position, which commentListener and repostListener
			// cast back to an Integer to look up the status.
			holderStatus.btnComment.setTag(position);
			holderStatus.btnRepost.setTag(position);
			holderStatus.btnComment.setOnClickListener(commentListener);
			holderStatus.btnRepost.setOnClickListener(repostListener);
			ivAvatar = holderStatus.ivAvatar;
			ivVerifiedType = holderStatus.ivVerifiedType;
			break;
			
		case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
			holderStatusWithPhoto.tvName.setText(nameStr);
			holderStatusWithPhoto.tvRepostsCount.setText(repostsStr);
			holderStatusWithPhoto.tvCommentCount.setText(commentStr);
			holderStatusWithPhoto.tvInfo.setText(atStr);
			holderStatusWithPhoto.tvText.setText(status.getSsText());
			ivAvatar = holderStatusWithPhoto.ivAvatar;
			ivVerifiedType = holderStatusWithPhoto.ivVerifiedType;
			ivPhoto = holderStatusWithPhoto.ivPhoto;
			// The row displays the medium-size picture. The original picture's URL goes under the
			// pic_frame key for loadFullPhotoListener, separate from the plain tag that later
			// holds the displayed URL.
			photoUrl = status.getBmiddle_pic();
			ivPhoto.setTag(R.drawable.pic_frame, status.getOriginal_pic());
			holderStatusWithPhoto.btnComment.setTag(position);
			holderStatusWithPhoto.btnRepost.setTag(position);
			holderStatusWithPhoto.btnComment.setOnClickListener(commentListener);
			holderStatusWithPhoto.btnRepost.setOnClickListener(repostListener);
			break;
			
		case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
			holderRetweetedStatus.tvName.setText(nameStr);
			holderRetweetedStatus.tvRepostsCount.setText(repostsStr);
			holderRetweetedStatus.tvCommentCount.setText(commentStr);
			holderRetweetedStatus.tvInfo.setText(atStr);
			holderRetweetedStatus.tvText.setText(getItem(position).getSsText());
			holderRetweetedStatus.tvRetweetedText.setText(status.getRetweeted_status().getSsText());
			ivAvatar = holderRetweetedStatus.ivAvatar;
			ivVerifiedType = holderRetweetedStatus.ivVerifiedType;
			holderRetweetedStatus.btnComment.setTag(position);
			holderRetweetedStatus.btnRepost.setTag(position);
			holderRetweetedStatus.btnComment.setOnClickListener(commentListener);
			holderRetweetedStatus.btnRepost.setOnClickListener(repostListener);
			break;
			
		case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
			holderRetweetedStatusWithPhoto.tvName.setText(nameStr);
			holderRetweetedStatusWithPhoto.tvRepostsCount.setText(repostsStr);
			holderRetweetedStatusWithPhoto.tvCommentCount.setText(commentStr);
			holderRetweetedStatusWithPhoto.tvInfo.setText(atStr);
			holderRetweetedStatusWithPhoto.tvText.setText(status.getSsText());
			// The inner status's text, with the @name: prefix set in step two, fills the second
			// text view.
			holderRetweetedStatusWithPhoto.tvRetweetedText.setText(status.getRetweeted_status().getSsText());
			ivAvatar = holderRetweetedStatusWithPhoto.ivAvatar;
			ivVerifiedType = holderRetweetedStatusWithPhoto.ivVerifiedType;
			ivPhoto = holderRetweetedStatusWithPhoto.ivRetweetedPhoto;
			// For a repost the photo comes from the inner status, because getItemViewType chose
			// this type from the inner status's thumbnail.
			photoUrl = status.getRetweeted_status().getBmiddle_pic();
			ivPhoto.setTag(R.drawable.pic_frame, status.getRetweeted_status().getOriginal_pic());
			holderRetweetedStatusWithPhoto.btnComment.setTag(position);
			holderRetweetedStatusWithPhoto.btnRepost.setTag(position);
			holderRetweetedStatusWithPhoto.btnComment.setOnClickListener(commentListener);
			holderRetweetedStatusWithPhoto.btnRepost.setOnClickListener(repostListener);
			break;
		}
		
		long s3ETime = System.nanoTime();
		
		long s4STime = System.nanoTime();
		
		// The plain tag on the avatar keeps its URL for reloading in onScrollStateChanged. The
		// default_avatar_small key keeps the position for userListener. loadImage gets the cache
		// folder and a placeholder.
		if(avaterUrl != null) {
			if(ivAvatar != null) {
				ivAvatar.setTag(avaterUrl);
				ivAvatar.setTag(R.drawable.default_avatar_small, position);
				ivAvatar.setOnClickListener(userListener);
				loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, avaterUrl, R.drawable.default_avatar_small);
			}
		} else if(ivAvatar != null) {
			// A deleted status has no author: a recycled avatar shows and opens no one.
			ivAvatar.setTag(null);
			ivAvatar.setOnClickListener(null);
			ivAvatar.setImageResource(R.drawable.default_avatar_small);
		}
		// Only the two photo layouts set photoUrl and ivPhoto. The plain tag is overwritten with
		// the displayed URL, which onScrollStateChanged reads back.
		if(photoUrl != null) {
			if(ivPhoto != null) {
				ivPhoto.setTag(photoUrl);
				ivPhoto.setOnClickListener(loadFullPhotoListener);
				loadImage(ivPhoto, Constants.CACHE_IMAGE_PATH, photoUrl, R.drawable.pic_frame);
			}
		}
		
		// Verified types 1 to 3 choose a badge and 0 clears it. Any other value leaves whatever
		// image the reused view already had. When there is no user, the badge is not touched.
		if(status.getUser() != null) {
			switch(status.getUser().getVerified_type()){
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
			}
		}
		long s4ETime = System.nanoTime();
		long getViewETime = System.nanoTime();
		
		// Dividing nanosecond differences by 1000 gives microseconds. For example, a difference of
		// 2,500,000 ns logs as 2500.
		long expendTime = (getViewETime - getViewSTime)/1000;
		long s1ExpendTime = (s1ETime - s1STime)/1000;
		long s2ExpendTime = (s2ETime - s2STime)/1000;
		long s3ExpendTime = (s3ETime - s3STime)/1000;
		long s4ExpendTime = (s4ETime - s4STime)/1000;
		
		StringBuffer sb = new StringBuffer();
		sb.append("Position:" + position + " - ");
		sb.append("TotalExpend:" + expendTime + " - ");
		sb.append("Step1Expend:" + s1ExpendTime + " - ");
		sb.append("Step2Expend:" + s2ExpendTime + " - ");
		sb.append("Step3Expend:" + s3ExpendTime + " - ");
		sb.append("Step4Expend:" + s4ExpendTime);

		LogUtils.i("Comment getView", sb.toString());
		return convertView;
	}
	
	/**
	 * 
	 * 滚动相关
	 * 
	 */
	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		// Every change of scroll state clears isOnScroll, which lets onScroll call getData again
		// the next time the end of the list is reached.
		isOnScroll = false;
		switch(scrollState) {
		
		//当滚动结束时执行
		case SCROLL_STATE_IDLE:
			isBusy = false;
			// Child i of the list sits at adapter position first + i - 1, because position 0 is
			// taken by the list header, which is skipped when it shows.
			int first = listView.getFirstVisiblePosition();
			// getChildCount counts only the rows on screen, so the loop below reloads images for
			// visible rows only.
			int count = listView.getChildCount();
			LogUtils.i("First", first);
			LogUtils.i("Count", count);
			//加载可见项图片
			ImageView ivAvatar;
			ImageView ivPhoto;
			//遇到刷新项或忙碌标志时立即停止
			for(int i = first == 0 ? 1 : 0; i < count && (first + i - 1) != items.size() && !isBusy; i++) {
				int viewType = getItemViewType(first + i - 1);
				String url = null;
				ivAvatar = null;
				ivPhoto = null;
				switch(viewType) {
				case ADAPTER_VIEW_TYPE_STATUS:
					ViewHolderStatus holderStatus = (ViewHolderStatus) listView.getChildAt(i).getTag();
					ivAvatar = holderStatus.ivAvatar;
					break;
				
				case ADAPTER_VIEW_TYPE_STATUS_WITH_PHOTO:
					ViewHolderStatusWithPhoto holderStatusWithPhoto = (ViewHolderStatusWithPhoto) listView.getChildAt(i).getTag();
					ivAvatar = holderStatusWithPhoto.ivAvatar;
					ivPhoto = holderStatusWithPhoto.ivPhoto;
					url = (String) ivPhoto.getTag();
					break;
				
				case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS:
					ViewHolderRetweetedStatus holderRetweetedSatus = (ViewHolderRetweetedStatus) listView.getChildAt(i).getTag();
					ivAvatar = holderRetweetedSatus.ivAvatar;
					break;
				
				case ADAPTER_VIEW_TYPE_RETWEEDTED_STATUS_WITH_PHOTO:
					ViewHolderRetweetedStatusWithPhoto holderRetweetedStatusWithPhoto = (ViewHolderRetweetedStatusWithPhoto) listView.getChildAt(i).getTag();
					ivAvatar = holderRetweetedStatusWithPhoto.ivAvatar;
					ivPhoto = holderRetweetedStatusWithPhoto.ivRetweetedPhoto;
					url = (String) ivPhoto.getTag();
					break;
				}
				
				// The avatar of a deleted status had its tag cleared in getView, so its null URL
				// is skipped here.
				String avatarUrl = (String) ivAvatar.getTag();
				if(avatarUrl != null)
					loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, avatarUrl, R.drawable.default_avatar_small);
				if(url != null)
					loadImage(ivPhoto, Constants.CACHE_IMAGE_PATH, url, R.drawable.pic_frame);
			}
			break;
		
		//手指滚动开始执行
		case SCROLL_STATE_TOUCH_SCROLL:
			// Touch scrolling and flinging both set isBusy, which also halts an image reload loop
			// that is still running.
			isBusy = true;
			break;
		
		//手指撤离屏幕执行
		case SCROLL_STATE_FLING:
			isBusy = true;
			break;
		}
	}
	
	/**
	 * 加载更多数据
	 */
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Here the end of the list counts as reached when the visible rows end at the total. For
		// example, first 3, 5 visible and 8 total give 8, so getData runs once until the scroll
		// state changes again.
		int lastInScr=firstVisibleItem + visibleItemCount;
		if(lastInScr==totalItemCount) {
			if(!isOnScroll) {
				isOnScroll = true;
				getData();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// With the header at position 0, items sit at positions 1 to size. For example, with 10
		// items, tapping position 11 calls getData, and tapping position 3 opens items.get(2).
		if (position == items.size() + 1) {
			getData();
		} else {
			// A deleted status shows a short toast instead of opening the detail screen.
			boolean deleted = getItem(position - 1).isDeleted();
			if(deleted) {
				Toast.makeText(context, "该微博已被删除", Toast.LENGTH_SHORT).show();
			} else {
				LogUtils.d("ItemPosition", position - 1);
				
				Intent intent = new Intent(context, GoWeibo.class);
				Bundle b = new Bundle();
				// The status is passed as a Parcelable under the same key that commentListener and
				// repostListener use.
				b.putParcelable("Kesogo.Intent.Key.STATUS", items.get(position - 1));
				intent.putExtras(b);
				context.startActivity(intent);
			}
		}
	}
	
	
	/**
	 * These holders match the four layouts one for one. Photo holders add the picture view, and
	 * repost holders add the inner status's text view. getView and onScrollStateChanged cast row
	 * tags to them by view type.
	 */
	protected static class ViewHolderStatus {
		TextView tvName;
		TextView tvText;
		TextView tvInfo;
		TextView tvRepostsCount;
		TextView tvCommentCount;
		ImageView ivAvatar;
		ImageView ivVerifiedType;
		View btnComment;
		View btnRepost;
	}
	
	protected static class ViewHolderStatusWithPhoto {
		TextView tvName;
		TextView tvText;
		TextView tvInfo;
		TextView tvRepostsCount;
		TextView tvCommentCount;
		ImageView ivAvatar;
		ImageView ivPhoto;
		ImageView ivVerifiedType;
		View btnComment;
		View btnRepost;
	}

	protected static class ViewHolderRetweetedStatus {
		TextView tvName;
		TextView tvText;
		TextView tvInfo;
		TextView tvRepostsCount;
		TextView tvCommentCount;
		TextView tvRetweetedText;
		ImageView ivAvatar;
		ImageView ivVerifiedType;
		View btnComment;
		View btnRepost;
	}

	protected static class ViewHolderRetweetedStatusWithPhoto {
		TextView tvName;
		TextView tvText;
		TextView tvInfo;
		TextView tvRepostsCount;
		TextView tvCommentCount;
		TextView tvRetweetedText;
		ImageView ivAvatar;
		ImageView ivRetweetedPhoto;
		ImageView ivVerifiedType;
		View btnComment;
		View btnRepost;
	}
	
	
	/**
	 * Reads the position that getView stored under the default_avatar_small key and opens that
	 * status author's profile, passing the User as a Parcelable.
	 */
	private View.OnClickListener userListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag(R.drawable.default_avatar_small);
			User u = items.get(position).getUser();
			Intent i = new Intent();
			i.setAction("kesogo.action.USER_READLY_MADE");
			Bundle b = new Bundle();
			b.putParcelable("Kesogo.Intent.Key.USER", u);
			i.putExtras(b);
			i.setClass(context, GoProfile.class);
			context.startActivity(i);
		}
	};
	
	/**
	 * Reads the original picture URL from the pic_frame key, not the displayed medium URL in the
	 * plain tag, and passes it to BigPhoto.
	 */
	private View.OnClickListener loadFullPhotoListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String orginPicPath = (String) v.getTag(R.drawable.pic_frame);
			Intent i = new Intent();
			i.setClass(context, BigPhoto.class);
			i.putExtra("IMAGE_ORIGINAL_PIC_PATH", orginPicPath);
			context.startActivity(i);
		}
	};
	
	/**
	 * Opens GoSend in comment mode for the status whose position getView stored as the button's
	 * plain tag.
	 */
	private View.OnClickListener commentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			Status status = items.get(position);
			Intent i = new Intent();
			i.setClass(context, GoSend.class);
			i.setAction("kesogo.action.SEND_TYPE_COMMENT");
			i.putExtra("Kesogo.Intent.Key.STATUS", status);
			context.startActivity(i);
		}
	};
	
	/**
	 * Same as commentListener, except that the action puts GoSend in repost mode.
	 */
	private View.OnClickListener repostListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			Status status = items.get(position);
			Intent i = new Intent();
			i.setClass(context, GoSend.class);
			i.setAction("kesogo.action.SEND_TYPE_REPOST");
			i.putExtra("Kesogo.Intent.Key.STATUS", status);
			context.startActivity(i);
		}
	};

}
