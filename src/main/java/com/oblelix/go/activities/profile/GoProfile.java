/*
 * Shows one user's profile. The user is either passed in as a Parcelable or fetched by screen
 * name, and network callbacks post messages to a Handler that drives the progress dialog, fills
 * the screen and updates follow state. dataAdapter is the single point where a loaded user reaches
 * the UI: it sets the bottom-bar counts, hosts GoProfileFragment and re-triggers options-menu
 * creation. The action, screen name and user are saved and restored across recreation, and the
 * menu stays empty until a load has succeeded.
 */
package com.oblelix.go.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.oblelix.go.R;
import com.oblelix.go.activities.BaseActivity;
import com.oblelix.go.activities.falls.GoFalls;
import com.oblelix.go.activities.send.GoNewWeibo;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.widgets.ProgressDialogIndeterminate;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Toast;

public class GoProfile extends BaseActivity {

	private static final String TAG = GoProfile.class.getName();

	/**
	 * Message codes are grouped by hundreds: 1xx for the UID step, 2xx for fetching the user and
	 * 4xx for the follow/unfollow result.
	 */
	private static final int MSG_START_GET_UID 		= 101;
	private static final int MSG_GET_UID_SUCCEEDED 	= 110;
	private static final int MSG_GET_UID_FAILED 		= 120;
	private static final int MSG_GET_USER_START 		= 201;
	private static final int MSG_GET_USER_SUCCEEDED 	= 210;
	private static final int MSG_GET_USER_FAILED 		= 220;
	
	private static final int MSG_FRIENDSHIP_CHANGE_SUCCEEDED = 410;
	private static final int MSG_FRIENDSHIP_CHANGE_FAILED 	   = 490;	
	
	private Context context;

	private String action;
	private User user = null;

	private String screen_name;

	private Button btnFollow;
	private Button btnFan;
	private Button btnFavorite;
	private View vBottomFuntion;
	private ImageView ivDividerMark;
	
	private FragmentManager fm;
	private FragmentTransaction ft;

	private ActionBar actionBar;
	private MenuItem menuRelationship;
	private OnBottomBarClickListener onBottomBarClickListener;
	
	private ProgressDialogIndeterminate progressDialog;

