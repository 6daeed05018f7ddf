/*
 * Shows a picture whose path comes in the IMAGE_PATH extra, lets the user turn it with menu items,
 * and on save writes it as a JPEG to a new cache file whose path goes back as the activity result.
 * displayPhoto decodes the file once, with a sample size picked from its width, into uploadImage.
 * rotate replaces that bitmap, and save compresses it. The ImageView only ever gets a copy scaled
 * to the window width, so rotate and save depend on displayPhoto having decoded uploadImage first.
 */
package com.oblelix.go.activities.send;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.activities.BaseActivity;
import com.oblelix.go.engine.BitmapProcess;
import com.oblelix.go.engine.PhotoProcess;
import com.oblelix.go.engine.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageHandler extends BaseActivity {

	private ImageView ivPhoto;
	/**
	 * Path read from the launching intent; it is only used for the first decode.
	 */
	private String pic;
	/**
	 * Working bitmap that is rotated and saved; the view shows a scaled copy, so display scaling
	 * never reaches the saved file.
	 */
	private Bitmap uploadImage;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_image_handler);
		initView();
	}

	private void initView() {
		ivPhoto = (ImageView) findViewById(R.id.imageView);

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);

		Intent intent = getIntent();
		intent.getAction();
		pic = intent.getStringExtra("IMAGE_PATH");

		// Without a path nothing is decoded and the view stays empty.
		if (pic != null) {
			displayPhoto(pic);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.go_menu_image_handler, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaving by home returns no path, the same as a failed save.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.rotate_left:
			// Each menu id maps to a signed quarter turn passed to rotate.
			rotate(-90);
			break;
		case R.id.rotate_right:
			rotate(90);
			break;
		case R.id.save:
			// New target file from PhotoProcess under the cache image path; the source file is
			// left untouched.
			File file = PhotoProcess.newPhotoFile(Constants.CACHE_IMAGE_PATH);
			OutputStream os;
			// Stays false if the file cannot be opened or written, so the caller then gets
			// RESULT_CANCELED and no path.
			boolean isSucceed = false;
			try {
				os = new FileOutputStream(file);
				// Quality 100 is the maximum. The result carries a path only when compress reports
				// success and the file is closed.
				isSucceed = uploadImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				isSucceed = false;
			}
			if (isSucceed) {
				Intent intent = new Intent();
				intent.putExtra("IMAGE_PATH", file.getPath());
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		default:
			break;
		}
		// Handled here: false would have the item dispatched a second time, turning twice.
		return true;
	}

	// / 显示图片
	private void displayPhoto(String photoPath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// 获取到这个图片的原始宽度和高度
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, opt);
		LogUtils.i("Photo Property", "width=" + opt.outWidth + "; height="
				+ opt.outHeight + "; type=" + opt.outMimeType);
		// Only the width picks the sample size, and height is ignored. Example: a 3000-pixel-wide
		// photo passes the 2048 test, gets rate 4, and decodes about 750 wide, while a photo 1024
		// wide or narrower stays at rate 1.
		int zoomRate = 1;
		if (opt.outWidth > 4096)
			zoomRate = 8;
		else if (opt.outWidth > 2048)
			zoomRate = 4;
		else if (opt.outWidth > 1024)
			zoomRate = 2;
		LogUtils.d("ZoomRate", zoomRate + "");
		// 降低采样率
		opt.inSampleSize = zoomRate;
		opt.inJustDecodeBounds = false;
		// Four bytes per pixel, so the sample size above is what keeps large photos within memory.
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// 重新读入图片
		uploadImage = BitmapFactory.decodeFile(photoPath, opt);
		// A file that is gone or is no picture leaves nothing to edit.
		if (uploadImage == null) {
			finish();
			return;
		}
		LogUtils.i("Scaled Photo Size", "width=" + uploadImage.getWidth()
				+ "; height=" + uploadImage.getHeight());

		// Fits the shown copy to the window width and may enlarge it. Example: a 720 window and a
		// 750 bitmap give scale 0.96, while a 500 bitmap gives 1.44.
		float windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		float bitmapWidth = uploadImage.getWidth();
		float scale = windowWidth / bitmapWidth;
		LogUtils.i("Scale Rate", "windowWidth=" + windowWidth + "; bitmapWidth="
				+ bitmapWidth + "; scale=" + scale);
		Bitmap bitmap = BitmapProcess.zoomBitmap(uploadImage, scale);
		LogUtils.i("Diaplay Photo Size", "width=" + bitmap.getWidth()
				+ "; height=" + bitmap.getHeight());
		ivPhoto.setImageBitmap(bitmap);
	}

	/**
	 * Turns the working bitmap itself, so the saved JPEG carries every rotation, then redraws the
	 * view from it.
	 */
	private void rotate(float rotation) {
		uploadImage = BitmapProcess.rotateBitmap(uploadImage, rotation);
		// The scale is worked out again from the rotated bitmap's width, since a quarter turn can
		// change the width the view must fit.
		float windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		float bitmapWidth = uploadImage.getWidth();
		float scale = windowWidth / bitmapWidth;
		LogUtils.i("Scale Rate", "windowWidth=" + windowWidth + "; bitmapWidth="
				+ bitmapWidth + "; scale=" + scale);
		Bitmap bitmap = BitmapProcess.zoomBitmap(uploadImage, scale);
		LogUtils.i("Diaplay Photo Size", "width=" + bitmap.getWidth()
				+ "; height=" + bitmap.getHeight());
		ivPhoto.setImageBitmap(bitmap);
	}
}
