/*
 * Carries the version, update log and download path of an update response so they can be handed
 * between components as a Parcelable; the parcel constructor reads the three strings in the order
 * writeToParcel writes them.
 */
package com.oblelix.go.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.umeng.update.UpdateResponse;

/**
 * 新版本信息
 */
public class UmengUpdateInfo implements Parcelable {
	private String version;
	private String updateLog;
	private String path;

	public UmengUpdateInfo(UpdateResponse response) {
		version = response.version;
		updateLog = response.updateLog;
		path = response.path;
	}

	/**
	 * The read order must match writeToParcel, because all three fields are strings and a swapped
	 * pair would go unnoticed.
	 */
	public UmengUpdateInfo(Parcel source) {
		version = source.readString();
		updateLog = source.readString();
		path = source.readString();
	}

	public static final Parcelable.Creator<UmengUpdateInfo> CREATOR = new Parcelable.Creator<UmengUpdateInfo>() {
		@Override
		public UmengUpdateInfo createFromParcel(Parcel source) {
			return new UmengUpdateInfo(source);
		}

		@Override
		public UmengUpdateInfo[] newArray(int size) {
			return new UmengUpdateInfo[size];
		}
	};

	public String getVersion() {
		return version;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	/** apk 的下载地址 */
	public String getPath() {
		return path;
	}

	/** 下载地址的文件名 */
	public String getApkName() {
		// Keeps whatever follows the last slash, so "a/b/app.apk" gives "app.apk". A path with no
		// slash is returned whole, since lastIndexOf gives -1.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(version);
		dest.writeString(updateLog);
		dest.writeString(path);
	}
}
