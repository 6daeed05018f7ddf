/*
 * Runs the compose screen for a new post, a reply to a comment, a repost or a comment, picked by
 * the intent action that onCreate reads or restores from saved state. A GoTextWatcher on the text
 * field enables the send item, trims text that CheckInput rejects and shows the remaining count,
 * while AtAdapter suggests users after an '@' by matching pinyin. A photo taken, picked or edited
 * is copied or read into a file path held in pic and previewed in ivPhoto. Sending packs the text,
 * path, action and target ids into a Task, hands it to GoSendMsgService and closes the screen.
 */
package com.oblelix.go.activities.send;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.Constants;
import com.oblelix.go.KesoGoApp;
import com.oblelix.go.R;
import com.oblelix.go.activities.BaseActivity;
import com.oblelix.go.bean.Comment;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.Task;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.BitmapProcess;
import com.oblelix.go.engine.PhotoProcess;
import com.oblelix.go.engine.TextHandler;
import com.oblelix.go.engine.utils.CheckInput;
import com.oblelix.go.engine.utils.FileUtil;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.PinyinUtil;
import com.oblelix.go.services.GoSendMsgService;
import com.oblelix.go.views.SendActionView;
import com.oblelix.go.widgets.AbsAdapter;
import com.oblelix.go.widgets.GoAutoCompleteTextView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.Toast;

public class GoSend extends BaseActivity implements View.OnClickListener {

	private ActionBar actionBar;
	private GoAutoCompleteTextView edtContent;
	private Button btnCount;
	private CheckBox cbAlsoComment;
	private CheckBox cbAlsoRepost;
	private ImageView ivPhoto;
	private ImageButton btnMention;
	private ImageButton btnTopic;
	private ImageButton btnPhoto;
	private SendActionView itemSend;

	private Context context;

	/**
	 * Set by the reply, repost and comment actions, left null for a new post, so send() adds a
	 * status id only when one of those set it.
	 */
	private Status status = null;
	private Comment comment = null;
	/**
	 * Intent action on first launch, the saved value after recreation; it picks the screen layout
	 * and is passed on as the Task type.
	 */
	private String action;

