/*
 * Runs the sign-in flow. Tapping the login button builds an OAuth2 authorize URL and slides a web
 * fragment over the layout. AuthListener then gets the token bundle, stores the token and posts
 * the uid to a Handler. The Handler works as a small state machine: it shows a progress dialog,
 * requests the user profile, and on success opens GoFalls and finishes, while each failure code
 * logs out, dismisses the dialog and shows a toast. The request listeners only post message codes,
 * so all view work happens on the Handler's thread, and back() undoes the fragment step.
 */
package com.oblelix.go.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.actionbarsherlock.view.MenuItem;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.R;
import com.oblelix.go.activities.falls.GoFalls;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.AccountHelper;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.AccessTokenKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.GoWeibo;
import com.oblelix.go.goweibosdk.GoWeiboFragment;
import com.oblelix.go.goweibosdk.Oauth2AccessToken;
import com.oblelix.go.goweibosdk.WeiboAuthListener;
import com.oblelix.go.goweibosdk.WeiboDialogError;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.WeiboParameters;
import com.oblelix.go.goweibosdk.utils.Utility;
import com.oblelix.go.widgets.ProgressDialogIndeterminate;

import java.io.IOException;

import org.holoeverywhere.widget.Toast;

public class GoLogin extends BaseActivity {
	/**
	 * Handler message codes: the hundreds digit groups the uid step (1xx) and the profile step
	 * (2xx), and the last two digits tell start, success or failure.
	 */
	private static final int MSG_START_GET_UID = 101;
	private static final int MSG_GET_UID_SUCCEEDED = 110;
	private static final int MSG_GET_UID_FAILED = 120;
	private static final int MSG_GET_USER_DATA_SUCCEEDED = 210;
	private static final int MSG_GET_USER_DATA_FAILED = 220;
	private ImageButton btnLogin;
	private Context context;
	private GoWeibo weibo;
	/**
	 * Loaded from storage in onCreate and replaced in AuthListener.onComplete. GetUserListener
	 * passes it to AccountHelper.login together with the fetched user, so it must hold the new
	 * token by then.
	 */
	private Oauth2AccessToken accessToken;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private AuthListener authListener;
	private ProgressDialogIndeterminate progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the long overload selects the ActionBarSherlock window feature
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setSupportProgressBarIndeterminate(true);
		setContentView(R.layout.go_login);
		getSupportActionBar().hide();
		context = this;
		initView();
		fm = getSupportFragmentManager();
		weibo = GoWeibo.getInstance("YOUR_APP_KEY", "http://www.google.com.hk");
		authListener= new AuthListener();
		accessToken = AccessTokenKeeper.readAccessToken();
		btnLogin.setOnClickListener(new LoginOCL());
	}

	private class LoginOCL implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Parameters for the authorization-code request. The scope list is appended after
			// Utility.encodeUrl, so its commas never go through that encoder.
			WeiboParameters parameters= new WeiboParameters();
			parameters.add("client_id", GoWeibo.app_key);
			parameters.add("response_type", "code");
			parameters.add("redirect_uri", GoWeibo.redirecturl);
			parameters.add("display", "mobile");
			parameters.add("forcelogin", "true");
			String url = GoWeibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?"
					+ Utility.encodeUrl(parameters)+"&scope=friendships_groups_read,friendships_groups_write";
			// Without the INTERNET permission only a toast is shown, the fragment is not added and
			// the button stays visible.
			if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(context, "网络权限受阻", Toast.LENGTH_SHORT).show();
			} else {
				GoWeiboFragment fragment = GoWeiboFragment.newInstance(url);
				ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_left_exit,
						R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_right_exit);
				// The fragment is added and pushed on the back stack under GoWeiboFragment.TAG,
				// which onKeyDown looks up to choose between back() and finish().
				// commitAllowingStateLoss lets the commit go through even after state has been
				// saved. The button stays hidden until back() shows it again.
				ft.add(R.id.frameLayout_login, fragment, GoWeiboFragment.TAG);
				ft.addToBackStack(GoWeiboFragment.TAG);
				ft.commitAllowingStateLoss();
				btnLogin.setVisibility(View.INVISIBLE);
			}
		}

	}

	public class AuthListener implements WeiboAuthListener {

		AuthListener() {
		}

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid=values.getString("uid");
			// If the session check fails, nothing is posted: the web fragment stays up and no
			// dialog appears.
			accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
				AccountHelper.login(accessToken);
				// The uid from the bundle goes straight to MSG_GET_UID_SUCCEEDED, so this path
				// skips the GetUIDListener request.
				Message msg=handler.obtainMessage();
				msg.what=MSG_GET_UID_SUCCEEDED;
				msg.obj=uid;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(context,
					"登陆错误 : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(context, "取消登陆", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(context,
					"登陆异常 : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Created during field initialization, so it is bound to the looper of the thread that
	 * constructs the activity. The listeners post codes here instead of touching views from their
	 * callbacks.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the dialog and asks for the uid; the answer comes back as
			// MSG_GET_UID_SUCCEEDED or MSG_GET_UID_FAILED.
			case MSG_START_GET_UID:
				showDialog();
				WeiboAPIHelper.getInstance(context).getUID(new GetUIDListener(context));
				break;
			case MSG_GET_UID_FAILED:
				// A failure in either step undoes the AccountHelper.login(accessToken) made in
				// AuthListener.onComplete.
				AccountHelper.logout(context);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_GET_UID_SUCCEEDED:
				showDialog();
				// msg.obj carries the uid string from AuthListener or GetUIDListener; the null
				// argument is passed through as given.
				String uid=(String) msg.obj;
				WeiboAPIHelper.getInstance(context).getUser(uid,null, new GetUserListener(context));
				break;
			case MSG_GET_USER_DATA_FAILED:
				AccountHelper.logout(context);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(context, "获取用户资料失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_GET_USER_DATA_SUCCEEDED:
				if(progressDialog != null)
					progressDialog.dismiss();
				// Success replaces this screen with GoFalls, and finish() keeps Back in GoFalls
				// from returning here.
				Intent intent= new Intent();
				intent.setClass(GoLogin.this, GoFalls.class);
				startActivity(intent);
				finish();
				break;
			}
		}

	};

	private class GetUIDListener extends GoRequestListener {

		public GetUIDListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			LogUtils.d("response", response);
			try {
				// A response that is not JSON throws JSONException and becomes MSG_GET_UID_FAILED.
				// A parsed object with no uid key still posts success, with a null uid.
				JSONObject json=JSON.parseObject(response);
				String uid=json.getString("uid");
				LogUtils.d("UID", uid);
				Message msg=handler.obtainMessage();
				msg.what=MSG_GET_UID_SUCCEEDED;
				msg.obj=uid;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				handler.sendEmptyMessage(MSG_GET_UID_FAILED);
				e.printStackTrace();
			}
		}

		@Override
		public void onIOException(IOException e) {
			// The base class handles the error first, then the handler gets the failure code.
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_GET_UID_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_GET_UID_FAILED);
		}

	}

	private class GetUserListener extends GoRequestListener {

		public GetUserListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			try {
				// A false result from AccountHelper.login is handled the same way as an unparsable
				// profile.
				User user = new User(JSON.parseObject(response));
				boolean isSucceed = AccountHelper.login(context, user, accessToken);
				if (isSucceed) {
					handler.sendEmptyMessage(MSG_GET_USER_DATA_SUCCEEDED);
				} else {
					handler.sendEmptyMessage(MSG_GET_USER_DATA_FAILED);
				}
			} catch (JSONException e) {
				handler.sendEmptyMessage(MSG_GET_USER_DATA_FAILED);
				e.printStackTrace();
			}
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_GET_USER_DATA_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_GET_USER_DATA_FAILED);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the web fragment while it is shown and otherwise closes the activity.
			// The method returns false, so the key is not reported as consumed.
			if (fm.findFragmentByTag(GoWeiboFragment.TAG) != null) {
				back();
			} else {
				finish();
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			return true;
		}
		return false;
	}

	public void back() {
		// Turns off the progress indicator and any action bar shown while the fragment was up,
		// pops the fragment, and shows again the button that onClick hid.
		setSupportProgressBarIndeterminateVisibility(false);
		if (getSupportActionBar().isShowing()) {
			getSupportActionBar().hide();
		}
		fm.popBackStack();
		btnLogin.setVisibility(View.VISIBLE);
	}
	
	void initView(){
		btnLogin=(ImageButton)findViewById(R.id.button_login);
	}

	private void showDialog() {
		progressDialog = ProgressDialogIndeterminate
				.newInstance(R.string.dialog_message_login);
		progressDialog.show(getSupportFragmentManager());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public AuthListener getAuthListener() {
		// If setAuthListener was given null, a fresh listener is created here.
		if (authListener == null) {
			authListener = new AuthListener();
		}
		return authListener;
	}

	public void setAuthListener(AuthListener authListener) {
		this.authListener = authListener;
	}
	
}
