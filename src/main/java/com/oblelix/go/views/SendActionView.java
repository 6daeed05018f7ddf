/*
 * Load action view whose button shows the send icon; the shorter constructors chain to the
 * three-argument one, which sets the icon after the parent has inflated its views.
 */
package com.oblelix.go.views;

import android.content.Context;
import android.util.AttributeSet;

import com.oblelix.go.R;

public class SendActionView extends LoadActionView {

    public SendActionView(Context context) {
        this(context, null);
    }

    public SendActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setActionButtonImage(R.drawable.ic_action_send);
    }

}
