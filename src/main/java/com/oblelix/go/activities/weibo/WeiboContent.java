/*
 * Shows one weibo status with its author, time, source, text, optional picture and optional
 * retweet. It uses the Status passed in, or, when the action string is non-empty, fetches the
 * status again by its id. onCreateView picks the panel to show, and onActivityCreated either
 * starts the fetch or fills the views at once. The fetch result comes back through the handler,
 * which fills the views and swaps the loading panel for the content. Clicks on the avatar, picture
 * and retweet text open the profile, full-size photo and retweet screens.
 */
package com.oblelix.go.activities.weibo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.activities.BigPhoto;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.bean.Status;
import com.oblelix.go.engine.AsyncImageLoader;
import com.oblelix.go.engine.GifHelper;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.TextHandler;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.interfaces.LoadDataExcute;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class WeiboContent extends Fragment implements View.OnClickListener, LoadDataExcute {
	private static final String TAG = "WeiboContent";
	/**
	 * Message codes sent from LoadWeiboListener to the handler; the success message carries the
	 * parsed Status in obj.
	 */
	private static final int MSG_LOAD_WEIBO_SUCCEED = 101;
	private static final int MSG_LOAD_WEIBO_FAILED = 110;

	/**
	 * The status on screen; replaced by the fetched one on success and read by LoadUserListener at
	 * click time.
	 */
	private Status status;

	/**
	 * Non-empty means the given status only supplies an id and the full status is fetched again;
	 * empty means it is shown as given.
	 */
	private String action;
	private AsyncImageLoader imageLoader;

	private View vLoadWeibo, vWeiboContent;
	private ProgressBar pb;
	private TextView tv;
	
	private ImageView ivAvatar, ivPhoto, ivRetweetPhoto;
	private LinearLayout llRetweet;
	private TextView tvName, tvInfo, tvText, tvReText;

	/**
	 * Built with no Looper argument, so it handles messages on the looper of the thread that
	 * constructed the fragment; the listener sends its results here instead of touching views
	 * itself. On success the fetched status becomes the field value before the views are filled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_LOAD_WEIBO_SUCCEED:
				status = (Status) msg.obj;
				dataAdapter(status);
				setView(false, false);
				break;
			case MSG_LOAD_WEIBO_FAILED:
				// Keeps the loading panel but swaps the progress bar for the retry text, whose
				// click listener restarts the fetch.
				setView(true, true);
				break;
			}
		};
	};
	private Context context;

	public static WeiboContent newInstance(Bundle bundle) {
		WeiboContent weiboContent = new WeiboContent();
		weiboContent.setArguments(bundle);
		return weiboContent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here and used by the click listeners, the text highlighter and the network
		// helper.
		context = getActivity();
		imageLoader = new AsyncImageLoader();

		if (savedInstanceState != null) {
			// restore from saved state
			action = savedInstanceState.getString("kesogo.action");
			status = savedInstanceState
					.getParcelable("Kesogo.Intent.Key.STATUS");
			LogUtils.i(TAG, "State with saveInstanceState:" + status.getIdstr());
		} else {
			// create new state
			action = getArguments().getString("kesogo.action");
			status = getArguments().getParcelable("Kesogo.Intent.Key.STATUS");
			LogUtils.i(TAG, "State with newInstanceState:" + status.getIdstr());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("kesogo.action", action);
		outState.putParcelable("Kesogo.Intent.Key.STATUS", status);
		LogUtils.i(TAG, "Save instanceState:" + status.getIdstr());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(org.holoeverywhere.LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.go_status_content, container,
				false);
		initView(rootView);

		// A fetch is pending, so the loading panel with its progress bar shows first; tapping the
		// retry text goes back to that state and fetches again.
		if (!TextUtils.isEmpty(action)) {
			setView(true, false);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setView(true, false);
					loadWeibo(status.getIdstr());
				}
			});
		} else {
			setView(false, false);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the views that dataAdapter and the handler write into
		// already exist.
		if (!TextUtils.isEmpty(action)) {
			loadWeibo(status.getIdstr());
		} else {
			dataAdapter(status);
		}
	}

	/**
	 * @param needLoad
	 *            true 未从网略下载weibo，需要显示load weibo
	 * @param loadFailed
	 *            true weibo下载失败，显示重新下载，false正在下载
	 */
	private void setView(boolean needLoad, boolean loadFailed) {
		// The two flags give three used states: (true, false) loading panel with progress bar,
		// (true, true) loading panel with retry text, (false, false) content panel; in the last,
		// the progress bar is set visible but sits inside the hidden panel.
		if (needLoad) {
			vLoadWeibo.setVisibility(View.VISIBLE);
			vWeiboContent.setVisibility(View.GONE);
		} else {
			vLoadWeibo.setVisibility(View.GONE);
			vWeiboContent.setVisibility(View.VISIBLE);
		}

		if (loadFailed) {
			pb.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		} else {
			pb.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the API helper for the status by the id of the current status field; the outcome
	 * arrives in LoadWeiboListener.
	 */
	private void loadWeibo(String id) {
		WeiboAPIHelper.getInstance(context).show(status.getIdstr(), new LoadWeiboListener(context));
	}

	private void initView(View view) {
		vLoadWeibo = view.findViewById(R.id.layout_load_weibo);
		pb = (ProgressBar) view.findViewById(R.id.progressBar);
		tv = (TextView) view.findViewById(R.id.textView);

		vWeiboContent = view.findViewById(R.id.layout_weibo_content);
		ivAvatar = (ImageView) view.findViewById(R.id.imageView_avatar);
		ivPhoto = (ImageView) view.findViewById(R.id.imageView_photo);
		ivRetweetPhoto = (ImageView) view.findViewById(R.id.imageView_retweeted_photo);
		llRetweet = (LinearLayout) view.findViewById(R.id.linearLayout_retweeted);
		tvName = (TextView) view.findViewById(R.id.textView_name);
		tvInfo = (TextView) view.findViewById(R.id.textView_info);
		tvText = (TextView) view.findViewById(R.id.textView_text);
		// LinkMovementMethod lets the clickable spans made by TextHandler respond to taps; font
		// size follows the stored display preference.
		tvText.setMovementMethod(LinkMovementMethod.getInstance());
		tvText.setTextSize(PreferenceKeeper.readDisplayFontSize());
		
		tvReText = (TextView) view.findViewById(R.id.textView_retweeted_text);
		tvReText.setMovementMethod(LinkMovementMethod.getInstance());
		tvReText.setTextSize(PreferenceKeeper.readDisplayFontSize());

	}

	private void dataAdapter(Status status) {
		if (status != null) {
			tvName.setText(status.getUser().getName());
			// Verification type 0 clears the end drawable and 1 to 3 each pick a badge; any other
			// value leaves whatever drawable the view already had.
			switch (status.getUser().getVerified_type()) {
			case 0:
				tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				break;
			case 1:
				tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_verified_orange, 0);
				break;
			case 2:
				tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_verified_blue, 0);
				break;
			case 3:
				tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_verified_da_ren, 0);
				break;
			}
			// Builds the info line as the creation time, then " * ", then the source.
			StringBuilder sbInfo = new StringBuilder();
			sbInfo.append(status.getTime().createdAt());
			sbInfo.append(" * ").append(status.getSource());
			sbInfo.trimToSize();
			String info = sbInfo.toString();
			tvInfo.setText(info);
			tvText.setText(TextHandler.highlightContentClickable(context,
					status.getText()));

			// ivStatusPhoto and its two URLs track the one picture that gets loaded and made
			// clickable: the medium-size URL is displayed and the original URL opens on click.
			ImageView ivStatusPhoto = null;
			String urlMidPhoto = null, urlOriPhoto = null;
			String urlAvatar = status.getUser().getAvatar_large();
			if (!TextUtils.isEmpty(status.getThumbnail_pic())) {
				ivPhoto.setVisibility(View.VISIBLE);
				ivStatusPhoto = ivPhoto;
				urlMidPhoto = status.getBmiddle_pic();
				ivStatusPhoto.setTag(urlMidPhoto);
				urlOriPhoto = status.getOriginal_pic();
			} else {
				ivPhoto.setVisibility(View.GONE);
			}

			// A retweeted picture, if present, overwrites ivStatusPhoto and the URLs chosen above,
			// so only that picture is loaded and wired to a click.
			if (status.isRetweetedStatus()) {
				llRetweet.setVisibility(View.VISIBLE);
				// For a deleted retweet the name prefix stays empty, no click listener is attached
				// and the retweet photo's visibility is not changed, so only the retweet text is
				// set.
				String nameRet = "";
				if (!status.getRetweeted_status().isDeleted()) {
					StringBuilder sbNameRet = new StringBuilder();
					// A prefix such as "@name:" is joined straight onto the retweet text before
					// highlighting.
					sbNameRet.append("@").append(
							status.getRetweeted_status().getUser().getName());
					sbNameRet.append(":");
					sbNameRet.trimToSize();
					nameRet = sbNameRet.toString();
					tvReText.setOnClickListener(new LoadRetweetListener(status.getRetweeted_status()));
					if (!TextUtils.isEmpty(status.getRetweeted_status()
							.getThumbnail_pic())) {
						ivRetweetPhoto.setVisibility(View.VISIBLE);
						ivStatusPhoto = ivRetweetPhoto;
						urlMidPhoto = status.getRetweeted_status()
								.getBmiddle_pic();
						ivStatusPhoto.setTag(urlMidPhoto);
						urlOriPhoto = status.getRetweeted_status()
								.getOriginal_pic();
					} else {
						ivRetweetPhoto.setVisibility(View.GONE);
					}
				}
				tvReText.setText(TextHandler.highlightContentClickable(context,
						nameRet + status.getRetweeted_status().getText()));
			} else {
				llRetweet.setVisibility(View.GONE);
			}

			// The avatar uses the friends' avatar cache and a small default avatar; the status
			// picture uses the image cache and a frame placeholder.
			if (ivAvatar != null && urlAvatar != null) {
				ivAvatar.setOnClickListener(new LoadUserListener());
				loadImage(ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH,
						urlAvatar, R.drawable.default_avatar_small);
			}
			if (ivStatusPhoto != null && urlMidPhoto != null) {
				ivStatusPhoto.setOnClickListener(new LoadFullPhotoListener(
						urlOriPhoto));
				loadImage(ivStatusPhoto, Constants.CACHE_IMAGE_PATH,
						urlMidPhoto, R.drawable.pic_frame);
			}
		}
	}

	/**
	 * Shows the bitmap the loader returns at once if there is one, else the default resource. When
	 * the asynchronous load finishes, the callback fades the bitmap in from 0.1 to full alpha over
	 * 500 ms, or shows the default image if loading gave null.
	 */
	private void loadImage(final ImageView imageView, final File savePath,
			String url, final int defaultImageRes) {
		Bitmap cachedImage = imageLoader.loadDrawable(savePath, url,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						if (imageView != null) {
							if (imageBitmap != null) {
								AlphaAnimation aa = new AlphaAnimation(.1f,
										1.0f);
								aa.setDuration(500);
								imageView.setImageBitmap(imageBitmap);
								imageView.startAnimation(aa);
							} else {
								imageView.setImageResource(defaultImageRes);
							}
						}
					}
				});
		if (cachedImage == null) {
			imageView.setImageResource(defaultImageRes);
		} else {
			imageView.setImageBitmap(cachedImage);
		}
	}

	/**
	 * Turns mentions, web URLs and #topic# tags inside the text view into links with Linkify;
	 * auto-link is switched off first so only these three patterns add links.
	 */
	public static void extractMention2Link(TextView tv) {
		tv.setAutoLinkMask(0);
		Pattern mentionsPattern = Pattern.compile("@[一-龥\\w_-]+");
		String mentionsScheme = String.format("%s/?%s=", "go://sina_weibo_mentions", "user_name");

		Linkify.addLinks(tv, mentionsPattern, mentionsScheme, new Linkify.MatchFilter() {
			public final boolean acceptMatch(CharSequence s, int start, int end) {
				return (s.charAt(end -1) != '.');
			}
		}, new Linkify.TransformFilter() {
			public final String transformUrl(final Matcher match, String url){
				LogUtils.d("User Name", url);
				return url.substring(1);
			}
		});
		
		Pattern urlPattern = Pattern.compile("http[s]*://[[[^/:]&&[a-zA-Z_0-9]]\\.]+(:\\d+)?(/[a-zA-Z_0-9]+)*(/[a-zA-Z_0-9]*([a-zA-Z_0-9]+\\.[a-zA-Z_0-9]+)*)?(\\?(&?[a-zA-Z_0-9]+=[%[a-zA-Z_0-9]-]*)*)*(#[[a-zA-Z_0-9]|-]+)?"); 
		Linkify.addLinks(tv, urlPattern, null);
		
		Pattern topicsPattern = Pattern.compile("#(\\w+?)#");
		String topicsScheme = String.format("%s/?%s=", "go://sina_weibo_topics", "topic");
		Linkify.addLinks(tv, topicsPattern, topicsScheme);
	}

	/**
	 * Opens the retweeted status in GoWeibo; it holds its own Status, which shadows the fragment's
	 * field.
	 */
	private class LoadRetweetListener implements View.OnClickListener {
		private Status status;
		public LoadRetweetListener(Status status) {
			this.status = status;
		}
		@Override
		public void onClick(final View v) {
			// a link inside the text sets a selection; only plain clicks open the retweet
			boolean isLinkType = (tvReText.getSelectionStart() == -1 && tvReText.getSelectionEnd() == -1);
			if (isLinkType) {
				LogUtils.d("onclick", "LoadRetweetListener");
				Intent intent = new Intent(context, GoWeibo.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("Kesogo.Intent.Key.STATUS", status);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * Opens BigPhoto with the original-size picture URL captured when the listener was made.
	 */
	private class LoadFullPhotoListener implements View.OnClickListener {
		private String url;

		public LoadFullPhotoListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(final View v) {
			final Intent intent = new Intent();
			intent.setClass(context, BigPhoto.class);
			intent.putExtra("IMAGE_ORIGINAL_PIC_PATH", url);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens the author's profile with the action string and the user parcel; since it reads the
	 * fragment's status field when clicked, after a fetch it uses the fetched author.
	 */
	private class LoadUserListener implements View.OnClickListener {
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
	 * Turns API outcomes into handler messages; after the parent's own handling, both I/O and API
	 * errors send the failure code.
	 */
	private class LoadWeiboListener extends GoRequestListener {
		public LoadWeiboListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			// Parses the response into a Status and hands it to the handler as the message object.
			Status status = Status.newInstance(response);
			Message msg = handler.obtainMessage();
			msg.obj = status;
			msg.what = MSG_LOAD_WEIBO_SUCCEED;
			handler.sendMessage(msg);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_LOAD_WEIBO_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_LOAD_WEIBO_FAILED);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Held so onDestroyView can stop a running GIF animation and free its frames.
	 */
	private WeiboContent.PlayGifTask mGifTask;

	/**
	 * Cycles through decoded GIF frames by posting itself to the image view, one frame per run.
	 */
	private static class PlayGifTask implements Runnable {
		ImageView iv;
		GifHelper.GifFrame[] frames;
		int i = 0;

		public PlayGifTask(ImageView iv, GifHelper.GifFrame[] frames) {
			this.iv = iv;
			this.frames = frames;
		}

		@Override
		public void run() {
			// Skips drawing a recycled frame but still schedules the next one; i advances after
			// its delay is read and wraps with the modulo, so three frames play 0, 1, 2, 0 and so
			// on.
			if (!frames[i].image.isRecycled())
				iv.setImageBitmap(frames[i].image);
			iv.postDelayed(this, frames[i++].delay);
			i %= frames.length;
		}

		public void start() {
			iv.post(this);
		}

		/**
		 * Removes the pending run before the bitmaps are recycled and the fields cleared, so no
		 * later run touches a null view or null frames; after stop the task must not be started
		 * again.
		 */
		public void stop() {
			if (iv != null)
				iv.removeCallbacks(this);
			iv = null;
			if (frames != null) {
				for (GifHelper.GifFrame frame : frames)
					if (frame.image != null && !frame.image.isRecycled()) {
						frame.image.recycle();
						frame.image = null;
					}
				frames = null;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the GIF task together with its view, since the task keeps posting to that view.
		if (mGifTask != null) {
			this.mGifTask.stop();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {

		default:
			break;
		}
	}

	@Override
	public void excute(String tag) {
	}
}
