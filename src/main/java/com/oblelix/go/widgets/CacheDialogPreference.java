package com.oblelix.go.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 清除缓存：与注销一样，先确认，确认后交给 OnDialogPreferenceClickListener
 */
public class CacheDialogPreference extends AccountDialogPreference {
	public CacheDialogPreference(Context context) {
		super(context);
	}

	public CacheDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CacheDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
