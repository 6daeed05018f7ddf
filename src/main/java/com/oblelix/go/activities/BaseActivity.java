package com.oblelix.go.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.oblelix.go.engine.keeper.PreferenceKeeper;

import org.holoeverywhere.app.Activity;

/**
 * 所有界面的基类，按设置开启硬件加速
 */
public abstract class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 11 && PreferenceKeeper.readHardwareAcceleration()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}
}
