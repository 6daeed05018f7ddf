/*
 * Model of a favourites tag with its id and count, parsed from a JSON array or passed as a
 * Parcelable; only the tag text has a getter.
 */
package com.oblelix.go.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏的标签
 */
public class Tag extends Base implements Parcelable {
	private long id;
	private String tag;
	private int count;

	public Tag(JSONObject json) {
		id = getLong(getString(json, "id"));
		tag = getString(json, "tag");
		// count is converted from its string form through Base.getInt.
		count = getInt(getString(json, "count"));
	}

	public Tag(Parcel source) {
		id = source.readLong();
		tag = source.readString();
		count = source.readInt();
	}

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		@Override
		public Tag createFromParcel(Parcel source) {
			return new Tag(source);
		}

		@Override
		public Tag[] newArray(int size) {
			return new Tag[size];
		}
	};

	/**
	 * @param jsonString 标签数组的 JSON 文本
	 */
	public static List<Tag> constructTags(String jsonString) {
		JSONArray array = getJSONArray(jsonString);
		// Unlike the other list builders, this one always returns a list: text that is not an
		// array gives an empty one.
		List<Tag> tags = new ArrayList<Tag>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				// An element that throws JSONException is logged and skipped.
				try {
					tags.add(new Tag(array.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return tags;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order id, tag, count must match the Parcel constructor.
		dest.writeLong(id);
		dest.writeString(tag);
		dest.writeInt(count);
	}
}
