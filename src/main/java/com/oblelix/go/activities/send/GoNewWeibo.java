/*
 * Composes a new post, optionally with one picture, and hands it to GoSendMsgService as a Task.
 * onCreate fills the editor from saved state, from a shared text or image intent, or from a
 * CONTENT extra. GoTextWatcher keeps the send button state, the remaining-character count and the
 * length limit up to date. AtAdapter suggests friends after an @ by matching pinyin. The field pic
 * holds the attached picture's path, which comes from a gallery copy in the cache, a camera Uri
 * from the static PhotoProcess, or an edit by ImageHandler; pic is shown scaled to the screen
 * width and goes into the Task when sent.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.Constants;
import com.oblelix.go.KesoGoApp;
import com.oblelix.go.R;
import com.oblelix.go.activities.BaseActivity;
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

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class GoNewWeibo extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code for the ImageHandler edit; it must differ from 100 (gallery) and 101 (camera),
	 * which onActivityResult also checks.
	 */
	private static final int RESULT_IMAGE_PATH = 1001;
	private static final String TAG = "GoNewWeibo";
	/**
	 * Rebuilt on every onCreate. The camera result (request 101) reads its Uri from it, so a
	 * recreated screen takes the Uri back from its saved state.
	 */
	private static PhotoProcess pp;
	private static final int DIALOG_UPLOAD_PHOTO = 701;
	private ActionBar actionBar;
	private Uri photoUri;

	private ImageView ivPhoto;

	private SendActionView itemSend;
	private TextView tvLength;
	private GoAutoCompleteTextView edtContent;
	/**
	 * Local path of the attached picture; null or empty means no picture, which onClick and
	 * ImageChooserDialog both test.
	 */
	private String pic;

	private AtAdapter atAdapter;

	private LayoutInflater inflater;

	private Context context;

	/**
	 * which indexes R.array.choose_photo or choose_photo_n_delete; index 2 (delete) exists only in
	 * the second array, which is offered only when pic is set.
	 */
	DialogInterface.OnClickListener imageChooserListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:// take a photo
				// The camera needs mounted external storage; its result comes back under request
				// 101.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// Check Sdcard
					startActivityForResult(pp.intentCamare(), 101);
				} else {
					Toast.makeText(context, R.string.sdcard_not_mount,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:// get image from storage
				startActivityForResult(pp.intentGallery(), 100);
				break;
			case 2:// delete the image attach
				// Clearing pic also drops the picture from the saved state and from any Task built
				// on send.
				pic = null;
				ivPhoto.setImageBitmap(null);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.go_new_weibo);
		context = this;
		inflater = LayoutInflater.from(context);
		initView();

		GoTextWatcher watcher = new GoTextWatcher(context);
		edtContent.addTextChangedListener(watcher);

		atAdapter = new AtAdapter(context);
		edtContent.setAdapter(atAdapter);
		edtContent.setOnItemClickListener(atAdapter);

		// Created before the saved state is read, so that setUri can give back the camera Uri.
		pp = new PhotoProcess();
		ivPhoto.setOnClickListener(this);
		ivPhoto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new ImageChooserDialog().show(getSupportFragmentManager());
				return true;
			}
		});

		// Saved state is preferred over the intent, so a recreated screen does not import a shared
		// image again.
		if (savedInstanceState != null) {
			String tmpContent = savedInstanceState
					.getString("Kesogo.Intent.Key.CONTENT");
			pic = savedInstanceState.getString("Kesogo.Intent.Key.PICTURE");
			pp.setUri((Uri) savedInstanceState.getParcelable("Kesogo.Intent.Key.PHOTO_URI"));

			edtContent.setText(tmpContent);
			if (!TextUtils.isEmpty(pic)) {
				displayPhoto(pic);
			}
		} else {
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			String content;
			// A share from another app: plain text goes into the editor with the cursor at its
			// end, and an image stream is copied into the cache so that the copy becomes pic.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if ("text/plain".equals(type)) {
					content = intent.getExtras().getString(Intent.EXTRA_TEXT);
					LogUtils.i("Text", content);
					edtContent.setText(content);
					edtContent.setSelection(edtContent.getText().length());
				} else if (type.startsWith("image/")) {
					photoUri = intent
							.getParcelableExtra(Intent.EXTRA_STREAM);
					// importBitmapFile returns null if the stream cannot be opened or copied, and
					// displayPhoto then shows nothing.
					pic = importBitmapFile(photoUri);
					displayPhoto(pic);
					LogUtils.i("Uri", pic);
				}
			} else {
				// Any other launch may carry prefilled text in the CONTENT extra.
				content = intent.getStringExtra("Kesogo.Intent.Key.CONTENT");
				edtContent.setText(content);
				edtContent.setSelection(edtContent.getText().length());
			}

		}

	}

	/**
	 * Only the text, the picture path and the camera's Uri survive recreation.
	 */
	protected void onSaveInstanceState(android.os.Bundle outState) {
		outState.putString("Kesogo.Intent.Key.CONTENT", edtContent.getText()
				.toString());
		outState.putString("Kesogo.Intent.Key.PICTURE", pic);
		// pp.getUri() holds the Uri from the last camera intent, which is still needed if the
		// camera returns after recreation.
		outState.putParcelable("Kesogo.Intent.Key.PHOTO_URI", pp.getUri());
		super.onSaveInstanceState(outState);
	};

	void initView() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.go_new_weibo_actionbar);
		tvLength = (TextView) actionBar.getCustomView().findViewById(
				R.id.textView_length);

		edtContent = (GoAutoCompleteTextView) findViewById(R.id.editText_content);
		ivPhoto = (ImageView) findViewById(R.id.imageView);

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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.go_menu_new_weibo, menu);
		itemSend = (SendActionView) menu.findItem(R.id.menu_send)
				.getActionView();

		// Enabled for prefilled or restored text; GoTextWatcher keeps it so as the text changes.
		itemSend.setEnabled(edtContent.length() > 0);
		itemSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = edtContent.getText().toString();
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(
							context,
							"         (⊙_⊙)\n没有内容发不出哦",
							Toast.LENGTH_SHORT).show();
				} else {
					// The editor is locked and the button shows loading, but the screen finishes
					// at once; GoSendMsgService does the actual sending from the Task.
					edtContent.setEnabled(false);
					itemSend.setLoading(true);

					Task task = new Task();
					task.setContent(content);
					task.setPic(pic);
					task.setType("kesogo.action.SEND_TYPE_NEW_WEIBO");
					Intent intent = new Intent("kesogo.action.TASK_NEW_TASK");
					intent.setClass(context, GoSendMsgService.class);
					intent.putExtra("Kesogo.Intent.Key.TASK", task);
					context.startService(intent);

					finish();
				}

			}
		});

		return true;
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Every item, known or not, is reported as handled.
		return true;
	}

	private class GoTextWatcher implements TextWatcher {

		private int editStart;
		private int editEnd;
		private CheckInput checkInput = new CheckInput();
		private Context context;

		public GoTextWatcher(Context context) {
			this.context = context;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			try {
				// itemSend is null until the options menu is created, and text set in onCreate
				// reaches this method before then; the NullPointerException is swallowed for that
				// case.
				if (s.length() > 0) {
					itemSend.setEnabled(true);
				} else {
					itemSend.setEnabled(false);
				}
			} catch (NullPointerException e) {
			}
			// The selection is captured before cutting, so that cutToFit can locate the input that
			// was just typed.
			editStart = edtContent.getSelectionStart();
			editEnd = edtContent.getSelectionEnd();

			if (!checkInput.checkWeibolength(s.toString())) {
				Toast.makeText(context, R.string.error_weibo_length_overlay,
						Toast.LENGTH_SHORT).show();
				// Removes the input that pushed the length over the limit.
				int start = checkInput.cutToFit(s, editStart, editEnd);
				// setText triggers afterTextChanged again, this time with the shortened text.
				edtContent.setText(s);
				edtContent.setSelection(start);
			}

			// The remaining count is 140 minus the length measured by getWeibolength; for example,
			// a length of 40 shows 100.
			int length = 140 - checkInput.getWeibolength(s.toString());
			tvLength.setText(String.valueOf(length));
			TextHandler.hightlightContent(context, s);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so any existing picture stays.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:
				Uri uri = data.getData();
				pic = importBitmapFile(uri);
				displayPhoto(pic);
				break;
			case 101:
				// The camera wrote to the Uri that pp created, and its path is used directly with
				// no copy.
				photoUri = pp.getUri();
				pic = photoUri.getPath();
				displayPhoto(photoUri.getPath());
				break;
			case RESULT_IMAGE_PATH:
				// ImageHandler returns the edited file's path; it is shown by displayFitImage,
				// which does no subsampling.
				pic = data.getStringExtra("IMAGE_PATH");
				displayFitImage(pic);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Copies the content at the Uri into a new file under CACHE_IMAGE_PATH and returns that file's
	 * path only if FileUtil.copy reports success; otherwise, or if the Uri cannot be opened, it
	 * returns null.
	 */
	private String importBitmapFile(Uri photoUri) {
		InputStream from = null;
		File to;
		FileOutputStream out = null;
		String result = null;
		boolean fileResult;
		try {
			from = getContentResolver().openInputStream(photoUri);
			to = PhotoProcess.newPhotoFile(Constants.CACHE_IMAGE_PATH);
			out = new FileOutputStream(to);
			fileResult = FileUtil.copy(from, out);
			if (fileResult) {
				result = to.getPath();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void displayPhoto(String photoPath) {
		if (!TextUtils.isEmpty(photoPath)) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so the sample size can be chosen before
			// any pixels are decoded.
			opt.inJustDecodeBounds = true;
			Bitmap temp = BitmapFactory.decodeFile(photoPath, opt);
			LogUtils.i("Photo Property", "width=" + opt.outWidth + "; height="
					+ opt.outHeight + "; type=" + opt.outMimeType);

			// Zoom
			int zoomRate = 1;
			// The sample size is chosen from the width: a 3000 px wide photo gets 4 and decodes
			// about 750 px wide, and anything up to 1024 px keeps 1.
			if (opt.outWidth > 4096) {
				zoomRate = 8;
			} else if (opt.outWidth > 2048) {
				zoomRate = 4;
			} else if (opt.outWidth > 1024) {
				zoomRate = 2;
			}

			LogUtils.d("ZoomRate", String.valueOf(zoomRate));
			opt.inSampleSize = zoomRate;
			opt.inJustDecodeBounds = false;
			// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, with no alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			temp = BitmapFactory.decodeFile(photoPath, opt);
			LogUtils.i("Scaled Photo Size", "width=" + temp.getWidth()
					+ "; height=" + temp.getHeight());

			// Fit screen
			float windowWidth = this.getWindowManager()
					.getDefaultDisplay().getWidth();
			float bitmapWidth = temp.getWidth();
			// The ratio of screen width to decoded width, for example 1080 / 750 = 1.44, is passed
			// to BitmapProcess.zoomBitmap.
			float scale = windowWidth / bitmapWidth;
			LogUtils.i("Scale Rate", "windowWidth=" + windowWidth
					+ "; bitmapWidth=" + bitmapWidth + "; scale=" + scale);
			Bitmap bitmap = BitmapProcess.zoomBitmap(temp, scale);
			LogUtils.i("Diaplay Photo Size", "width=" + bitmap.getWidth()
					+ "; height=" + bitmap.getHeight());

			ivPhoto.setImageBitmap(bitmap);

		}
	}

	private void displayFitImage(String photoPath) {
		// The file is decoded at full size, with neither sampling nor a bounds pass, before it is
		// fitted to the screen width.
		Bitmap temp = BitmapFactory.decodeFile(photoPath, null);

		// Fit screen
		float windowWidth = this.getWindowManager()
				.getDefaultDisplay().getWidth();
		float bitmapWidth = temp.getWidth();
		float scale = windowWidth / bitmapWidth;
		LogUtils.i("Scale Rate", "windowWidth=" + windowWidth + "; bitmapWidth="
				+ bitmapWidth + "; scale=" + scale);
		Bitmap bitmap = BitmapProcess.zoomBitmap(temp, scale);
		LogUtils.i("Diaplay Photo Size", "width=" + bitmap.getWidth()
				+ "; height=" + bitmap.getHeight());

		ivPhoto.setImageBitmap(bitmap);
	}

	/**
	 * A public static class with a no-argument constructor, so the fragment manager can recreate
	 * it; it reads pic and imageChooserListener from its host GoNewWeibo.
	 */
	public static class ImageChooserDialog extends DialogFragment {

		public ImageChooserDialog() {
			setDialogType(DialogType.AlertDialog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getSupportActivity());
			builder.setTitle(R.string.choose_photo);
			// Remove the delete button if no image is attached.
			GoNewWeibo activity = (GoNewWeibo) getSupportActivity();
			if (TextUtils.isEmpty(activity.pic)) {
				builder.setItems(R.array.choose_photo, activity.imageChooserListener);
			} else {
				builder.setItems(R.array.choose_photo_n_delete,
						activity.imageChooserListener);
			}

			return builder.create();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView:
			// With no picture yet a tap adds one; with one, a tap edits it and a long press
			// changes or removes it.
			if (TextUtils.isEmpty(pic)) {
				new ImageChooserDialog().show(getSupportFragmentManager());
				break;
			}
			// An attached picture is opened in ImageHandler with its path; the edited path returns
			// under RESULT_IMAGE_PATH.
			Intent intent = new Intent();
			intent.setClass(context, ImageHandler.class);
			intent.setAction("kesogo.action.IMAGE_PROCESSING");
			intent.putExtra("IMAGE_PATH", pic);
			startActivityForResult(intent, RESULT_IMAGE_PATH);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the mention suggestions for the editor; getDataOnFirst and getData load nothing, so
	 * items change only through the filter.
	 */
	private class AtAdapter extends AbsAdapter<User> implements Filterable,
			AdapterView.OnItemClickListener {

		public AtAdapter(Context context) {
			super(context);
		}

		@Override
		public void getDataOnFirst() {
		}

		@Override
		public void getData() {
		}

		@Override
		public int getCount() {
			if (items != null && items.size() > 0) {
				// While there are suggestions, the inherited listView field is pointed at the
				// popup's list.
				listView = edtContent.getListPopup().getListView();
			}
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater
						.inflate(R.layout.go_mention_spinner_item, null);
				holder.ivAvatar = (ImageView) convertView
						.findViewById(R.id.imageView_avatar);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.textView_name);
				holder.tvRelationship = (TextView) convertView
						.findViewById(R.id.textView_relationship);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvName.setText(getItem(position).getName());

			if (getItem(position).getAvatar_large() != null
					&& holder.ivAvatar != null) {
				holder.ivAvatar.setTag(getItem(position).getAvatar_large());
				loadImage(holder.ivAvatar, Constants.CACHE_FRIENDS_AVATAR_PATH,
						getItem(position).getAvatar_large(),
						R.drawable.default_avatar_small);
			}
			return convertView;
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Results replace items; an empty result invalidates the list rather than
					// refreshing it.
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
					List<User> list = new ArrayList<User>();
					// Only the text after the last @ before the cursor is searched; it is turned
					// into lowercase pinyin and matched as a substring of each friend's
					// getPinyin().
					String search = getLastAtString(constraint.toString());
					if (!TextUtils.isEmpty(search)) {
						search = PinyinUtil.hanziToPinyin(search).toLowerCase(
								Locale.ENGLISH);
						List<User> friends = KesoGoApp.getInstance()
								.getUsers();
						for (User friend : friends) {
							if (friend.getPinyin().contains(search)) {
								list.add(friend);
							}
						}
					}
					results.values = list;
					results.count = list.size();
					return results;
				}
			};
			return filter;
		}

		private String getLastAtString(String text) {
			// The filter may run on text older than the live cursor.
			int textEnd = Math.min(edtContent.getSelectionStart(), text.length());
			String at = "@";
			// With no @ before the cursor an empty string is returned, which yields no
			// suggestions.
			final int index = text.substring(0, textEnd).lastIndexOf(at);
			if (index != -1) {
				return TextHandler.searchAt(text.substring(index, textEnd));
			} else {
				return "";
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LogUtils.d("Search At", "onItemClick");
			Editable content = edtContent.getText();
			String search = getLastAtString(content.toString());
			int endCursor = edtContent.getSelectionStart();
			// The search text just before the cursor is replaced by the name and a space; for
			// example, a cursor at 6 with search "zh" replaces positions 4 to 6.
			int startCursor = endCursor - search.length();
			content.replace(startCursor, endCursor, getItem(position).getName()
					+ " ");
			edtContent.setText(content);
			// The cursor goes to the end of the whole text, not just after the inserted name.
			edtContent.setSelection(edtContent.getText().toString().length());
		}
	}

	/**
	 * Caches the row's child views in the row's tag, so that a reused convertView skips
	 * findViewById.
	 */
	private static class ViewHolder {
		private ImageView ivAvatar;

		private TextView tvName;

		private TextView tvRelationship;
	}
}
