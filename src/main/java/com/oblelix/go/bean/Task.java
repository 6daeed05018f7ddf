/*
 * Mutable description of one pending send job (a new status, comment, reply or repost), filled
 * through setters and carried between components as a Parcelable. getMD5 turns the full field set
 * into a fingerprint, so two tasks with the same values get the same one.
 */
package com.oblelix.go.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblelix.go.engine.utils.MD5Util;

/**
 * 待发送的任务：新微博、评论、回复或转发
 */
public class Task implements Parcelable {
	/** kesogo.action.SEND_TYPE_* */
	private String type;
	private String content;
	private String pic;
	private boolean alsoComment;
	private boolean alsoRepost;
	private String statusId;
	private String cid;

	public Task() {
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them; the two booleans travel as 1
	 * or 0.
	 */
	public Task(Parcel source) {
		type = source.readString();
		content = source.readString();
		pic = source.readString();
		alsoComment = source.readInt() == 1;
		alsoRepost = source.readInt() == 1;
		statusId = source.readString();
		cid = source.readString();
	}

	public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
		@Override
		public Task createFromParcel(Parcel source) {
			return new Task(source);
		}

		@Override
		public Task[] newArray(int size) {
			return new Task[size];
		}
	};

	/**
	 * @return 由各字段算出的标识，相同内容的任务相同
	 */
	public String getMD5() {
		// Fields are joined with | in a fixed order, and a null field appears as the text "null".
		// For type "a", content "hi" and everything else unset, the input is
		// "a|hi|null|false|false|null|null". Changing any field changes the hash.
		return MD5Util.encode(type + "|" + content + "|" + pic + "|" + alsoComment + "|" + alsoRepost + "|"
				+ statusId + "|" + cid);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public boolean isAlsoComment() {
		return alsoComment;
	}

	public void setAlsoComment(boolean alsoComment) {
		this.alsoComment = alsoComment;
	}

	public boolean isAlsoRepost() {
		return alsoRepost;
	}

	public void setAlsoRepost(boolean alsoRepost) {
		this.alsoRepost = alsoRepost;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(content);
		dest.writeString(pic);
		dest.writeInt(alsoComment ? 1 : 0);
		dest.writeInt(alsoRepost ? 1 : 0);
		dest.writeString(statusId);
		dest.writeString(cid);
	}
}
