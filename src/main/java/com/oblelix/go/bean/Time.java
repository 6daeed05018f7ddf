/*
 * Holds a status time as milliseconds since the epoch, parsed once from the API's created_at text.
 * It is turned back into relative or absolute text for display, formatted in the default time
 * zone.
 */
package com.oblelix.go.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 微博时间，例如 "Tue May 31 17:46:55 +0800 2011"
 */
public class Time implements Parcelable {
	private static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;

	private long millis;

	/**
	 * 无法解析的时间（包括 null）记为 0
	 */
	public Time(String createdAt) {
		try {
			// For "Tue May 31 17:46:55 +0800 2011", the parts are weekday, month name, day, time,
			// offset and year, so the offset gives the zone GMT+0800.
			String[] parts = createdAt.split(" ");
			String[] hms = parts[3].split(":");
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + parts[4]));
			// clear() zeroes every field, milliseconds included, before set.
			calendar.clear();
			calendar.set(Integer.parseInt(parts[5]),
					Integer.parseInt(TimeBase.getInstance().getMonth().get(parts[1])),
					Integer.parseInt(parts[2]), Integer.parseInt(hms[0]),
					Integer.parseInt(hms[1]), Integer.parseInt(hms[2]));
			millis = calendar.getTimeInMillis();
		} catch (RuntimeException e) {
			millis = 0;
		}
	}

	public Time(Parcel source) {
		millis = source.readLong();
	}

	public static final Parcelable.Creator<Time> CREATOR = new Parcelable.Creator<Time>() {
		@Override
		public Time createFromParcel(Parcel source) {
			return new Time(source);
		}

		@Override
		public Time[] newArray(int size) {
			return new Time[size];
		}
	};

	/**
	 * 相对时间：刚刚、N分钟前、N小时前、昨天 HH:mm、MM-dd HH:mm，往年为 yyyy-MM-dd HH:mm
	 */
	public String howLong() {
		long now = System.currentTimeMillis();
		long diff = now - millis;
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// A future time also has diff below one minute, so it shows as just now.
		if (diff < MINUTE)
			return "刚刚";
		if (diff < HOUR)
			return diff / MINUTE + "分钟前";
		// Within an hour the minutes branch wins, even across midnight; a time 3 hours ago today
		// gives "3小时前".
		if (millis >= today.getTimeInMillis())
			return diff / HOUR + "小时前";
		if (millis >= today.getTimeInMillis() - 24 * HOUR)
			return String.format("昨天 %tH:%<tM", millis);
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		// An unparsed time of 0 falls through to the full date form.
		if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR))
			return String.format("%tm-%<td %<tH:%<tM", millis);
		return createdAt();
	}

	/**
	 * @return yyyy-MM-dd HH:mm
	 */
	public String createdAt() {
		return String.format("%tY-%<tm-%<td %<tH:%<tM", millis);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(millis);
	}
}
