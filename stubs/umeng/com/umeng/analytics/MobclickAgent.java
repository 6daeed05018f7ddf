// Stand-in for Umeng's analytics SDK, which is not served here: analytics is not rebuilt, so
// every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
