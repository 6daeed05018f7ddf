/*
 * Loads pictures and GIF frames by url, from a saved file when the SD card is mounted and that
 * file exists, else from the network on a pool of five threads. loadDrawable looks in a map of
 * soft references keyed by url first, then the file, then the network; loadGif has no such map.
 * Results come back through a Handler made on the caller's thread, which therefore needs a Looper,
 * and the callback runs there. Downloads are saved under the given folder with a name derived from
 * the url, and threadList keeps a url from being queued again while its download is pending.
 */
package com.oblelix.go.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.MD5Util;
import com.oblelix.go.engine.utils.SystemUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

	private ExecutorService pool;
	// Both are changed by the pool threads as well as the UI thread.
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * Urls with a download queued or running; each task removes its url after sending its result.
	 */
	private List<String> threadList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Shared loader from getInstance; the public constructor can still make others, each with its
	 * own pool and cache.
	 */
	private static AsyncImageLoader instance;
	
	public static AsyncImageLoader getInstance(){
		if(instance == null){
			instance = new AsyncImageLoader();
		}
		return instance;
	}
	
	public AsyncImageLoader(){
		pool = Executors.newFixedThreadPool(5);
	}
	
	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	public interface GifCallback {
		public void gifLoaded(GifHelper.GifFrame[] frames, String url);
	}
	
	/**
	 * Sends the frames of gifUrl to gifCallback later and returns at once: a saved file is read on
	 * a new thread, a download runs on the pool. If the url is already being downloaded, no task
	 * is added and this gifCallback is never called.
	 */
	public void loadGif(final File savePath, final String gifUrl, final GifCallback gifCallback) {
		if (!savePath.exists()) {
			savePath.mkdirs();
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				gifCallback.gifLoaded((GifHelper.GifFrame[]) msg.obj, gifUrl);
			}
		};

		String extName = "";
		// Only an exact .jpg or .gif suffix is kept: x/a.gif gives .gif, while x/a.png or x/a.GIF
		// give none. The url needs a dot, since with none lastIndexOf returns -1 and substring
		// throws.
		if (gifUrl.substring(gifUrl.lastIndexOf(".")).equals(".jpg") || gifUrl.substring(gifUrl.lastIndexOf(".")).equals(".gif")) {
			extName = gifUrl.substring(gifUrl.lastIndexOf("."));
		}
		// The name depends only on the url, so a repeated url finds the file saved by the first
		// download.
		final File file = new File(savePath, MD5Util.encode(gifUrl) + extName); // 根据后缀名确定图片类型

		if (SystemUtil.isSDCardMounted() && file.exists()) {
			new Thread() {
				public void run() {
					try {
						FileInputStream is = new FileInputStream(file);
						GifHelper.GifFrame[] frames = CommonUtil.getGif(is);
						is.close();
						Message message = handler.obtainMessage(0, frames);
						handler.sendMessage(message);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			if(!threadList.contains(gifUrl)){
				// listed before the task runs, so the same url is not queued twice
				threadList.add(gifUrl);
				Thread thread = new Thread() {
					public void run() {
						InputStream is = loadGifFromUrl(file, gifUrl, SystemUtil.isSDCardMounted());
						GifHelper.GifFrame[] frames = CommonUtil.getGif(is);
						Message message = handler.obtainMessage(0, frames);
						handler.sendMessage(message);
						// Removed only after the reply is sent, so a call for the same url in the
						// meantime adds no second task.
						threadList.remove(gifUrl);
					}
				};
				pool.execute(thread);
			}
		}
	}

	/**
	 * Returns the cached bitmap, without calling back, when its soft reference still holds one;
	 * otherwise returns null and, if imageCallback is set, delivers the bitmap later. A saved file
	 * is decoded right here on the calling thread; only downloads go to the pool.
	 */
	public Bitmap loadDrawable(final File savePath, final String imageUrl, final ImageCallback imageCallback) {
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		
		// A reference the garbage collector has cleared counts as a miss, and the reload replaces
		// the entry.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				return softReference.get();
			}
		}

		if (imageCallback == null) {
			return null;
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};

		String extName = "";
		if (imageUrl.substring(imageUrl.lastIndexOf(".")).equals(".jpg") || imageUrl.substring(imageUrl.lastIndexOf(".")).equals(".gif")) {
			extName = imageUrl.substring(imageUrl.lastIndexOf("."));
		}

		final File file = new File(savePath, MD5Util.encode(imageUrl) + extName); // 根据后缀名确定图片类型
		
		// Decoded synchronously, yet replied through the Handler, so the callback runs on a later
		// turn of the caller's loop, after this call has returned null.
		if (SystemUtil.isSDCardMounted() && file.exists()) {
			Bitmap zoomedBitmap = zoomBitmap(file);
			imageCache.put(imageUrl, new SoftReference<Bitmap>(zoomedBitmap));
			Message message = handler.obtainMessage(0, imageCache.get(imageUrl).get());
			handler.sendMessage(message);
		} else {
			if(!threadList.contains(imageUrl)){
				// listed before the task runs, so the same url is not queued twice
				threadList.add(imageUrl);
				Thread thread = new Thread() {
					public void run() {
						// A failed download or decode gives null, which is still cached and sent
						// to the callback.
						Bitmap imgBitmap = loadImageFromUrl(file, imageUrl, SystemUtil.isSDCardMounted());
						imageCache.put(imageUrl, new SoftReference<Bitmap>(imgBitmap));
						if (imageCache != null && imageCache.containsKey(imageUrl)) {
							Message message = handler.obtainMessage(0, imageCache.get(imageUrl).get());
							handler.sendMessage(message);
							threadList.remove(imageUrl);
						}
					}
				};
				pool.execute(thread);
			}
		}
		return null;
	}

	/**
	 * Buffers the whole body in one array sized from Content-Length, writes it to file when
	 * needSave is set, and returns it as an in-memory stream. Returns null when the length is
	 * unknown (-1) or an IOException occurs, and nothing is saved then.
	 */
	public InputStream loadGifFromUrl(File file, String url, boolean needSave) {
		InputStream is;
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();

			int length = conn.getContentLength();

			if (length != -1) {
				// Chunks of up to 512 bytes are copied at destPos: a 1300-byte body read in full
				// chunks fills offsets 0, 512 and 1024.
				byte[] imgData = new byte[length];
				byte[] temp = new byte[512];
				int readLen = 0;
				int destPos = 0;
				while ((readLen = is.read(temp)) > 0) {
					System.arraycopy(temp, 0, imgData, destPos, readLen);
					destPos += readLen;
				}
				is.close();
				// The data read is what is decoded, saved or not.
				if (needSave) {
					save(file, imgData);
				}
				return new ByteArrayInputStream(imgData);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same download as loadGifFromUrl, but decoded through zoomBitmap(byte[]) and closed in
	 * finally; returns null on unknown length or on any of the caught failures.
	 */
	public Bitmap loadImageFromUrl(File file, String url, boolean needSave) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		InputStream is = null;

		try {
			myFileUrl = new URL(url);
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
				// Decoding comes first, yet the bytes are saved even when it gave null.
				bitmap = zoomBitmap(imgData);
				if (needSave) {
					save(file, imgData);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}finally{
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Overwrites file with data; returns true only when every write and close succeeds.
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
	
	/**
	 * 把Bitmap按比例缩小
	 */
	private Bitmap zoomBitmap(Bitmap bitmap) {
		// The factor is 2048 over the longer side: 4096x3000 gives 0.5, 1024x800 gives 2.0.
		int maxLenght = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
		float scale = 2048f / maxLenght;
		return BitmapProcess.zoomBitmap(bitmap, scale);
	}

	/**
	 * 把Bitmap按比例缩小
	 */
	private Bitmap zoomBitmap(File file) {
		// Two-pass decode: with inJustDecodeBounds only outWidth, outHeight and outMimeType are
		// filled, then calculateInSampleSize picks the step for the pixel decode, which needs the
		// flag cleared again.
		LogUtils.d("ZoomBitmap", "File");
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.toString(), opt);
		LogUtils.d("Photo Property", "width=" + opt.outWidth + "; height=" + opt.outHeight + "; type=" + opt.outMimeType);
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inSampleSize = calculateInSampleSize(opt);
		Bitmap bitmap = null;
		try {
			// An undecodable file makes decodeFile return null; the log line then throws
			// NullPointerException, caught here so that null is returned.
			bitmap = BitmapFactory.decodeFile(file.toString(), opt);
			LogUtils.d("Bitmap Property", "width=" + bitmap.getWidth() + "; height=" + bitmap.getHeight() + ";");
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return bitmap;
		
	}

	private Bitmap zoomBitmap(byte[] imgData) {
		LogUtils.d("ZoomBitmap", "ImgData");
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// Same two passes as the File version, over the downloaded bytes.
		BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
		LogUtils.d("Photo Property", "width=" + opt.outWidth + "; height=" + opt.outHeight + "; type=" + opt.outMimeType);
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inSampleSize = calculateInSampleSize(opt);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
			
			LogUtils.d("Bitmap Property", "width=" + bitmap.getWidth() + "; height=" + bitmap.getHeight() + ";");
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	
	/**
	 * Returns 1 unless the height exceeds 4096; then the longer side over 2048, rounded, at least
	 * 2. Example: 3000x5000 gives round(2.44) = 2 and 6000x9000 gives round(4.39) = 4, which
	 * decode about a quarter and a sixteenth of the pixels. Only the height decides whether to
	 * sample at all.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

        if (height > 4096) {  
            int max = Math.max(width, height);  
              
            if (max > 4096) {  
                inSampleSize = Math.round((float)max / 2048);  
				LogUtils.i("CalculateInSampleSize", inSampleSize);
				
                if(inSampleSize < 2){
                	inSampleSize = 2;
                }
				LogUtils.i("CalculateInSampleSize", inSampleSize);  
            }  
        }
        
		
		return inSampleSize;
	}

	/**
	 * Above 8 the estimate is rounded up to a multiple of 8: 3 gives 4, 8 stays 8, 9 gives 16, 17
	 * gives 24.
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			// round up to the next power of two
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * lowerBound is the smallest step keeping w*h/step² within maxNumOfPixels, upperBound the
	 * largest keeping both sides at least minSideLength; -1 turns either limit off. Example:
	 * 4000x3000 with 1,000,000 pixels gives ceil(sqrt(12)) = 4.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound;
		upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the two limits conflict, the pixel limit wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		// With no conflict, a set side limit returns upperBound; with only the pixel limit,
		// lowerBound.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	

}
