/*
 * Lets the user change the display font size in steps of 0.5. The saved size is read once in
 * onCreate. Each zoom tap changes the in-memory value, saves it through PreferenceKeeper and sends
 * a broadcast so other screens can refresh. Views are looked up in onCreateView and wired in
 * onViewCreated, which relies on that order.
 */
package com.oblelix.go.activities.falls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.oblelix.go.R;
import com.oblelix.go.engine.keeper.PreferenceKeeper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;

public class FontSizeSetting extends Fragment implements View.OnClickListener {

	private static final String TAG = FontSizeSetting.class.getName();

	/**
	 * This is the working copy of the size, for example 14 followed by two zoom-in taps gives 15.
	 */
	private float fontSizeCurrent;

	private Button btnZoomIn;
	private Button btnZoomOut;
	private Button btnDone;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fontSizeCurrent = PreferenceKeeper.readDisplayFontSize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.go_font_size_setting);
		btnZoomIn = (Button) view.findViewById(R.id.button_zoom_in);
		btnZoomOut = (Button) view.findViewById(R.id.button_zoom_out);
		btnDone = (Button) view.findViewById(R.id.button_done);
		return view;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		btnZoomIn.setOnClickListener(this);
		btnZoomOut.setOnClickListener(this);

		btnDone
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hiding keeps the fragment and fontSizeCurrent in the manager, so showing
						// it again reuses them. Committing with state loss allowed lets the hide
						// go through even after state has been saved.
						getFragmentManager().beginTransaction().hide(
								FontSizeSetting.this).commitAllowingStateLoss();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_zoom_in:
			fontSizeCurrent += 0.5;
			break;
		case R.id.button_zoom_out:
			fontSizeCurrent -= 0.5;
			break;
		}
		// The size is saved before the broadcast, so any receiver that reads the preference sees
		// the new value.
		PreferenceKeeper.keepDisplayFontSize(fontSizeCurrent);

		Intent intent = new Intent("kesogo.action.NOTIFYDATASETCHANGED");
		getActivity().sendBroadcast(intent);
	}

}
