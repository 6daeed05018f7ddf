package com.oblelix.go.goweibosdk.utils;

import android.os.Bundle;

import com.oblelix.go.goweibosdk.WeiboParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Utility {
	/**
	 * @return "k1=v1&k2=v2"，值为 null 的参数跳过
	 */
	public static String encodeUrl(WeiboParameters parameters) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.getValue(i) == null)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(encode(parameters.getKey(i))).append('=').append(encode(parameters.getValue(i)));
		}
		return sb.toString();
	}

	/**
	 * 取出 url 中 ? 与 # 之后的参数
	 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int start = url.indexOf('?');
		if (start < 0)
			start = url.indexOf('#');
		if (start < 0)
			return values;
		for (String pair : url.substring(start + 1).split("[&#]")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.putString(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return values;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
