/*
 * Builds an array adapter from the comments string array, using the spinner item layout for the
 * closed view and the dropdown item layout for open entries.
 */
package com.oblelix.go.activities.message;

import android.content.Context;
import android.os.Bundle;

import com.oblelix.go.R;
import com.oblelix.go.activities.BaseActivity;

import org.holoeverywhere.widget.ArrayAdapter;

public class GoComments_ extends BaseActivity {

	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(context,
				R.array.comments, R.layout.sherlock_spinner_item);
		arrayAdapter
				.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
	}

}