	private static final String TAG = GoSend.class.getSimpleName();

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.go_send);
		context = this;
		initView();

		// The watcher and the adapter share edtContent, so a suggestion picked by the adapter goes
		// back through the watcher's length check.
		GoTextWatcher goTextWatcher = new GoTextWatcher(context);
		AtAdapter atAdapter = new AtAdapter(context);
		edtContent.setAdapter(atAdapter);
		edtContent.setOnItemClickListener(atAdapter);
		edtContent.addTextChangedListener(goTextWatcher);
		btnPhoto.setOnClickListener(this);
		ivPhoto.setOnClickListener(this);
		btnMention.setOnClickListener(this);
		btnPhoto.setOnClickListener(this);
		btnTopic.setOnClickListener(this);
		btnCount.setOnClickListener(this);
		findViewById(R.id.button_emotion).setOnClickListener(this);

		// On recreation the saved bundle also holds the intent extras copied in
		// onSaveInstanceState, so the branches below read the status or comment from either source
		// alike.
		Bundle bundle = saveInstanceState;
		if (saveInstanceState != null) {
			action = saveInstanceState.getString("kesogo.action");
			pp.setUri((Uri) saveInstanceState.getParcelable("Kesogo.Intent.Key.PHOTO_URI"));
		} else {
			action = getIntent().getAction();
			bundle = getIntent().getExtras();
		}

		// Only these four actions are handled; any other leaves the default title and both status
		// and comment null.
		if (action.equals("kesogo.action.SEND_TYPE_NEW_WEIBO")) {
			actionBar.setTitle(R.string.new_weibo);
			btnPhoto.setVisibility(View.VISIBLE);
		} else if (action.equals("kesogo.action.SEND_TYPE_REPLY")) {
			comment = bundle.getParcelable("Kesogo.Intent.Key.COMMENT");
			status = comment.getStatus();
			actionBar.setTitle(R.string.reply_comment);
			edtContent.setHint(R.string.comment);
		} else if (action.equals("kesogo.action.SEND_TYPE_REPOST")) {
			status = bundle.getParcelable("Kesogo.Intent.Key.STATUS");
			actionBar.setTitle(R.string.forward_weibo);
			edtContent.setHint(R.string.forward_weibo);
			vBottomFuntion.setVisibility(View.VISIBLE);
			cbAlsoComment.setVisibility(View.VISIBLE);
			// A repost of a retweeted status is prefilled as "//@name :text" with the cursor at 0,
			// so the user's words go before the quote; a user "A" with text "hi" gives "//@A :hi".
			// The status object itself keeps the rewritten text.
			if (status.isRetweetedStatus()){
				StringBuilder sb = new StringBuilder();
				sb.append("//");
				sb.append("@").append(status.getUser().getName());
				sb.append(" :").append(status.getSsText());
				status.setSsText(sb.toString());
				edtContent.setText(status.getSsText());
				edtContent.setSelection(0);
			}
		} else if (action.equals("kesogo.action.SEND_TYPE_COMMENT")) {
			status = bundle.getParcelable("Kesogo.Intent.Key.STATUS");
			actionBar.setTitle(R.string.comment_weibo);
			edtContent.setHint(R.string.comment_weibo);
			vBottomFuntion.setVisibility(View.VISIBLE);
			cbAlsoRepost.setVisibility(View.VISIBLE);
		}

		// The emotions panel starts hidden here; only the emotion button shows it again.
		fm = getSupportFragmentManager();
		emotionsFragment = (EmotionsFragment) fm
				.findFragmentById(R.id.fragment_emotions);
		emotionsFragment.getAdapter().setOnEmotionClickListener(
				onEmotionClickListener);
		ft = fm.beginTransaction();
		ft.hide(emotionsFragment).commitAllowingStateLoss();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Copying the extras keeps the status or comment parcelable available to onCreate once the
		// activity is rebuilt from this bundle.
		if (getIntent().getExtras() != null)
			outState.putAll(getIntent().getExtras());
		outState.putString("kesogo.action", action);
		outState.putParcelable("Kesogo.Intent.Key.PHOTO_URI", pp.getUri());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.go_menu_new_weibo, menu);
		itemSend = (SendActionView) menu.findItem(R.id.menu_send)
				.getActionView();
		// Enabled for prefilled repost text; GoTextWatcher keeps it so as the text changes.
		itemSend.setEnabled(edtContent.length() > 0);
		itemSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}

		});
		return true;
	}

	/**
	 * Empty text only shows a toast; otherwise the task is queued and the screen closes without
	 * waiting for the service's outcome.
	 */
	private void send() {
		String content = edtContent.getText().toString();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(context,
					"         (⊙_⊙)\n没有内容发不出哦", Toast.LENGTH_SHORT)
					.show();
		} else {

			// Locks the field and shows the loading state on the send item before the task leaves.
			edtContent.setEnabled(false);
			itemSend.setLoading(true);
			Task task = new Task();
			task.setContent(content);
			task.setPic(pic);
			// pic is null when no photo is attached, and both check box values are sent even when
			// only one of them is visible for the action.
			task.setType(action);
			task.setAlsoComment(cbAlsoComment.isChecked());
			task.setAlsoRepost(cbAlsoRepost.isChecked());
			if (status != null)
				task.setStatusId(status.getIdstr());
			// The comment id is sent as a decimal string, such as 42 becoming "42".
			if (comment != null)
				task.setCid(comment.getId() + "");
			// The service receives the whole task under the TASK key and does the network work;
			// finish() follows at once.
			Intent intent = new Intent("kesogo.action.TASK_NEW_TASK");
			intent.setClass(context, GoSendMsgService.class);
			intent.putExtra("Kesogo.Intent.Key.TASK", task);
			context.startService(intent);

			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.d(TAG, "onPause");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(TAG, "onResume");
		MobclickAgent.onResume(this);
	}

	/**
	 * Request code for the ImageHandler edit screen, whose result carries the edited file path.
	 */
	private static final int RESULT_IMAGE_PATH = 1001;

	/**
	 * Static, so the camera output uri outlives this activity instance.
	 */
	private static PhotoProcess pp = new PhotoProcess();

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results leave pic and the preview as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// gallery
			case 100:
				Uri uri = data.getData();
				// The gallery item is copied into the cache folder first; a failed copy yields
				// null, which displayPhoto skips.
				pic = importBitmapFile(uri);
				displayPhoto(pic);
				break;
			// camera
			case 101:
				// The camera result is read from pp's uri rather than from data. pp is static, so
				// the uri set at launch survives the activity being recreated in the same process,
				// and the saved state brings it back in a new one.
				photoUri = pp.getUri();
				pic = photoUri.getPath();
				displayPhoto(photoUri.getPath());
				break;
			// ImageHandler returns an edited file path under IMAGE_PATH that replaces pic.
			case RESULT_IMAGE_PATH:
				pic = data.getStringExtra("IMAGE_PATH");
				displayFitImage(pic);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Opens the content uri, creates a new file in the image cache folder and copies the stream
	 * into it, returning the file path only when FileUtil.copy reports success and null otherwise.
	 */
	private String importBitmapFile(Uri photoUri) {
		String result = null;
		try {
			InputStream is = getContentResolver().openInputStream(photoUri);
			File file = PhotoProcess.newPhotoFile(Constants.CACHE_IMAGE_PATH);
			FileOutputStream fos = new FileOutputStream(file);
			boolean succeed = FileUtil.copy(is, fos);
			if (succeed)
				result = file.getPath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	private Uri photoUri;

	/**
	 * File path of the attached photo; null means nothing attached, and the chooser dialog uses
	 * that to decide whether to offer removal.
	 */
	private String pic;

	private void displayPhoto(String photoPath) {

		// An empty or null path, such as a failed gallery copy, leaves the preview unchanged.
		if (!TextUtils.isEmpty(photoPath)) {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Bounds-only decode reads the size and type without allocating pixels, so the sample
			// size can be chosen before the real decode.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(photoPath, opt);
			LogUtils.i("Photo Property", "width=" + opt.outWidth
					+ "; height=" + opt.outHeight + "; type=" + opt.outMimeType);

			// Sample size from the width alone: above 4096 gives 8, above 2048 gives 4, above 1024
			// gives 2, else 1; a 3000-pixel-wide photo decodes at about 750 wide.
			int zoomRate = 1;
			if (opt.outWidth > 4096)
				zoomRate = 8;
			else if (opt.outWidth > 2048)
				zoomRate = 4;
			else if (opt.outWidth > 1024)
				zoomRate = 2;

			LogUtils.d("ZoomRate", zoomRate + "");

			opt.inSampleSize = zoomRate;
			opt.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel instead of four, halving the decoded bitmap's
			// memory.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;

			Bitmap temp = BitmapFactory.decodeFile(photoPath, opt);
			LogUtils.i("Scaled Photo Size", "width=" + temp.getWidth()
					+ "; height=" + temp.getHeight());

			float windowWidth = getWindowManager().getDefaultDisplay()
					.getWidth();
			float bitmapWidth = temp.getWidth();
			// Ratio of display width to decoded width, passed to BitmapProcess.zoomBitmap; a
			// 720-wide display and a 750-wide bitmap give 0.96.
			float scale = windowWidth / bitmapWidth;
			LogUtils.i("Scale Rate", "windowWidth=" + windowWidth
					+ "; bitmapWidth=" + bitmapWidth + "; scale=" + scale);

			Bitmap bitmap = BitmapProcess.zoomBitmap(temp, scale);
			LogUtils.i("Diaplay Photo Size", "width=" + bitmap.getWidth()
					+ "; height=" + bitmap.getHeight());
			ivPhoto.setImageBitmap(bitmap);
			ivPhoto.setVisibility(View.VISIBLE);
		}

	}

	private void displayFitImage(String photoPath) {
		// Decodes at full size with no sampling, then applies the same display-width ratio;
		// visibility is not set because this path is reached only after the visible preview was
		// tapped.
		Bitmap temp = BitmapFactory.decodeFile(photoPath, null);
		float windowWidth = getWindowManager().getDefaultDisplay()
				.getWidth();
		float bitmapWidth = temp.getWidth();
		float scale = windowWidth / bitmapWidth;
		LogUtils.i("Scale Rate", "windowWidth=" + windowWidth
				+ "; bitmapWidth=" + bitmapWidth + "; scale=" + scale);
		Bitmap bitmap = BitmapProcess.zoomBitmap(temp, scale);
		LogUtils.i("Diaplay Photo Size", "width=" + bitmap.getWidth()
				+ "; height=" + bitmap.getHeight());
		ivPhoto.setImageBitmap(bitmap);
	}

	private FragmentManager fm;
	private FragmentTransaction ft;
	private EmotionsFragment emotionsFragment;
	private FrameLayout flPreview;
	private View vBottomFuntion;

	private void initView() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		edtContent = (GoAutoCompleteTextView) findViewById(R.id.editText_content);
		ivPhoto = (ImageView) findViewById(R.id.imageView_photo);
		btnMention = (ImageButton) findViewById(R.id.button_mention);
		btnTopic = (ImageButton) findViewById(R.id.button_topic);
		btnPhoto = (ImageButton) findViewById(R.id.button_photo);
		btnCount = (Button) findViewById(R.id.button_count);
		cbAlsoComment = (CheckBox) findViewById(R.id.checkBox_alsoComment);
		cbAlsoRepost = (CheckBox) findViewById(R.id.checkBox_alsoRepost);
		flPreview = (FrameLayout) findViewById(R.id.frameLayout_preview);
		// The bottom bar holding the check boxes is made visible only for the repost and comment
		// actions.
		vBottomFuntion = findViewById(R.id.layout_funtion_bottom);
	}

	/**
	 * Does all its work in afterTextChanged; the other two callbacks are empty.
	 */
	private class GoTextWatcher implements TextWatcher {

		private int editStart;
		private int editEnd;

		private CheckInput checkInput = new CheckInput();

		public GoTextWatcher(Context context) {
			this.context = context;
		}

		private Context context;

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// itemSend is null until the options menu exists, yet setText in onCreate for a
				// prefilled repost already fires this watcher; the catch covers that early call.
				if (s.length() > 0)
					itemSend.setEnabled(true);
				else
					itemSend.setEnabled(false);
			} catch (NullPointerException e) {
			}

			// When CheckInput rejects the length, the characters before the cursor are removed along
			// with any selection, as many as the rest needs to fit; with the cursor at the start
			// the end of the text goes. Resetting the text re-runs this watcher on the shorter text.
			editStart = edtContent.getSelectionStart();
			editEnd = edtContent.getSelectionEnd();

			if (!checkInput.checkWeibolength(s.toString())) {
				Toast.makeText(context, R.string.error_weibo_length_overlay,
						Toast.LENGTH_SHORT).show();
				int start = checkInput.cutToFit(s, editStart, editEnd);
				edtContent.setText(s);
				edtContent.setSelection(start);
			}
			// Remaining count is 140 minus CheckInput's measured length, so a measured 100 shows
			// 40.
			int length = 140 - checkInput.getWeibolength(s.toString());
			btnCount.setText(String.valueOf(length));

			// 高亮
			TextHandler.hightlightContent(context, s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_topic:
			addTopic();
			break;
		case R.id.button_mention:
			addMention();
			break;
		case R.id.button_photo:
			// The dialog reads pic from this activity to choose its item list.
			GoSend.ImageChooserDialog dialog = new ImageChooserDialog();
			dialog.show(getSupportFragmentManager());
			break;
		// The count button doubles as a clear button.
		case R.id.button_count:
			clearContent();
			break;
		// Tapping the preview opens ImageHandler with the current path, and its result comes back
		// under RESULT_IMAGE_PATH.
		case R.id.imageView_photo:
			Intent intent = new Intent();
			intent.setClass(context, ImageHandler.class);
			intent.setAction("kesogo.action.IMAGE_PROCESSING");
			intent.putExtra("IMAGE_PATH", pic);
			startActivityForResult(intent, RESULT_IMAGE_PATH);
			break;
		case R.id.button_emotion:
			// A new transaction is needed each time, since the one from onCreate is already
			// committed.
			ft = fm.beginTransaction();
			ft.show(emotionsFragment).commitAllowingStateLoss();

			break;
		default:
			break;
		}

	}

	/**
	 * Inserts "@ " at the cursor and leaves the cursor between the two, so typed letters follow
	 * the '@' and drive the suggestion filter; a cursor at 5 ends at 6.
	 */
	private void addMention() {
		int selection = edtContent.getSelectionStart();
		Editable edit = edtContent.getEditableText();
		edit.insert(selection, "@ ");
		edtContent.setText(edit);
		// setText runs the watcher again, so the inserted characters are counted against the
		// length limit.
		edtContent.setSelection(selection + 1);
	}

	/**
	 * Inserts "##" and puts the cursor between the marks so the topic is typed inside them.
	 */
	private void addTopic() {
		int selection = edtContent.getSelectionStart();
		Editable edit = edtContent.getEditableText();
		edit.insert(selection, "##");
		edtContent.setText(edit);
		edtContent.setSelection(selection + 1);
	}

	private void clearContent() {
		// Clearing the editable fires the watcher, which disables the send item for the empty
		// text.
		Editable edit = edtContent.getText();
		edit.clear();
	}

	private EmotionsFragment.OnEmotionClickListener onEmotionClickListener = new EmotionsFragment.OnEmotionClickListener() {

		@Override
		public void onClick(ImageSpan span) {
			// The emotion goes in as its phrase, drawn by the picked image.
			SpannableString phrase = new SpannableString(span.getSource());
			phrase.setSpan(span, 0, phrase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Inserted at the selection start; the watcher then checks the longer text like any
			// typed input.
			edtContent.getText().insert(edtContent.getSelectionStart(), phrase);
		}
	};

	/**
	 * Static with a no-argument constructor so the fragment manager can recreate it; it reaches
	 * the activity's listener through getSupportActivity().
	 */
	public static class ImageChooserDialog extends DialogFragment {

		public ImageChooserDialog() {
			setDialogType(DialogFragment.DialogType.AlertDialog);

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getSupportActivity());
			builder.setTitle(R.string.choose_photo);
			GoSend activity = (GoSend) getSupportActivity();
			// With no photo attached, the list lacks the removal item that the listener handles as
			// index 2.
			if(TextUtils.isEmpty(activity.pic))
				builder.setItems(R.array.choose_photo, activity.imageChooserListener);
			else
				builder.setItems(R.array.choose_photo_n_delete, activity.imageChooserListener);
			return builder.create();
		}
	}

	DialogInterface.OnClickListener imageChooserListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Index 0 launches the camera under request code 101 only when external storage is
			// mounted, since the photo is written there.
			case 0:
				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED))
					startActivityForResult(pp.intentCamare(), 101);
				else
					Toast.makeText(context, R.string.sdcard_not_mount,
							Toast.LENGTH_SHORT).show();
				break;
			// Index 1 opens the gallery under request code 100.
			case 1:
				startActivityForResult(pp.intentGallery(), 100);
				break;
			case 2:
				// Index 2 drops the attached path and blanks the preview, so send() passes a null
				// pic.
				pic = null;
				ivPhoto.setImageBitmap(null);
			default:
				break;
			}
		}
	};

	/**
	 * Holds the row views so a recycled row is filled without looking them up again.
	 */
	private static class ViewHolder {
		private ImageView ivAvatar;
		private TextView tvName;
		private TextView tvRelationship;
	}

	private class AtAdapter extends AbsAdapter<User> implements Filterable,
			AdapterView.OnItemClickListener {

		public AtAdapter(Context context) {
			super(context);
		}

		/**
		 * Whenever there are suggestions, stores the popup's list view in the inherited listView
		 * field before reporting the count.
		 */
		@Override
		public int getCount() {
			if (items != null && items.size() > 0) {
				listView = edtContent.getListPopup().getListView();
			}
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused through the tag holding their ViewHolder.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.go_mention_spinner_item,
						null);
				holder.ivAvatar = (ImageView) convertView
						.findViewById(R.id.imageView_avatar);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.textView_name);
				holder.tvRelationship = (TextView) convertView
						.findViewById(R.id.textView_relationship);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.tvName.setText(getItem(position).getName());
			if (getItem(position).getAvatar_large() != null
					&& holder.ivAvatar != null) {
				// The avatar view is tagged with its URL before loadImage gets the friends avatar
				// cache path and a default image.
				holder.ivAvatar.setTag(getItem(position).getAvatar_large());
				loadImage(holder.ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH,
						getItem(position).getAvatar_large(), R.drawable.default_avatar_small);
			}
			return convertView;
		}

		@Override
		public Filter getFilter() {
			// performFiltering runs on a worker thread and publishResults on the UI thread, as
			// Filter arranges.
			Filter filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					// The result list replaces items; an empty result invalidates the data so the
					// popup can close.
					items = (ArrayList<User>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					List<User> users = new ArrayList<User>();
					// Only the text between the last '@' before the cursor and the cursor is
					// searched; with no '@' the search is empty and no users are returned.
					String search = getLastAtString(constraint.toString());
					if (!TextUtils.isEmpty(search)) {
						search = PinyinUtil.hanziToPinyin(search)
								.toLowerCase(Locale.ENGLISH);
						// The search is converted by PinyinUtil, lowercased and matched as a
						// substring of each cached user's pinyin, so Chinese or Latin input both
						// match.
						for (User user : KesoGoApp.getInstance().getUsers()) {
							if (user.getPinyin().contains(search))
								users.add(user);
						}
					}
					results.values = users;
					results.count = users.size();

					return results;
				}
			};
			return filter;
		}

		private String getLastAtString(String text) {
			// The filter may run on text older than the live cursor.
			int endCursor = Math.min(edtContent.getSelectionStart(), text.length());
			int startCursor = text.substring(0, endCursor).lastIndexOf("@");
			if (startCursor != -1)
				return TextHandler.searchAt(text
						.substring(startCursor, endCursor));
			else
				return "";
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LogUtils.d("Search At", "onItemClick");
			// Reads the text fresh so the replaced range matches what is on screen now.
			Editable edit = edtContent.getText();
			String searchAt = getLastAtString(edit.toString());
			int endCursor = edtContent.getSelectionStart();
			// Takes the searched string as ending at the cursor: with the cursor at 6 and a
			// two-character search, characters 4 to 6 are replaced by the name and a space.
			int startCursor = endCursor - searchAt.length();
			edit.replace(startCursor, endCursor,
					getItem(position).getName() + " ");
			edtContent.setText(edit);
			// The cursor goes to the end of the whole text, not just after the inserted name.
			edtContent.setSelection(edtContent.getText().toString().length());
		}

		/**
		 * Both loading hooks are empty because items are filled only by the filter.
		 */
		@Override
		public void getDataOnFirst() {
		}

		@Override
		public void getData() {
		}

	}
}
