/*
 * Runs one download: it probes the content length, decides whether to resume from stored per-part
 * progress, preallocates the file, starts one PartThread per part on the shared pool, and polls
 * every 200 ms to report the percentage. Each part writes only its own byte range and reports its
 * running total through engine.update. A failure in any part sets the shared failed flag, which
 * stops the other parts' loops and the poller. The stored progress for the URL is deleted once
 * every part finishes.
 */
package com.oblelix.go.engine.download.down;

import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 多线程下载任务：文件按线程数分段，每段一个线程用 Range 请求下载；各线程已下载的长度经
 * DLEngine 存入数据库，再次下载同一地址时从那里继续
 */
public class DLTask implements Runnable {
	public static final int ERROR_NETWORK = 1;
	public static final int ERROR_FILE = 2;

	private DLEngine engine;
	private int threadQut;
	private URL url;
	private File saveFile;
	private long fileSize;
	private volatile boolean failed;

	/**
	 * A malformed URL only marks the task as failed, and run then reports it as a network error.
	 * The file is named by the URL's MD5 when isEncrypt is set or no saveName is given.
	 */
	public DLTask(DLEngine engine, int threadQut, String url, File fileSaveDir, boolean isEncrypt, String saveName) {
		this.engine = engine;
		this.threadQut = threadQut;
		try {
			this.url = new URL(url);
		} catch (IOException e) {
			failed = true;
		}
		String name = (isEncrypt || saveName == null) ? MD5Util.encode(url) : saveName;
		this.saveFile = new File(fileSaveDir, name);
	}

	public URL getUrl() {
		return url;
	}

	@Override
	public void run() {
		DLListener listener = engine.getListener();
		try {
			if (failed)
				throw new IOException("bad url");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			fileSize = conn.getContentLength();
			conn.disconnect();
			// getContentLength returns -1 when the length is unknown, and that is treated as a
			// network error.
			if (fileSize <= 0)
				throw new IOException("no content length");
		} catch (IOException e) {
			e.printStackTrace();
			listener.onDownloadError(ERROR_NETWORK, engine);
			return;
		}

		String key = url.toString();
		Map<Integer, Long> data = engine.getData();
		Map<Integer, Long> cache = engine.getCache(key);
		data.clear();
		// Resumes only when the stored part count equals threadQut and the file exists at full
		// length. Otherwise every part restarts at 0 and fresh progress rows are stored.
		if (cache.size() == threadQut && saveFile.exists() && saveFile.length() == fileSize) {
			data.putAll(cache);
		} else {
			for (int i = 1; i <= threadQut; i++)
				data.put(i, 0L);
			engine.delete(key);
			engine.save(key);
		}

		try {
			saveFile.getParentFile().mkdirs();
			RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
			raf.setLength(fileSize);
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
			listener.onDownloadError(ERROR_FILE, engine);
			return;
		}

		// Ceiling division: a 10-byte file with 3 threads gives block 4 and the parts [0,4), [4,8)
		// and [8,10).
		long block = (fileSize + threadQut - 1) / threadQut;
		PartThread[] parts = new PartThread[threadQut];
		for (int i = 1; i <= threadQut; i++) {
			parts[i - 1] = new PartThread(i, (i - 1) * block, Math.min(i * block, fileSize));
			DLEngine.pool.execute(parts[i - 1]);
		}

		int lastPercent = -1;
		boolean done = false;
		while (!done && !failed) {
			done = true;
			long downloaded = 0;
			for (PartThread part : parts) {
				done &= part.finished;
				// Reads the engine's shared map, whose entries each part advances through
				// engine.update.
				downloaded += data.get(part.threadId);
			}
			// For example, 512 of 2048 bytes gives 25, and the listener is called only when this
			// value changes.
			int percent = (int) (downloaded * 100 / fileSize);
			if (percent != lastPercent) {
				lastPercent = percent;
				listener.onDownloadPercent(String.valueOf(percent), engine);
			}
			if (!done) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// An interrupt stops the polling and is reported the same way as a part
					// failure.
					failed = true;
				}
			}
		}
		if (failed) {
			listener.onDownloadError(ERROR_NETWORK, engine);
		} else {
			engine.delete(key);
			listener.onDownloadFinish(engine);
		}
	}

	/** 下载 [start, end) 这一段 */
	private class PartThread implements Runnable {
		private int threadId;
		private long start, end;
		private volatile boolean finished;

		PartThread(int threadId, long start, long end) {
			this.threadId = threadId;
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			long downloaded = engine.getData().get(threadId);
			// When resuming, the stored length shifts the start, so a part at [4,8) with 2 bytes
			// already done requests from 6.
			long from = start + downloaded;
			if (from < end) {
				try {
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// An HTTP Range end is inclusive, hence end - 1.
					conn.setRequestProperty("Range", "bytes=" + from + "-" + (end - 1));
					InputStream is = conn.getInputStream();
					// "rwd" mode writes file content synchronously to storage on each write.
					RandomAccessFile raf = new RandomAccessFile(saveFile, "rwd");
					raf.seek(from);
					byte[] buffer = new byte[8192];
					int len;
					while (!failed && from < end && (len = is.read(buffer)) > 0) {
						// Clips the write so a server sending past the range cannot overwrite the
						// next part.
						len = (int) Math.min(len, end - from);
						raf.write(buffer, 0, len);
						from += len;
						downloaded += len;
						engine.update(threadId, downloaded);
					}
					raf.close();
					is.close();
					conn.disconnect();
					// A stream that ends early counts as a failure of the whole download.
					if (from < end)
						throw new IOException("incomplete part " + threadId);
				} catch (IOException e) {
					LogUtils.e("DLTask", e);
					failed = true;
				}
			}
			// Set on success, on failure and when nothing was left to fetch, so the poller's done
			// check always completes.
			finished = true;
		}
	}
}
