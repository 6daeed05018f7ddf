// Stand-in for Umeng's update service, which is not served here. update() asks the release
// server named by the system property "umeng.server" (GET <server>update answers
// {"version","version_code","update_log","path"}) and reports an update only when that
// version code is above the app's own. With no server set it reports no update.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class UmengUpdateAgent {
	private static UmengUpdateListener updateListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** This stand-in downloads nothing itself. */
	public static void setOnDownloadListener(Object listener) {
	}

	public static void update(final Context context) {
		final UmengUpdateListener listener = updateListener;
		final String server = System.getProperty("umeng.server");
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				int status = 1;
				UpdateResponse response = null;
				if (server != null) {
					try {
						JSONObject json = JSON.parseObject(read(new URL(server + "update").openStream()));
						int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
						if (json.getIntValue("version_code") > current) {
							response = new UpdateResponse();
							response.hasUpdate = true;
							response.version = json.getString("version");
							response.updateLog = json.getString("update_log");
							response.path = json.getString("path");
							status = 0;
						}
					} catch (Exception e) {
						status = 3;
					}
				}
				final int result = status;
				final UpdateResponse answer = response;
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onUpdateReturned(result, answer);
						}
					});
				}
			}
		}.start();
	}

	private static String read(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) > 0)
			out.write(buffer, 0, len);
		is.close();
		return out.toString("UTF-8");
	}
}
