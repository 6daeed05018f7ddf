/*
 * Downloads emotion pictures into Constants.EMOTION_PATH, one file per emotion, named by its
 * phrase. loadEmotion(List) queues a task for each missing file on the loader's own pool of five
 * threads, each task trying up to three downloads, and then shuts the pool down, so one loader
 * serves a single batch. Each path is checked to stay inside the emotion folder before it is
 * queued or written.
 */
package com.oblelix.go.engine;

import android.graphics.Bitmap;

import com.oblelix.go.Constants;
import com.oblelix.go.bean.Emotion;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class EmotionsLoader {
	
	private ExecutorService pool;

	public EmotionsLoader(){
		pool = Executors.newFixedThreadPool(5);
	}
	
    public interface EmotionCallback {
		public void emotionLoaded(Bitmap bitmap, String name);
	}
	
	public void loadEmotion(final List<Emotion> emotions) {
		if (!SystemUtil.isSDCardMounted()) {
			return;
		}
		
		for (final Emotion emotion : emotions) {
			final File file = new File(Constants.EMOTION_PATH, emotion.getPhrase());
			// Files already present are skipped, so a later call fetches only what is missing; a
			// phrase such as ../x that resolves outside the folder is skipped too.
			if (isInsideEmotionPath(file) && !file.exists()) {
				Callable<Boolean> task = new Callable<Boolean>() {
					public Boolean call() {
						boolean isSucceed = false;
						// a few tries, so an emotion that cannot be had does not hold a thread for good
						int tries = 0;
						// tries++ < 3 lets at most three attempts run: tries 0, 1 and 2 pass, and
						// 3 stops.
						while (!isSucceed && tries++ < 3) {
							isSucceed = loadEmotion(emotion.getUrl(), emotion.getPhrase());
							LogUtils.i("Save Emotion", isSucceed);
						}
						return isSucceed;
					}
				};
				FutureTask<Boolean> future = new FutureTask<Boolean>(task);
				pool.execute(future);
			}
		}
		// the queued loads still run; the threads end after them
		pool.shutdown();
	}
	
	/**
	 * Downloads url into a buffer of the announced length and saves it under name; returns false
	 * when the length is unknown, the download throws, or the save fails.
	 */
	public boolean loadEmotion(String url, String name) {
		boolean succeed = false;
		InputStream is;
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();

			int length = conn.getContentLength();

			if (length != -1) {
				byte[] imgData = new byte[length];
				byte[] temp = new byte[512];
				int readLen = 0;
				int destPos = 0;
				while ((readLen = is.read(temp)) > 0) {
					System.arraycopy(temp, 0, imgData, destPos, readLen);
					destPos += readLen;
				}
				succeed = saveEmotion(name, imgData);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return succeed;
	}
	
	/**
	 * Returns false without writing when name resolves outside the folder; the folder is created
	 * on demand before writing.
	 */
	public boolean saveEmotion(String name, byte[] data) {
		boolean succeed = false;
		File file = new File(Constants.EMOTION_PATH, name);
		if (!isInsideEmotionPath(file)) {
			return succeed;
		}

		if (!Constants.EMOTION_PATH.exists()) {
			Constants.EMOTION_PATH.mkdirs();
		}
		try {
			FileOutputStream fOut = new FileOutputStream(file);
			fOut.write(data);
			fOut.close();

			succeed = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return succeed;
	}

	/**
	 * Canonical paths resolve .. parts and links first; the separator is appended so that a
	 * sibling sharing the prefix, such as emotions2 beside emotions, is rejected. An error while
	 * resolving counts as outside.
	 */
	private static boolean isInsideEmotionPath(File file) {
		try {
			String base = Constants.EMOTION_PATH.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
