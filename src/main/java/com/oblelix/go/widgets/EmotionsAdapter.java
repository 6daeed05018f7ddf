/*
 * Supplies cells of emotion images and turns a tap into an ImageSpan for the listener set through
 * setOnEmotionClickListener. getDataOnFirst reads the emotion table on a worker thread, and
 * handler replaces items with the whole result at once. getData does nothing, so there is no
 * paging. Each cell's image is decoded from the file named by the emotion's phrase under
 * EMOTION_PATH.
 */
package com.oblelix.go.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.oblelix.go.Constants;
import com.oblelix.go.KesoGoApp;
import com.oblelix.go.R;
import com.oblelix.go.activities.send.EmotionsFragment;
import com.oblelix.go.bean.Emotion;
import com.oblelix.go.engine.utils.LogUtils;

import java.io.File;
import java.util.List;

public class EmotionsAdapter extends AbsAdapter<Emotion> implements AdapterView.OnItemClickListener {

	private EmotionsFragment.OnEmotionClickListener mOnEmotionClickListener;

	public EmotionsAdapter(Context context) {
		super(context);
	}

	/**
	 * Bound to the constructing thread's Looper; it replaces items rather than appending to it.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_SUCCEED:
				items = (List<Emotion>) msg.obj;
				notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	private static final int MSG_GET_DATA_FAILED = 999;
	private static final int MSG_GET_DATA_SUCCEED = 101;

	@Override
	public void getDataOnFirst() {
		new Thread() {

			public void run() {
				Cursor cursor = dbOperation.readEmotion(null);
				LogUtils.i("Emotions Count", cursor.getCount());
				// An empty table posts nothing, so items keep their previous content.
				if (cursor.getCount() > 0) {
					List<Emotion> temp = Emotion.constructEmotions(cursor);
					Message msg = handler.obtainMessage();
					msg.what = MSG_GET_DATA_SUCCEED;
					msg.obj = temp;
					handler.sendMessage(msg);
				}
				cursor.close();
			}
		}.start();
	}

	@Override
	public void getData() {

	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView ivEmotion;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_item_emotion, null);
			ivEmotion = (ImageView) convertView.findViewById(R.id.imageView_emotion);
		} else {
			// The method returns the ImageView itself rather than the inflated root, so a recycled
			// convertView is that ImageView and this cast holds.
			ivEmotion = (ImageView) convertView;
		}
		File file = new File(Constants.EMOTION_PATH, getItem(position).getPhrase());
		// a recycled cell shows no other emotion's image
		ivEmotion.setImageDrawable(null);
		// A missing or undecodable file leaves the cell blank.
		if (file.exists()) {
			try {
				Drawable drawable = Drawable.createFromPath(file.toString());
				if (drawable != null) {
					ivEmotion.setImageDrawable(drawable);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return ivEmotion;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = new File(Constants.EMOTION_PATH, getItem(position).getPhrase());
		if (file.exists()) {
			try {
				Drawable drawable = Drawable.createFromPath(file.toString());
				if (drawable != null) {
					int eCoefficient = KesoGoApp.getInstance().getResources()
							.getInteger(R.integer.emotion_coefficient);
					// The size is the intrinsic size times the resource coefficient, e.g. 22x22
					// with coefficient 2 gives bounds of 44x44.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * eCoefficient, drawable.getIntrinsicHeight()
							* eCoefficient);
					// The phrase is the span's source text, so it can be recovered through
					// getSource().
					ImageSpan span = new ImageSpan(drawable, getItem(position).getPhrase(), ImageSpan.ALIGN_BASELINE);
					// Without a listener, the decoded span is discarded.
					if (mOnEmotionClickListener != null) {
						mOnEmotionClickListener.onClick(span);
					}
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadImage(ImageView imageView, File savePath, int defaultImageRes) {

	}

	private static final class ViewHolder {
		private ImageView ivEmotion;
	}

	public void setOnEmotionClickListener(EmotionsFragment.OnEmotionClickListener onEmotionClickListener) {
		this.mOnEmotionClickListener = onEmotionClickListener;
	}

}
