package com.oblelix.go.engine.utils;

import android.text.Editable;

/**
 * 微博字数检查：一个汉字算 1 个字，两个英文字符算 1 个字，不足 1 个按 1 个算
 */
public class CheckInput {
	public static final int MAX_LENGTH = 140;

	public boolean checkWeibolength(String text) {
		return getWeibolength(text) <= MAX_LENGTH;
	}

	/**
	 * Removes the input that pushed the text over the limit: the characters just before the
	 * cursor plus any selected text, or the end of the text when the cursor is at the start. As
	 * many go in one delete as the rest needs to fit.
	 *
	 * @return where the cursor goes, at the cut
	 */
	public int cutToFit(Editable s, int selectionStart, int selectionEnd) {
		int end = selectionStart > 0 ? selectionEnd : s.length();
		int start = (selectionStart > 0 ? selectionStart : end) - 1;
		String rest = s.subSequence(end, s.length()).toString();
		while (start > 0 && !checkWeibolength(s.subSequence(0, start) + rest))
			start--;
		s.delete(start, end);
		return start;
	}

	public int getWeibolength(String text) {
		int halves = 0;
		for (int i = 0; i < text.length(); i++) {
			halves += text.charAt(i) < 128 ? 1 : 2;
		}
		return (halves + 1) / 2;
	}
}
