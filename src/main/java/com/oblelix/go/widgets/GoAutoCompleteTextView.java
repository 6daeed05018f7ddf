package com.oblelix.go.widgets;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.ListPopupWindow;

import java.lang.reflect.Field;

/**
 * 带 @ 提示的输入框。选中一项时由适配器自己替换 @ 后的文字，所以这里不替换整段文字
 */
public class GoAutoCompleteTextView extends AutoCompleteTextView {
	public GoAutoCompleteTextView(Context context) {
		super(context);
	}

	public GoAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return 提示列表所在的弹出窗口
	 */
	public ListPopupWindow getListPopup() {
		try {
			Field field = AutoCompleteTextView.class.getDeclaredField("mPopup");
			field.setAccessible(true);
			return (ListPopupWindow) field.get(this);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void replaceText(CharSequence text) {
	}
}