	/**
	 * Set only by dataAdapter; onCreateOptionsMenu checks it before reading user, so no menu is
	 * built while user may still be null.
	 */
	private boolean isLoadSucceed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_profile);
		context = this;

		initView();

		fm = getSupportFragmentManager();		
		onBottomBarClickListener = new OnBottomBarClickListener();

		// 还原数据
		if (savedInstanceState != null) {
			// After recreation, the user parcel is read back only for USER_READLY_MADE; for
			// USER_MENTION it is fetched again by screen_name.
			action = savedInstanceState.getString("kesogo.action");
			screen_name = savedInstanceState.getString("user_name");
			if (action.equals("kesogo.action.USER_READLY_MADE")) {
				user = savedInstanceState
						.getParcelable("Kesogo.Intent.Key.USER");
			}
		} else {
			Intent intent = getIntent();
			action = intent.getAction();
			screen_name = intent.getStringExtra("user_name");
			if (action.equals("kesogo.action.USER_READLY_MADE")) {
				user = intent.getParcelableExtra("Kesogo.Intent.Key.USER");
			}
		}

		// USER_MENTION always triggers a fetch by screen_name, while USER_READLY_MADE fetches only
		// when no user parcel arrived. Both fetch paths go through the Handler, so the dialog and
		// the request start from handleMessage.
		if (action.equals("kesogo.action.USER_MENTION")) {
			Message msg = handler.obtainMessage();
			msg.what = MSG_GET_USER_START;
			handler.sendMessage(msg);
		} else if (action.equals("kesogo.action.USER_READLY_MADE")) {
			if (user == null) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_GET_USER_START;
				handler.sendMessage(msg);
			} else {
				dataAdapter(user);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.d(TAG, "onPause");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(TAG, "onResume");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The user is saved even when it is still null; the restore step in onCreate decides
		// whether to use it.
		outState.putString("kesogo.action", action);
		outState.putString("user_name", screen_name);
		outState.putParcelable("Kesogo.Intent.Key.USER", user);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Compares the profile's numeric id with the logged-in account's stored UID to choose the
		// menu. Only the others' menu has the relationship item, so friendshipChange runs only
		// after menuRelationship has been set here.
		if (isLoadSucceed) {
			// 判断当前登录用户是否为GoProfile对应的用户，若为自己，加载特有的menu
			if (user.getId() == AccountKeeper.readUID(context)) {
				getSupportMenuInflater().inflate(R.menu.go_menu_profile_myself, menu);
			} else {
				getSupportMenuInflater().inflate(R.menu.go_menu_profile_others, menu);
				menuRelationship = menu.findItem(R.id.menu_relationship);
				friendshipChange();
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent();
			intent.setClass(this, GoFalls.class);
			// 回到GoFalls，并结束它之上的所有Activity
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.menu_at:
			if (user != null) {
				intent = new Intent();
				intent.setClass(context, GoNewWeibo.class);
				// Pre-fills the compose screen with "@name " so the new post starts by mentioning
				// this user.
				intent.putExtra("Kesogo.Intent.Key.CONTENT", "@" + user.getName() + " ");
				startActivity(intent);
			}
			break;
		case R.id.menu_relationship:
			// Sends unfollow when already following and follow otherwise. The outcome comes back
			// through FollowListener as MSG_FRIENDSHIP_CHANGE_SUCCEEDED, which flips the local
			// flag.
			if (user.isFollowing()) {
				WeiboAPIHelper.getInstance(context).friendshipsDestroy(String.valueOf(user.getId()),new FollowListener(context));
			} else {
				WeiboAPIHelper.getInstance(context).friendshipsCreate(String.valueOf(user.getId()),new FollowListener(context));
			}
			break;
		default:
			break;
		}

		return true;
	}

	private void initView() {

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		btnFollow = (Button) findViewById(R.id.button_follow);
		btnFan = (Button) findViewById(R.id.button_fan);
		btnFavorite = (Button) findViewById(R.id.button_favorite);
		
		
		vBottomFuntion = findViewById(R.id.linearLayout_profile_funtion);
		// INVISIBLE rather than GONE, so the bar keeps its space in the layout until dataAdapter
		// shows it with a slide-in animation.
		vBottomFuntion.setVisibility(View.INVISIBLE);
		ivDividerMark = (ImageView) findViewById(R.id.divider_mark);
	}

	/**
	 * Called either directly from onCreate with a ready-made user or from the Handler after a
	 * fetch. It sets isLoadSucceed first so the menu rebuild requested next can inflate. The
	 * favorite count and its divider appear only on the logged-in user's own profile.
	 */
	private void dataAdapter(User user) {

		isLoadSucceed = true;
		
		// Notify the OS to invoke the onCreatOptionsMenu()
		supportInvalidateOptionsMenu();
		
		if(user.getId() == AccountKeeper.readUID(context)){
			btnFavorite.setVisibility(View.VISIBLE);
			ivDividerMark.setVisibility(View.VISIBLE);
		}else{
			btnFavorite.setVisibility(View.GONE);
			ivDividerMark.setVisibility(View.GONE);
		}

		vBottomFuntion.setVisibility(View.VISIBLE);
		vBottomFuntion.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fragment_slide_bottom_enter));	
		

		// Each button shows its label followed by the count, e.g. a followers count of 12 gives
		// "粉丝 12".
		btnFan.setText("粉丝 " + user.getFollowers_count());
		btnFavorite.setText("收藏 " + user.getFavourites_count());
		btnFollow.setText("关注 " + user.getFriends_count());
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("Kesogo.Intent.Key.USER", user);
		
		//intent To GoProfileFragment
		GoProfileFragment goProfileFragment = GoProfileFragment.getInstance(bundle);
		// commitAllowingStateLoss lets this commit run even if the async fetch finishes after the
		// activity state was saved, where a plain commit would throw.
		getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_content, goProfileFragment).commitAllowingStateLoss();
		
		//Bottom Bar Button
		btnFan.setTag(bundle);
		btnFavorite.setTag(bundle);
		btnFollow.setTag(bundle);
		
		//Add Listener
		btnFan.setOnClickListener(onBottomBarClickListener);
		btnFavorite.setOnClickListener(onBottomBarClickListener);
		btnFollow.setOnClickListener(onBottomBarClickListener);	
	}

	/**
	 * Created as a field on the UI thread, so every listener callback that posts here has its UI
	 * work run on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_START_GET_UID:
				showDialog();
				break;
			case MSG_GET_UID_SUCCEEDED:
				// A successful UID step chains straight into the user fetch.
				handler.sendEmptyMessage(MSG_GET_USER_START);
				break;
			case MSG_GET_UID_FAILED:
				if (progressDialog != null) {
					progressDialog.dismissAllowingStateLoss();
				}
				Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_GET_USER_START:
				showDialog();
				// Looks the user up by screen_name, passing null for the first argument; the
				// result arrives through GetUserListener.
				WeiboAPIHelper.getInstance(context).getUser(null, screen_name,
						new GetUserListener(context));
				break;
			case MSG_GET_USER_SUCCEEDED:
				// The dialog exists only if showDialog ran, hence the null check before
				// dismissing.
				if (progressDialog != null)
					progressDialog.dismissAllowingStateLoss();
				user = (User) msg.obj;
				dataAdapter(user);
				break;
			case MSG_GET_USER_FAILED:
				if (progressDialog != null)
					progressDialog.dismissAllowingStateLoss();
				Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
				break;
				
			case MSG_FRIENDSHIP_CHANGE_SUCCEEDED:
				// The follow response is not parsed; success simply inverts the cached flag and
				// retitles the menu item. The toast then reads the new state, e.g. false to true
				// shows follow_succeed.
				user.setFollowing(!user.isFollowing());
				friendshipChange();
				
				if (user != null && user.isFollowing()) {
					Toast.makeText(context, R.string.follow_succeed, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.unfollow_succeed, Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_FRIENDSHIP_CHANGE_FAILED:
				// The flag was not flipped on failure, so still following means an unfollow was
				// attempted, which is why that case shows unfollow_failed.
				if (user != null && user.isFollowing()) {
					Toast.makeText(context, R.string.unfollow_failed, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.follow_failed, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Parses the response with fastjson into a User. It posts the user as the message object on
	 * success, and posts MSG_GET_USER_FAILED on a JSON, IO or API error.
	 */
	private class GetUserListener extends GoRequestListener {
		public GetUserListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			try {
				User user = new User(JSON.parseObject(response));
				if (null != user) {
					handler.sendMessage(handler.obtainMessage(
							MSG_GET_USER_SUCCEEDED, user));
				} else {
					handler.sendEmptyMessage(MSG_GET_USER_FAILED);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_GET_USER_FAILED);
			}
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
			handler.sendEmptyMessage(MSG_GET_USER_FAILED);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			handler.sendEmptyMessage(MSG_GET_USER_FAILED);
		}

	}

	/**
	 * Only a completed request posts back to the Handler; IO and API errors get just the base
	 * listener's handling.
	 */
	private class FollowListener extends GoRequestListener {
		public FollowListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			handler.sendEmptyMessage(MSG_FRIENDSHIP_CHANGE_SUCCEEDED);
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
		}
	}

	/**
	 * Titles the relationship item: following each other gives friend, following only one way
	 * gives following, and anything else gives none. It needs menuRelationship to have been set by
	 * onCreateOptionsMenu.
	 */
	private void friendshipChange() {
		if (user != null) {
			if (user.isFollow_me() && user.isFollowing()) {
				menuRelationship.setTitle(R.string.relationship_friend);
			} else if (user.isFollowing()) {
				menuRelationship.setTitle(R.string.relationship_following);
			} else {
				menuRelationship.setTitle(R.string.relationship_none);
			}
		}
	}
	
	private void showDialog() {
		// Each call creates a new dialog and replaces the reference, so later dismiss calls reach
		// only the most recent one.
		progressDialog = ProgressDialogIndeterminate.newInstance(0);
		progressDialog.show(getSupportFragmentManager());
	}
	
	/**
	 * Maps the tapped button's id to the follows, fans or favorites list fragment. It gives that
	 * fragment the user bundle from the tag and swaps it into the function container. The bundle
	 * and fragment fields are overwritten on every click.
	 */
	private class OnBottomBarClickListener implements View.OnClickListener{

		private Bundle bundle = null;

		private Fragment fragment = null;
		
		@Override
		public void onClick(View v) {
			
			bundle = (Bundle) v.getTag();
			// Buttons without a tag are ignored; tags are set only once dataAdapter has run.
			if(bundle!=null){
				//intent To Next Fragment by FragmentType
				switch (v.getId()) {
				case R.id.button_follow:
					fragment = Fragment.instantiate(context, GoProfileFollows.class.getName(), bundle);
					break;
				case R.id.button_fan:
					fragment = Fragment.instantiate(context, GoProfileFans.class.getName(), bundle);
					break;
				case R.id.button_favorite:
					fragment = Fragment.instantiate(context, GoProfileMark.class.getName(), bundle);
					break;
				default:
					break;
				}

				ft = fm.beginTransaction();
				// The first pair animates the push and the second pair animates the pop when back
				// is pressed.
				ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
						R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
				ft.replace(R.id.frameLayout_content_funtion, fragment);
				// Adding to the back stack makes back return to the previous content instead of
				// leaving the activity.
				ft.addToBackStack(null);
				ft.commit();
			}
		}
		
	}
	
}
