/*
 * Builds intents for taking a photo into a new cache file or picking an image. The camera's output
 * Uri is kept in the instance until the result is handled.
 */
package com.oblelix.go.engine;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.oblelix.go.Constants;

import java.io.File;

/**
 * 拍照与从相册选图
 */
public class PhotoProcess {
	private Uri uri;

	/** 拍照，照片存入新文件，getUri 返回它 */
	public Intent intentCamare() {
		// Each call creates a new file name and replaces the Uri from any earlier call.
		uri = Uri.fromFile(newPhotoFile(Constants.CACHE_IMAGE_PATH));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}

	public Intent intentGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	public Uri getUri() {
		return uri;
	}

	/** 重建界面时放回拍照的 Uri */
	public void setUri(Uri uri) {
		this.uri = uri;
	}

	/**
	 * @return 目录下一个新的 jpg 文件
	 */
	public static File newPhotoFile(File dir) {
		if (!dir.exists())
			dir.mkdirs();
		// The name comes from the current milliseconds, so two calls in the same millisecond
		// produce the same file.
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
	}
}
