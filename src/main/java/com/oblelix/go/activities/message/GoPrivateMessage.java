/*
 * Fragment that only shows a fixed explanatory layout for the private message page; it keeps no
 * state.
 */
package com.oblelix.go.activities.message;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.oblelix.go.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * 私信页：接口中没有私信，只显示说明
 */
public class GoPrivateMessage extends Fragment {
	public static GoPrivateMessage getInstance() {
		return new GoPrivateMessage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.go_private_message, container, false);
	}
}
