/*
 * Downloads a list of image URLs into a cache directory on the SD card through a pool of five
 * threads, one task per missing file. It sends a progress message to the caller's Handler once per
 * URL, whether the file was already there or has just been fetched. Each task retries loadImage
 * until it succeeds or stop() clears the shared run flag. loadImage reads the whole response body
 * into memory and hands it to save, which writes the file.
 */
package com.oblelix.go.engine;

import android.os.Handler;

import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.MD5Util;
import com.oblelix.go.engine.utils.SystemUtil;
import com.oblelix.go.widgets.HomeAdapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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

public class ImagePreloader {
	private static final String ORIGINAL = "large";
	private static final String BMIDDLE = "bmiddle";
	private static final String THUMBNAIL = "thumbnail";
	private ExecutorService pool = null;
	/**
	 * Static, so stop() on any instance ends the retry loops of every instance's tasks. Volatile,
	 * as the pool threads read what the UI thread writes.
	 */
	private static volatile boolean run = false;

	public ImagePreloader() {
		setPool(Executors.newFixedThreadPool(5));
	}

	public synchronized void preload(final File savePath, List<String> urls, final Handler updata) {
		if (SystemUtil.isSDCardMounted()) {
			// Clears the whole directory once it holds more than 1000 files, so the cache is
			// emptied rather than growing past that count.
			if(SystemUtil.getFileCount(savePath) > 1000){
				SystemUtil.delAllFile(savePath);
			}
			if (!savePath.exists()) {
				savePath.mkdirs();
			}
			run = true;
			for (final String url : urls) {		
				// Takes the extension with its dot, from the last dot on, e.g. ".jpg", so each URL
				// must contain a dot. The file is named by the MD5Util encoding of the URL plus
				// that extension.
				final String extName = url.substring(url.lastIndexOf("."));
				final File file = new File(savePath,
						MD5Util.encode(url) + extName);
				if(!file.exists()){
					Callable<Boolean> task = new Callable<Boolean>() {
	
						@Override
						public Boolean call() {
							boolean isSucceed = false;
							// Retries with no delay while the download fails. The progress message
							// below is sent even when the loop ends through stop() without
							// success.
							while (!isSucceed && run) {
								isSucceed = loadImage(file, url);
								LogUtils.i("Save Image", isSucceed);
							}
							
							// cause ui to update.
							updata.sendEmptyMessage(HomeAdapter.MSG_ACTIONBAR_PROGRESS_PRIMARY);
							return isSucceed;
						}
	
					};
					FutureTask<Boolean> future = new FutureTask<Boolean>(task);
					getPool().submit(future);
				}else{
					updata.sendEmptyMessage(HomeAdapter.MSG_ACTIONBAR_PROGRESS_PRIMARY);
				}
			}
		}
	}

	public boolean loadImage(File file, String url) {
		boolean isSucceed = false;
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(10000);
			conn.connect();
			InputStream is = conn.getInputStream();
			int length = conn.getContentLength();
			// Without a Content-Length (-1) the body is read to its end.
			if (length < 0)
				length = Integer.MAX_VALUE;
			ByteArrayOutputStream imgData = new ByteArrayOutputStream();
			byte[] temp = new byte[512];
			int readLen = 0;
			int destPos = 0;
			// Reads in chunks of at most 512 bytes and never past the declared length, e.g. 1300
			// bytes can arrive as reads of 512, 512 and 276.
			while (destPos < length
					&& (readLen = is.read(temp, 0,
							Math.min(temp.length, length - destPos))) > 0) {
				imgData.write(temp, 0, readLen);
				destPos += readLen;
			}

			isSucceed = save(file, imgData.toByteArray());
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSucceed;
	}

	public boolean saveGif(File savePath, String name, byte[] data) {

		File file = new File(savePath, MD5Util.encode(name) + ".gif");

		if (!savePath.exists()) {
			savePath.mkdirs();
		}

		try {
			FileOutputStream fOut = new FileOutputStream(file);
			BufferedOutputStream bufferedOut = new BufferedOutputStream(fOut);
			bufferedOut.write(data);

			bufferedOut.flush();
			bufferedOut.close();
			fOut.flush();
			fOut.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Creates or overwrites file with data, and returns false if the file cannot be opened or
	 * written.
	 */
	public boolean save(File file, byte[] data) {
		try {
			FileOutputStream fOut = new FileOutputStream(file);
			BufferedOutputStream bufferedOut = new BufferedOutputStream(fOut);
			bufferedOut.write(data);
			bufferedOut.flush();
			bufferedOut.close();
			fOut.flush();
			fOut.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public ExecutorService getPool() {
		return pool;
	}

	public void setPool(ExecutorService pool) {
		this.pool = pool;
	}
	/**
	 * shutdownNow interrupts running tasks, and clearing run ends their retry loops. The pool is
	 * not recreated afterwards.
	 */
	public void stop(){
		pool.shutdownNow();
		run = false;
	}
}
