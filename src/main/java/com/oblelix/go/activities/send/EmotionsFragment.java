/*
 * Grid of emotions for the send screen. The adapter is built and filled in onCreate, before
 * onCreateView, and serves as both the grid's data source and its item click handler. getAdapter
 * exposes that same instance and returns null before onCreate.
 */
package com.oblelix.go.activities.send;

import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.oblelix.go.R;
import com.oblelix.go.widgets.EmotionsAdapter;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * 表情选择面板
 */
public class EmotionsFragment extends Fragment {
	private EmotionsAdapter adapter;

	/**
	 * Callback that receives the image span of a chosen emotion.
	 */
	public static interface OnEmotionClickListener {
		public void onClick(ImageSpan span);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new EmotionsAdapter(getSupportActivity());
		adapter.getDataOnFirst();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.go_emotions, container, false);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(adapter);
		return grid;
	}

	public EmotionsAdapter getAdapter() {
		return adapter;
	}
}
