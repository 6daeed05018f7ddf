/*
 * Fixed storage locations under a KesoGo folder on external storage: a cache tree for images,
 * avatars, covers and downloaded packages, an emotion folder, and a vGo folder. Only File objects
 * are built here; no folder is created.
 */
package com.oblelix.go;

import android.os.Environment;

import java.io.File;

/**
 * 文件存放路径
 */
public class Constants {
	/**
	 * Resolved once, when the class is first loaded.
	 */
	private static final File BASE_PATH = new File(Environment.getExternalStorageDirectory(), "KesoGo");

	/** 缓存根目录，清除缓存时整个删除 */
	public static final File CACHE_BASE_PATH = new File(BASE_PATH, "cache");
	public static final File CACHE_IMAGE_PATH = new File(CACHE_BASE_PATH, "image");
	public static final File CACHE_FRIENDS_AVATAR_PATH = new File(CACHE_BASE_PATH, "friends_avatar");
	public static final File CACHE_OTHERS_AVATAR_PATH = new File(CACHE_BASE_PATH, "others_avatar");
	public static final File CACHE_COVER_PATH = new File(CACHE_BASE_PATH, "cover");
	public static final File CACHE_NEW_APK_PATH = new File(CACHE_BASE_PATH, "apk");
	/** 表情图片，以 phrase 为文件名 */
	public static final File EMOTION_PATH = new File(BASE_PATH, "emotion");
	/** 旧版本的数据目录 */
	public static final File OLD_BASE_PATH = new File(Environment.getExternalStorageDirectory(), "vGo");
}
