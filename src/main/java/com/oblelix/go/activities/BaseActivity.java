/*
 * Base for the app's activities: turns on window hardware acceleration when the user preference
 * allows it, and closes the screen on the action bar home button unless a subclass handles that
 * item first.
 */
package com.oblelix.go.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.engine.keeper.PreferenceKeeper;

import org.holoeverywhere.app.Activity;

/**
 * 所有界面的基类：按设置开启硬件加速；子类未处理的 home（向上）按钮关闭界面
 */
public abstract class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag exists only from Honeycomb on, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PreferenceKeeper.readHardwareAcceleration()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
