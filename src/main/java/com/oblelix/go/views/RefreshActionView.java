package com.oblelix.go.views;

import android.content.Context;
import android.util.AttributeSet;

import com.oblelix.go.R;

/**
 * 刷新按钮，加载时显示进度
 */
public class RefreshActionView extends LoadActionView {
    public RefreshActionView(Context context) {
        this(context, null);
    }

    public RefreshActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setActionButtonImage(R.drawable.ic_action_refresh);
    }
}
