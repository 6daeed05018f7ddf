/*
 * Launch screen. It records the display resolution, then on each start opens GoFalls when the
 * stored token is valid and GoLogin otherwise, handing off through a Handler message and finishing
 * itself.
 */
package com.oblelix.go.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.oblelix.go.activities.falls.GoFalls;
import com.oblelix.go.engine.keeper.AccessTokenKeeper;
import com.oblelix.go.engine.keeper.DeviceParametersKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.Oauth2AccessToken;
import com.umeng.analytics.MobclickAgent;

public class LetUsGo extends BaseActivity {
	public static final int MSG_SET_PROGRESS_MAX = 101;
	public static final int MSG_SET_PROGRESS_PRIMARY = 102;
	private Oauth2AccessToken accessToken;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		MobclickAgent.onError(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();  
        int displayWidth = dm.widthPixels;   
        int displayHeight = dm.heightPixels;  
        LogUtils.i("Display Info",displayWidth+" X "+displayHeight);
        // Pixel size from the current display metrics, kept so other code can read it through the
        // keeper.
        DeviceParametersKeeper.keepDisplayResolution(displayWidth,
        		displayHeight);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// The intent is rebuilt on every start, so the destination follows the token as it is now.
		intent=new Intent();
		if (checkToken()) {
			intent.setClass(LetUsGo.this, GoFalls.class);
		} else {
			intent.setClass(LetUsGo.this, GoLogin.class);
		}
		// Even with zero delay, startActivity and finish run only after onStart returns, on a
		// later turn of the message queue.
		handler.sendEmptyMessageDelayed(0, 0);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			startActivity(intent);
			finish();
		}

	};
	
	private boolean checkToken() {
		accessToken = AccessTokenKeeper.readAccessToken();
		// Only isSessionValid decides the route.
		if (accessToken.isSessionValid()) {
			return true;
		} else {
			return false;
		}
	}
	   
}
