/*
 * Renders one status post: author name, a time and source line, the text, an optional photo and an
 * optional retweeted post with its own text and photo. The constructors inflate the layout and
 * cache the child views; setStatus stores the status and rebinds every view through dataAdapter,
 * which picks the photo to load and attaches listeners that open the author's profile or the
 * full-size photo. loadImage fills an image view from the async loader's cache or later through
 * its callback, and extractMention2Link turns @names, http links and #topics# in a text view into
 * links.
 */
package com.oblelix.go.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.activities.BigPhoto;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.bean.Status;
import com.oblelix.go.engine.AsyncImageLoader;
import com.oblelix.go.engine.utils.LogUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusView extends LinearLayout {

	private LayoutInflater inflater;
	private ImageView ivAvatar;
	private ImageView ivPhoto;
	private TextView tvName;
	private TextView tvInfo;
	private TextView tvText;
	private TextView tvReText;
	private ImageView ivRetweetPhoto;
	private View llRetweet;
	/**
	 * Current status; LoadUserListener reads it at click time, so a click after a later setStatus
	 * opens the newer status's author.
	 */
	private Status status;
	private View view;
	private AsyncImageLoader imageLoader;
	private Context context;

	
	public StatusView(Context context) {
		super(context, null);
		this.context = context;
		init(context, null);
	}

	public StatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		imageLoader = new AsyncImageLoader();
		inflater = LayoutInflater.from(context);
		// Inflated with this view as root, so the children attach directly and the lookups below
		// find them.
		view = inflater.inflate(R.layout.go_status_content, this);
		
		ivAvatar = (ImageView) view.findViewById(R.id.imageView_avatar);
		ivPhoto = (ImageView) view.findViewById(R.id.imageView_photo);
		ivRetweetPhoto = (ImageView) view.findViewById(R.id.imageView_retweeted_photo);
		llRetweet = view.findViewById(R.id.linearLayout_retweeted);
		
		tvName = (TextView) view.findViewById(R.id.textView_name);
		tvInfo = (TextView) view.findViewById(R.id.textView_info);
		tvText = (TextView) view.findViewById(R.id.textView_text);
		tvReText = (TextView) view.findViewById(R.id.textView_retweeted_text);
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Each call rebinds all views from the new status, resetting visibilities left by a previous
	 * one.
	 */
	public void setStatus(Status status) {
		this.status = status;
		dataAdapter();
	}
	
	private class LoadUserListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction("kesogo.action.USER_READLY_MADE");
			Bundle bundle = new Bundle();
			bundle.putParcelable("Kesogo.Intent.Key.USER", status.getUser());
			intent.putExtras(bundle);
			intent.setClass(context, GoProfile.class);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Captures the original-size URL when bound and passes it to the photo screen under the
	 * IMAGE_ORIGINAL_PIC_PATH extra.
	 */
	private class LoadFullPhotoListener implements OnClickListener {
		private String url;
		public LoadFullPhotoListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(context, BigPhoto.class);
			intent.putExtra("IMAGE_ORIGINAL_PIC_PATH", url);
			context.startActivity(intent);
		}
	}

	private void dataAdapter() {
		tvName.setText(status.getUser().getName());
		
		StringBuilder sbInfo = new StringBuilder();
		// The info line reads as the creation time, then " * ", then the source.
		sbInfo.append(status.getTime().createdAt())
												  .append(" * ").append(status.getSource());
		sbInfo.trimToSize();
		String info = sbInfo.toString();
		tvInfo.setText(info);
		
		tvText.setText(status.getSsText());

		// These end up pointing at whichever photo was chosen last; they stay null when neither
		// post has a thumbnail, which skips photo loading below.
		String urlAvatar, urlMidPhoto = null, urlOriPhoto = null;
		ImageView ivStatusPhoto = null;

		urlAvatar = status.getUser().getAvatar_large();
		
		// 原创图
		if (!TextUtils.isEmpty(status.getThumbnail_pic())) {
			ivPhoto.setVisibility(View.VISIBLE);
			ivStatusPhoto = ivPhoto;

			urlMidPhoto = status.getBmiddle_pic();
			ivStatusPhoto.setTag(urlMidPhoto);
			urlOriPhoto = status.getOriginal_pic();
		} else {
			ivPhoto.setVisibility(View.GONE);
		}

		String nameRet = "";
		if (status.isRetweetedStatus()) {
			llRetweet.setVisibility(View.VISIBLE);
			// A deleted retweet gets no name prefix and no photo, only its text.
			if (!status.getRetweeted_status().isDeleted()) {
				StringBuilder sbNameRet = new StringBuilder();
				sbNameRet.append("@").append(
						status.getRetweeted_status().getUser().getName()).append(":");
				sbNameRet.trimToSize();
				nameRet = sbNameRet.toString();
				if (!TextUtils.isEmpty(status.getRetweeted_status()
						.getThumbnail_pic())) {
					// When both posts carry photos, the retweet's photo replaces the original's as
					// the one loaded and made clickable below, while ivPhoto stays visible.
					ivRetweetPhoto.setVisibility(View.VISIBLE);
					ivStatusPhoto = ivRetweetPhoto;
					urlMidPhoto = status.getRetweeted_status().getBmiddle_pic();
					ivStatusPhoto.setTag(urlMidPhoto);
					urlOriPhoto = status.getRetweeted_status().getOriginal_pic();
				} else {
					ivRetweetPhoto.setVisibility(View.GONE);
				}
			} else {
				ivRetweetPhoto.setVisibility(View.GONE);
			}

			// For a retweet by "bob" with text "hi" this shows "@bob:hi"; for a deleted one the
			// prefix is empty.
			tvReText.setText(nameRet + status.getRetweeted_status().getSsText());
		} else {
			llRetweet.setVisibility(View.GONE);
		}

		// Runs after both texts are set, because linkifying works on the text already in the view.
		extractMention2Link(tvText);
		extractMention2Link(tvReText);
		
		if (null != ivAvatar && null != urlAvatar){
			ivAvatar.setOnClickListener(new LoadUserListener());
			loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH, urlAvatar, R.drawable.default_avatar_small);
		}
		// Only the chosen photo gets a tap listener and a load; the placeholder frame shows until
		// its bitmap arrives.
		if (null != ivStatusPhoto && null != urlMidPhoto) {
			ivStatusPhoto.setOnClickListener(new LoadFullPhotoListener(urlOriPhoto));
			loadImage(ivStatusPhoto, Constants.CACHE_IMAGE_PATH, urlMidPhoto,
					R.drawable.pic_frame);
		}
		
		invalidate();
	}
	
	/**
	 * A URL whose text after the last dot is "gif" is never loaded and keeps the placeholder; with
	 * no dot the whole URL is compared. Otherwise the loader returns a cached bitmap at once or
	 * null, and on null the placeholder shows until the callback delivers the bitmap or a failure.
	 */
	private void loadImage(final ImageView imageView, File savePath, final String url, final int defaultImageRes) {
			String suffix = url.substring(url.lastIndexOf(".") + 1);
			if (suffix.equals("gif")) {
				imageView.setImageResource(defaultImageRes);
			} else {
				Bitmap cachedImage = imageLoader.loadDrawable(savePath, url,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Bitmap bitmap,
								String imageUrl) {
							if (null != imageView) {
								if (null != bitmap) {
									// Fades the late image in from 10% to full opacity over 500
									// ms.
									AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
									aa.setDuration(500);
									imageView.setImageBitmap(bitmap);
									imageView.startAnimation(aa);
									invalidate();
								} else {
									imageView.setImageResource(defaultImageRes);
								}
							}
						}
					});
				if (null == cachedImage) {
					imageView.setImageResource(defaultImageRes);
				} else {
					imageView.setImageBitmap(cachedImage);
				}
			}
	}
	
	
	/*
	 * 新浪微博 自动识别 提取@文字 和非标准格式链接http://咩.c,om
	 */
	public static void extractMention2Link(TextView tv) {
		// Clears the auto-link mask so only the patterns below decide what becomes a link.
		tv.setAutoLinkMask(0);

		String mentionsScheme = String.format("%s/?%s=", "go://sina_weibo_mentions", "user_name");
		// An @ followed by CJK ideographs in U+4E00 to U+9FA5, letters, digits, underscores or
		// hyphens; the match stops at the first other character, such as a space or colon.
		Pattern mentionsPattern = Pattern.compile("@[\u4e00-\u9fa5\\w_-]+");

		// 添加用户链接
		Linkify.addLinks(tv, mentionsPattern, mentionsScheme, new Linkify.MatchFilter() {
					@Override
					public boolean acceptMatch(CharSequence s, int start, int end) {
						return s.charAt(end - 1) != '.';
					}
				}, new Linkify.TransformFilter() {
					@Override
					public String transformUrl(Matcher match, String url) {
						LogUtils.d("User Name", url);
						return url.substring(1);
					}
				});

		// 添加http://或https://开头的url
		Pattern urlPattern = Pattern.compile("http[s]*://[[[^/:]&&[a-zA-Z_0-9]]\\.]+(:\\d+)?(/[a-zA-Z_0-9]+)*(/[a-zA-Z_0-9]*([a-zA-Z_0-9]+\\.[a-zA-Z_0-9]+)*)?(\\?(&?[a-zA-Z_0-9]+=[%[a-zA-Z_0-9]-]*)*)*(#[[a-zA-Z_0-9]|-]+)?");
		// The pattern takes http or https, a host of letters, digits, underscores and dots, an
		// optional port, slash-separated path segments, an optional query of key=value pairs and
		// an optional # fragment.
		Linkify.addLinks(tv, urlPattern, null);

		String topicScheme = String.format("%s/?%s=", "go://sina_weibo_topics","topic");
		Pattern topicsPattern = Pattern.compile("#(\\w+?)#");

		// Topics are written as "#word#". The shortest match between two hashes is linked under
		// the topic scheme.
		Linkify.addLinks(tv, topicsPattern, topicScheme);
	}
}
