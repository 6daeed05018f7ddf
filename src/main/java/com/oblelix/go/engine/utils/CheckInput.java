package com.oblelix.go.engine.utils;

/**
 * 微博字数检查：一个汉字算 1 个字，两个英文字符算 1 个字，不足 1 个按 1 个算
 */
public class CheckInput {
	public static final int MAX_LENGTH = 140;

	public boolean checkWeibolength(String text) {
		return getWeibolength(text) <= MAX_LENGTH;
	}

	public int getWeibolength(String text) {
		int halves = 0;
		for (int i = 0; i < text.length(); i++) {
			halves += text.charAt(i) < 128 ? 1 : 2;
		}
		return (halves + 1) / 2;
	}
}
