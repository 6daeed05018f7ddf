/*
 * Static helpers that return a scaled or rotated bitmap, built either through a Matrix with
 * filtering or through createScaledBitmap.
 */
package com.oblelix.go.engine;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片缩放与旋转
 */
public class BitmapProcess {
	public static Bitmap zoomBitmap(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		// Scaling by 0.5 turns a 200x100 bitmap into about 100x50.
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		// Because the bitmap is recreated through the matrix, a 90-degree turn swaps width and
		// height.
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
