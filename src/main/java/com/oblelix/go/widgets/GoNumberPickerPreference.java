/*
 * Number-picker preference that, whenever its dialog closes, shows the value in minutes as its
 * summary and broadcasts a reset action to BootCompletedReceiver.
 */
package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.receiver.BootCompletedReceiver;

import org.holoeverywhere.preference.NumberPickerPreference;

public class GoNumberPickerPreference extends NumberPickerPreference {

	public GoNumberPickerPreference(Context context) {
		super(context);
	}

	public GoNumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoNumberPickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Runs first, so the summary reads the value as the superclass leaves it.
		super.onDialogClosed(positiveResult);
		LogUtils.i("GoTime", true);
		// positiveResult is not checked, so the summary and the broadcast happen on cancel too.
		setSummary(getValue() + " 分钟");
		
		// tell the receiver to reset the message receive interval
		Intent intent = new Intent(getContext(), BootCompletedReceiver.class);
		// An explicit component plus action targets only BootCompletedReceiver.
		intent.setAction(BootCompletedReceiver.ACTION_RESET);
		getContext().sendBroadcast(intent);
	}
}
