/*
 * Each call makes a new GifHelper, either to get a stream's frames, null unless read reports 0, or
 * only to test for a GIF.
 */
package com.oblelix.go.engine;

import java.io.InputStream;

public class CommonUtil {
	public static GifHelper.GifFrame[] getGif(InputStream is) throws OutOfMemoryError{
		GifHelper gifHelper = new GifHelper();
		if(gifHelper.read(is) == 0){
			return gifHelper.getFrames();
		}else{
			return null;
		}
	}
	
	public static boolean isGif(InputStream is){
		GifHelper gifHelper = new GifHelper();
		return gifHelper.isGif(is);
	}
}
