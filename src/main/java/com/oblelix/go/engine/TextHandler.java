/*
 * Styles post text: mentions, topics and links get one highlight colour, optionally with click
 * actions, and a bracketed emotion name becomes an image when a file of that exact name exists.
 * highlight runs the four patterns in a fixed order over the same Spannable. The Editable variant
 * removes old colour spans first, so re-highlighting while typing does not stack them.
 */
package com.oblelix.go.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.oblelix.go.Constants;
import com.oblelix.go.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 微博文字处理：@用户、#话题#、链接着色，[表情] 换成图片
 */
public class TextHandler {
	private static final int HIGHLIGHT_COLOR = 0xff2a7fc9;
	/**
	 * One name character: a CJK ideograph, a word character, an underscore or a hyphen.
	 */
	private static final String NAME = "[\u4e00-\u9fa5\\w_-]";
	private static final Pattern MENTION = Pattern.compile("@" + NAME + "+");
	private static final Pattern TOPIC = Pattern.compile("#[^#\\s]+#");
	private static final Pattern URL = Pattern.compile("https?://[\\w\\-./?&=%#:~+]+");
	private static final Pattern EMOTION = Pattern.compile("\\[[^\\[\\]\\s]+\\]");
	private static final Pattern OPEN_AT = Pattern.compile("^@(" + NAME + "*)$");

	public static SpannableString highlightContent(Context context, String text) {
		SpannableString ss = new SpannableString(text == null ? "" : text);
		highlight(context, ss, false);
		return ss;
	}

	/**
	 * 同 highlightContent，另外 @用户 打开其资料，链接用浏览器打开
	 */
	public static CharSequence highlightContentClickable(Context context, String text) {
		SpannableString ss = new SpannableString(text == null ? "" : text);
		highlight(context, ss, true);
		return ss;
	}

	/**
	 * 输入框中的文字，原地着色
	 */
	public static void hightlightContent(Context context, Editable s) {
		// Only colour spans are removed. Existing ImageSpans stay, and the emotion loop skips
		// ranges that already carry one, so emoticons are not duplicated.
		for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class))
			s.removeSpan(span);
		highlight(context, s, false);
	}

	/**
	 * @param atText 从最后一个 @ 到光标的文字，如 "@zh"
	 * @return @ 之后正在输入的名字，如 "zh"；不是在输入名字时为 ""
	 */
	public static String searchAt(String atText) {
		Matcher m = OPEN_AT.matcher(atText);
		// For example, "@zh" gives "zh", while "@" and "@a b" both give "".
		return m.matches() ? m.group(1) : "";
	}

	private static void highlight(final Context context, Spannable s, boolean clickable) {
		Matcher m = MENTION.matcher(s);
		while (m.find()) {
			color(s, m);
			if (clickable) {
				// Drops the leading "@", so "@tom" opens the profile for "tom".
				final String name = m.group().substring(1);
				s.setSpan(new TextClick() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent("kesogo.action.USER_MENTION");
						intent.setClassName(context, "com.oblelix.go.activities.profile.GoProfile");
						intent.putExtra("user_name", name);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		m = TOPIC.matcher(s);
		while (m.find())
			color(s, m);
		m = URL.matcher(s);
		while (m.find()) {
			color(s, m);
			if (clickable) {
				final String url = m.group();
				s.setSpan(new TextClick() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		m = EMOTION.matcher(s);
		while (m.find()) {
			// Skips a range that already has an image, which happens when an Editable is
			// highlighted again.
			if (s.getSpans(m.start(), m.end(), ImageSpan.class).length > 0)
				continue;
			// The file name is the whole match, brackets included, so "[smile]" is looked up under
			// that exact name.
			File file = new File(Constants.EMOTION_PATH, m.group());
			Drawable drawable = file.exists() ? Drawable.createFromPath(file.toString()) : null;
			if (drawable != null) {
				// The intrinsic size is multiplied by this integer resource, so a 20-pixel icon
				// with a coefficient of 2 is drawn at 40 pixels.
				int eCoefficient = context.getResources().getInteger(R.integer.emotion_coefficient);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * eCoefficient,
						drawable.getIntrinsicHeight() * eCoefficient);
				s.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static void color(Spannable s, Matcher m) {
		s.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static abstract class TextClick extends ClickableSpan {
		@Override
		public void updateDrawState(TextPaint ds) {
			// Replaces ClickableSpan's default drawing without calling super, so clickable spans
			// keep the highlight colour and get no underline.
			ds.setColor(HIGHLIGHT_COLOR);
		}
	}
}
