/*
 * Deletes a folder's contents through SystemUtil.delAllFile on a new thread and reports the
 * boolean result to the listener through a Handler on the calling thread's Looper.
 */
package com.oblelix.go.engine;

import android.os.Handler;
import android.os.Message;

import com.oblelix.go.engine.utils.SystemUtil;

import java.io.File;

public class FileEngine {
	public static void delAllFile(final File path, final OnDeleteListener listener) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.obj holds the boxed result set by the worker.
				listener.onDeleted((Boolean)msg.obj);
			}
		};

		new Thread() {
			public void run() {
				boolean result = SystemUtil.delAllFile(path);
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}.start();
	}

	public static interface OnDeleteListener {
		public void onDeleted(boolean result);
	}
}
