/*
 * Full-size image viewer: takes the URL from the intent extra and asks AsyncImageLoader for it,
 * with the image cache folder. The result is shown through imageLoaded, which hides the progress
 * bar and shows either the bitmap or a failure toast.
 */
package com.oblelix.go.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.engine.AsyncImageLoader;

import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;

/**
 * 查看大图：下载 "IMAGE_ORIGINAL_PIC_PATH" 指向的原图并缓存到图片目录
 */
public class BigPhoto extends BaseActivity implements AsyncImageLoader.ImageCallback {
	private ImageView ivPhoto;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_big_photo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ivPhoto = (ImageView) findViewById(R.id.imageView_photo);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		String url = getIntent().getStringExtra("IMAGE_ORIGINAL_PIC_PATH");
		// Without a URL the failure path runs at once and no load starts.
		if (url == null) {
			imageLoaded(null, null);
			return;
		}
		Bitmap bitmap = new AsyncImageLoader().loadDrawable(Constants.CACHE_IMAGE_PATH, url, this);
		// A non-null return is shown immediately; on null the progress bar stays until the loader
		// calls imageLoaded on this activity.
		if (bitmap != null)
			imageLoaded(bitmap, url);
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl) {
		progressBar.setVisibility(View.GONE);
		if (bitmap != null) {
			ivPhoto.setImageBitmap(bitmap);
		} else {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
		}
	}
}
