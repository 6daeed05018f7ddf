package com.oblelix.go.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.oblelix.go.receiver.BootCompletedReceiver;

import org.holoeverywhere.preference.TimePreference;
import org.holoeverywhere.widget.TimePicker;

/**
 * 时间设置，摘要显示 HH:mm；改动后让接收器按新时间重新安排
 */
public class GoTimePreference extends TimePreference {
	public GoTimePreference(Context context) {
		super(context);
	}

	public GoTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoTimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String formatTime() {
		return String.format("%02d:%02d", getHour(), getMinute());
	}

	@Override
	public void onTimeSet(TimePicker timePicker, long time, int hour, int minute) {
		super.onTimeSet(timePicker, time, hour, minute);
		setSummary(formatTime());
		Intent intent = new Intent(getContext(), BootCompletedReceiver.class);
		intent.setAction(BootCompletedReceiver.ACTION_RESET);
		getContext().sendBroadcast(intent);
	}
}
