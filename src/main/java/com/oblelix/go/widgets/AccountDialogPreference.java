package com.oblelix.go.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.oblelix.go.activities.preference.GoPreference;

import org.holoeverywhere.preference.DialogPreference;

/**
 * 注销帐号：先确认，确认后交给 OnDialogPreferenceClickListener
 */
public class AccountDialogPreference extends DialogPreference {
	private GoPreference.OnDialogPreferenceClickListener listener;

	public AccountDialogPreference(Context context) {
		super(context);
	}

	public AccountDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && listener != null)
			listener.onDialogPreferenceClick(this);
	}

	public void setOnDialogPreferenceClickListener(GoPreference.OnDialogPreferenceClickListener listener) {
		this.listener = listener;
	}
}
