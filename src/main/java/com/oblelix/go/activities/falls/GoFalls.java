/*
 * Runs the main timeline screen with a sliding left menu. onCreate starts the background service,
 * finds the menu views and sets their listeners, and hides the offline-download and font-size
 * fragments. It also requests an update check and shows the signed-in user's cached name and
 * avatar. A fresh user fetch goes through GetUserListener, which saves the account and posts to
 * handler, and handler redraws through refreshUserData. Every fragment show or hide uses the
 * shared FragmentManager fm with a new transaction in the reused ft field. GoFallsReceiver reacts
 * to app broadcasts, and onDestroy unregisters it, stops the service and kills the process.
 */
package com.oblelix.go.activities.falls;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.oblelix.go.Constants;
import com.oblelix.go.KesoGoApp;
import com.oblelix.go.R;
import com.oblelix.go.activities.AtTest;
import com.oblelix.go.activities.BaseActivity;
import com.oblelix.go.activities.message.GoMessage;
import com.oblelix.go.activities.preference.GoPreference;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.activities.profile.GoProfileMark;
import com.oblelix.go.bean.UmengUpdateInfo;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.AccountHelper;
import com.oblelix.go.engine.AsyncImageLoader;
import com.oblelix.go.engine.BitmapProcess;
import com.oblelix.go.engine.EmotionsEngine;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.keeper.DeviceParametersKeeper;
import com.oblelix.go.engine.keeper.FeatureKeeper;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.FileUtil;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.SystemUtil;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.interfaces.OnOfflineStatusListener;
import com.oblelix.go.receiver.BootCompletedReceiver;
import com.oblelix.go.services.GoService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.IOException;

import net.simonvt.menudrawer.MenuDrawer;

import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class GoFalls extends BaseActivity implements OnOfflineStatusListener {
	private static final String TAG = "GoFalls";
	
	/**
	 * Message codes for handler. GetUserListener sends them from its callback so the view updates
	 * run in handleMessage instead of inside the request callback.
	 */
	private final static int MSG_GET_USER_SUCCEEDED = 210;
	private final static int MSG_GET_USER_FAILED = 220;

	private Context context;
	
	private SlidingPaneLayout slidingLayout;//侧滑菜单
	private ActionBarHelper actionBar;
	
	private ImageView ivAvatar;//头像
	private TextView tvName;//用户名
	
	private TextView btnSetting;//设置按钮
	private View menuComment, menuMention, menuPrivateMsg;//评论、提到我的、私信
	private View vAccount;//账户
	private CheckBox cbFavorite;//收藏
	
	private Button btnAt;
	
	private AsyncImageLoader imageLoader;
	
	private GoFallsReceiver receiver;
	
	/**
	 * refreshUserData sets uid from AccountKeeper, and the getUser calls read it, so
	 * refreshUserData must run before each fetch.
	 */
	private String uid,name;
	/**
	 * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
	 * always show the hint, because the current time is far more than 2000 ms past zero.
	 */
	private long exitTime = 0;
	private Toast mToast;
	
	private FragmentManager fm;
	/**
	 * Reassigned before every change, because a committed transaction cannot be used again.
	 */
	private FragmentTransaction ft;
	
	//离线下载窗口
	private OfflineStatus offlineStatus;
	
	//字体大小调节界面
	private FontSizeSetting fontSizeSetting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_timeline);
		this.context = GoFalls.this;
		imageLoader=new AsyncImageLoader();
		
		//启动后台服务
		Intent intentService=new Intent();
		intentService.setClass(this,GoService.class);
		startService(intentService);
				
		// The receiver registers itself in its constructor, so it is live from here until
		// onDestroy unregisters it.
		receiver=new GoFallsReceiver();
		
		// Must come before the visibility check and listener setup below, which use the views that
		// initView finds.
		this.initView();

		actionBar = new ActionBarHelper();
		// Shows the home button as up so the menu can be opened from the action bar;
		// onOptionsItemSelected handles that press.
		actionBar.init();
		
		deleteOldFile();
		
		com.umeng.common.Log.LOG = true;
		// The automatic popup is off, so updateListener decides whether UpdateDialog is shown.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(updateListener);
		UmengUpdateAgent.setOnDownloadListener(null);
		UmengUpdateAgent.update(context);
		
		//检查私信权限设置，没有权限就隐藏菜单
		if(!PreferenceKeeper.readPrivateMessage()){
			menuPrivateMsg.setVisibility(View.GONE);
		}
		
		//设置单击事件监听器
		btnSetting.setOnClickListener(sliderOnClickListener);
		menuComment.setOnClickListener(sliderOnClickListener);
		menuMention.setOnClickListener(sliderOnClickListener);
		menuPrivateMsg.setOnClickListener(sliderOnClickListener);
		vAccount.setOnClickListener(sliderOnClickListener);
		cbFavorite.setOnCheckedChangeListener(sliderOnCheckedChangeListener);
		btnAt.setOnClickListener(sliderOnClickListener);
		
		slidingLayout.setPanelSlideListener(new SliderListener());
		// FirstLayoutListener runs after the first layout, sets the home button from the pane's
		// real state, then removes itself.
		slidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new FirstLayoutListener());
				
		//设置后台接收提醒标志为前台运行
		KesoGoApp.getInstance().setNeedRecMsgOnRunning(true);

		/**
		 *判断微博提醒设置，开启就开启消息接收提醒。
		 */
		if(PreferenceKeeper.readMsgRecOnOff()){							
			// When the reminder setting is on, BootCompletedReceiver is told to turn reminders on.
			// onDestroy may send the matching turn-off.
			Intent intentMsgRec=new Intent(context,BootCompletedReceiver.class);
			intentMsgRec.setAction(BootCompletedReceiver.ACTION_TURN_ON);
			sendBroadcast(intentMsgRec);
		}
		
		// Sets uid, which the getUser call below needs, and shows the cached name and avatar at
		// once. The fetched data replaces them when handler gets MSG_GET_USER_SUCCEEDED.
		refreshUserData();
		//开启后台线程更新用户信息， 若用户改变了自己的头像，这样可以同步更新头像
		WeiboAPIHelper.getInstance(context).getUser(uid, null, new GetUserListener(context));
		
		//离线下载加载fragment
		this.fm = getSupportFragmentManager();
		// Both fragments are declared in the layout, so they are found by id and hidden in two
		// separate transactions. commitAllowingStateLoss lets each commit go through even after
		// state has been saved.
		this.offlineStatus = (OfflineStatus)fm.findFragmentById(R.id.fragment_offlineStatus);
		this.fontSizeSetting = (FontSizeSetting) fm.findFragmentById(R.id.fragment_fontSizeSetting);
		this.ft = fm.beginTransaction();
		//先隐藏
		ft.hide(this.offlineStatus).commitAllowingStateLoss();
		this.ft = fm.beginTransaction();
		ft.hide(this.fontSizeSetting).commitAllowingStateLoss();
		//表情引擎
		if(SystemUtil.isWifiAvailable(context)) {
			EmotionsEngine engine = new EmotionsEngine(context);
			engine.checkEmotions();
		}
		
		//显示捐赠请求
		if(!FeatureKeeper.readShowDonate()) {
			DonateDialog dialog = DonateDialog.newInstance();
			dialog.show(fm);
		}
	}
	

	
	/**
	 * Deletes the folder at OLD_BASE_PATH on an AsyncTask when it exists. The Boolean result is
	 * not read.
	 */
	private void deleteOldFile(){
		if(Constants.OLD_BASE_PATH.exists()){
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					return FileUtil.delete(Constants.OLD_BASE_PATH);
				}
				
			}.execute();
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
		//检查私信权限设置，有权限就显示
		menuPrivateMsg.setVisibility(PreferenceKeeper.readPrivateMessage()?View.VISIBLE:View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.d(TAG, "onDestroy");
		
		// Clears the cache of other users' avatars on a plain thread once it holds more than 1000
		// files. For example, 1001 files triggers the deletion and 1000 does not.
		if(SystemUtil.getFileCount(Constants.CACHE_OTHERS_AVATAR_PATH) > 1000){
			new Thread(){
				@Override
				public void run() {
					SystemUtil.delAllFile(Constants.CACHE_OTHERS_AVATAR_PATH);
				}
			}.start();
		}
		
		// Undoes the registration made in GoFallsReceiver's constructor.
		unregisterReceiver(receiver);
		stopService(new Intent(context,GoService.class));
		//设置后台接收提醒标志为前台不接收
		KesoGoApp.getInstance().setNeedRecMsgOnRunning(false);

		/**
		 *根据微博提醒设置状态，关闭系统接收服务，并把设置标志设为关闭。
		 */
		if(!PreferenceKeeper.readMsgRecOnOffIfExit()){									
			// When the exit setting is off, BootCompletedReceiver is told to turn reminders off.
			Intent intent = new Intent(this, BootCompletedReceiver.class);
			intent.setAction(BootCompletedReceiver.ACTION_TURN_OFF);
			sendBroadcast(intent);
		}
		
		// Ends the whole process, so every cleanup step above must come before this line.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogUtils.e(TAG, "onLowMemory");
	}
	
	//返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in order: an open pane is closed first, then a shown GoProfileMark is
		// removed, and only after that does exitApp run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//判断多级菜单是否打开状态
			if(slidingLayout.isOpen()){
				slidingLayout.closePane();
			}
			//右3
			else if(fm.findFragmentByTag(GoProfileMark.TAG) != null){
				// Popping the back stack removes GoProfileMark and brings the hidden timeline
				// back. Unchecking cbFavorite keeps the menu in step.
				fm.popBackStack();
				cbFavorite.setChecked(false);
			}
			else{
				exitApp();
			}
        }
		return false;
	}

	public void exitApp(){
		// A second press within 2000 ms of the hint finishes the activity. For example, presses at
		// 5000 and 6500 exit, while presses at 5000 and 7200 show the hint again and reset
		// exitTime. mToast is always set before the else branch can run, because the first press
		// always takes this branch.
		if((System.currentTimeMillis() - exitTime) > 2000){
			mToast=Toast.makeText(context, "再按一次退出程序",Toast.LENGTH_SHORT);
			mToast.show();
			exitTime = System.currentTimeMillis();
		} else {
			mToast.cancel();
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case android.R.id.home:
        	// The home button opens the left menu.
        	slidingLayout.openPane();//左滑按钮事件 
        	return true;
        default:
        	return false;
        }
        
    }
	
	private void initView(){
		//调节左滑菜单宽度
        RelativeLayout leftMenu = (RelativeLayout) findViewById(R.id.left_pane);
        // The left menu is two thirds of the display width, rounded up. A width of 1080 gives 720,
        // and 1000 gives ceil(666.67) = 667.
        SlidingPaneLayout.LayoutParams params = new SlidingPaneLayout.LayoutParams((int) Math.ceil(DeviceParametersKeeper.readDisplayWidth()*2.0f/3),ViewGroup.LayoutParams.MATCH_PARENT);
        leftMenu.setLayoutParams(params);
        
	    slidingLayout = (SlidingPaneLayout) this.findViewById(R.id.sliding_pane_layout);
	    // A transparent fade color keeps the main pane from darkening while the menu slides over
	    // it.
	    slidingLayout.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
	    slidingLayout.setShadowResource(R.drawable.slidingmenu_shadow);
	    slidingLayout.setParallaxDistance(100);
	    
	    ivAvatar = (ImageView) this.findViewById(R.id.imageView_avatar);
	    tvName = (TextView) this.findViewById(R.id.textView_name);
	    
	    btnSetting = (TextView) this.findViewById(R.id.button_setting);
	    menuComment = this.findViewById(R.id.menu_item_comment);
	    menuMention = this.findViewById(R.id.menu_item_mention);
	    menuPrivateMsg = this.findViewById(R.id.menu_item_private_message);
	    cbFavorite = (CheckBox) this.findViewById(R.id.menu_item_favorite);
	    
	    vAccount = this.findViewById(R.id.account_login);
	    
	    btnAt = (Button) this.findViewById(R.id.button_at);
	}
	
	private void refreshUserData() {
		//参数初始化
		uid = String.valueOf(AccountKeeper.readUID(context));
		name = AccountKeeper.readName(context);
		tvName.setText(name);
		String url = AccountKeeper.readAvatarLargeUrl(context);
		Bitmap bitmap = null;
		// loadDrawable returns a bitmap that is already available, or null; the callback delivers
		// the image later. Both paths pass the minimum height of slidingmenu_msg_normal to
		// zoomBitmap as both dimensions.
		bitmap = imageLoader.loadDrawable(Constants.CACHE_FRIENDS_AVATAR_PATH,url, new AsyncImageLoader.ImageCallback() {
			@Override
            public void imageLoaded(Bitmap icon, String imageUrl) {
				// The callback may arrive with no image, so a null icon leaves the current avatar
				// in place.
				if(ivAvatar != null && icon != null){
					icon = BitmapProcess.zoomBitmap(icon, getResources().getDrawable(R.drawable.slidingmenu_msg_normal).getMinimumHeight(), getResources().getDrawable(R.drawable.slidingmenu_msg_normal).getMinimumHeight());
		        	ivAvatar.setImageBitmap(icon);
				}
            }
        });
		if(bitmap != null){
			bitmap = BitmapProcess.zoomBitmap(bitmap, getResources().getDrawable(R.drawable.slidingmenu_msg_normal).getMinimumHeight(), getResources().getDrawable(R.drawable.slidingmenu_msg_normal).getMinimumHeight());
        	ivAvatar.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Built while the activity is constructed, so messages are handled on that thread's looper. An
	 * unknown code is ignored.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GET_USER_SUCCEEDED:
				refreshUserData();
				break;
			case MSG_GET_USER_FAILED:
				Toast.makeText(context, "获取用户信息失败", 
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onLoading() {
		// Looks the fragment up again, then shows it with a slide-from-bottom animation before
		// passing the call on.
		offlineStatus = (OfflineStatus) fm.findFragmentById(R.id.fragment_offlineStatus);
		ft = fm.beginTransaction();
	    ft.setCustomAnimations(R.anim.fragment_slide_bottom_enter, R.anim.fragment_slide_bottom_exit);
	    ft.show(offlineStatus).commitAllowingStateLoss();
	    offlineStatus.onLoading();
	}



	@Override
	public void onLoadingWeibos(int cur_page, int max_present) {
		// Progress goes straight to offlineStatus; onCreate has already set it to the layout's
		// fragment.
		offlineStatus.onLoadingWeibos(cur_page, max_present);
	}



	@Override
	public void onLoadingPhotos(int cur,int max) {
		offlineStatus.onLoadingPhotos(cur , max);
	}



	@Override
	public void onLoaded(String msg) {
		// Passes the message on, hides the panel, and repeats the message as a long toast.
		offlineStatus.onLoaded(msg);
		ft = fm.beginTransaction();
		ft.hide(offlineStatus).commitAllowingStateLoss();
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}



	@Override
	public void onCancel() {
		// Hides the panel and tells the Timeline fragment to cancel its download.
		ft = fm.beginTransaction();
		ft.hide(offlineStatus).commitAllowingStateLoss();
		Timeline timeline = (Timeline) fm.findFragmentById(R.id.fragment_timeline);
		timeline.onCancel();
	}



	@Override
	public void onError(String msg) {
		offlineStatus.onError(msg);
		ft = fm.beginTransaction();
		ft.hide(offlineStatus).commitAllowingStateLoss();
		// An empty or null message hides the panel without a toast.
		if(!TextUtils.isEmpty(msg)) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 获取用户接口Listener
	 *
	 */
	private class GetUserListener extends GoRequestListener {

		public GetUserListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			try {
				// Parses the response into a User, stores it as the login account, then asks
				// handler to redraw. A JSON error sends the failure code instead.
				User user = new User(JSON.parseObject(response));
				AccountHelper.updateLoginAccountData(GoFalls.this.context, user);
				handler.sendEmptyMessage(MSG_GET_USER_SUCCEEDED); 
			} catch (JSONException e) {
				handler.sendEmptyMessage(MSG_GET_USER_FAILED);
				e.printStackTrace();
			}
		}

		@Override
		public void onIOException(IOException e) {
			// IO and API errors go to the base class only, so handler gets no message and the
			// cached data stays on screen.
			super.onIOException(e);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
		}
		
	}
	
	/**
	 * 推送消息监听
	 *
	 */
	private class GoFallsReceiver extends BroadcastReceiver{
		private static final String TAG_ACTION = "GoFalls.Action";
		
		public GoFallsReceiver() {
			// The constructor registers the receiver for these actions, and onReceive checks each
			// one.
			IntentFilter filter = new IntentFilter();
			filter.addAction("kesogo.action.PUSH_HAS_UNREAD");
			filter.addAction("kesogo.action.LOAD_MENTIONS");
			filter.addAction("kesogo.action.HOME_RELOAD");
			filter.addAction("kesogo.action.HOME_COMMIT_SUICIDE");
			filter.addAction("kesogo.action.HOME_SHOW_FONT_SIZE_SETTING_VIEW");
			registerReceiver(this, filter);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			//检查表情
			if(action.equals("kesogo.action.LOAD_MENTIONS")){
				// Runs the emotion check with no Wi-Fi check.
				EmotionsEngine engine = new EmotionsEngine(context);
				engine.checkEmotions();
			}else if(action.equals("kesogo.action.PUSH_HAS_UNREAD")){
				
			}else if(action.equals("kesogo.action.HOME_RELOAD")){
				// Repeats onCreate's refresh and fetch, then broadcasts a request to refresh and
				// clear the timeline.
				refreshUserData();
				//开启后台线程更新用户信息， 若用户改变了自己的头像，这样可以同步更新头像
				WeiboAPIHelper.getInstance(context).getUser(uid, null, new GetUserListener(context));
				
				Intent intent_ = new Intent();
				intent_.setAction("kesogo.action.REFRESH_N_CLEAR_TIMELINE");
				GoFalls.this.sendBroadcast(intent_);
			}else if(action.equals("kesogo.action.HOME_COMMIT_SUICIDE")){
				// Finishing leads to onDestroy, which kills the process.
				finish();
			}else if(action.equals("kesogo.action.HOME_SHOW_FONT_SIZE_SETTING_VIEW")) {
				// Closes the menu and, if GoProfileMark is showing, unchecks cbFavorite so its
				// listener removes it, before the font-size panel slides in from the bottom.
				slidingLayout.closePane();
				//右3如果已经开启就先关闭掉
				if(fm.findFragmentByTag(GoProfileMark.TAG) != null) {
					cbFavorite.setChecked(false);
				}
				//弹出
				ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_bottom_enter, R.anim.fragment_slide_bottom_exit);
				ft.show(GoFalls.this.fontSizeSetting).commitAllowingStateLoss();
			}
		}
	}
	
	/**
	 * 侧滑拦的监听器
	 *
	 */
	private class SliderListener implements SlidingPaneLayout.PanelSlideListener {

		@Override
	    public void onPanelOpened(View panel) {
			// Keeps the action bar's home button in step with the left pane.
			actionBar.onPanelOpened();
	    }
	 
	    @Override
	    public void onPanelClosed(View panel) {
	    	actionBar.onPanelClosed();
	    }
	 
	    @Override
	    public void onPanelSlide(View panel, float slideOffset) {
	    	
	    }
	    
	}
	
	/**
	 * rignt监听
	 *
	 */
	private class RightSliderListener implements MenuDrawer.OnDrawerStateChangeListener{

		@Override
		public void onDrawerSlide(float openRatio, int offsetPixels) {
			
		}

		@Override
		public void onDrawerStateChange(int oldState, int newState) {
			//8:打开 4:正在打开，其余状态都视为关闭
			if (newState != MenuDrawer.STATE_OPEN && newState != MenuDrawer.STATE_OPENING) {
				actionBar.onPanelClosed();
			} else {
				actionBar.onPanelOpened();
			}
		}
		
	}
	
	private class FirstLayoutListener implements
	        ViewTreeObserver.OnGlobalLayoutListener {

	    @Override
	    public void onGlobalLayout() {

	        // The rest of this can only be done once.
	    	actionBar.onFirstLayout();

	        /*
	         * Remove the OnGlobalLayoutListener.
	         */

	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            removeGlobalOldAPI();
	        } else {
	        	removeGlobalNewAPI();
	        }
	    }

	    void removeGlobalOldAPI() {
	        // Suppresses warnings in Eclipse when using the below API.
	        @SuppressWarnings("deprecation")
	        final ViewTreeObserver obs = slidingLayout.getViewTreeObserver();
	        obs.removeGlobalOnLayoutListener(this);
	    }

	    @SuppressLint("NewApi")
	    void removeGlobalNewAPI() {
	        slidingLayout.getViewTreeObserver()
	                .removeOnGlobalLayoutListener(this);
	    }
	    
	}
	
	private class ActionBarHelper implements ActionBarStateListener {
	    private final ActionBar mActionBar;
	    private CharSequence mDrawerTitle;
	    private CharSequence mTitle;

	    public ActionBarHelper() {
	        // The support action bar, taken once and reused by every state change.
	        mActionBar = getSupportActionBar();
	    }
	 
	    public void init() {
	        mActionBar.setDisplayHomeAsUpEnabled(true);
	        mActionBar.setHomeButtonEnabled(true);
	    }
	 
	    /**
	     * When the panel is closed we enable the home button again.
	     */
	    public void onPanelClosed() {
	        mActionBar.setDisplayHomeAsUpEnabled(true);
	        mActionBar.setHomeButtonEnabled(true);
	    }
	 
	    /**
	     * When the panel is open we disable the home button.
	     */
	    public void onPanelOpened() {
	        // While the menu is open, the home button is disabled because the menu is already
	        // showing.
	        mActionBar.setHomeButtonEnabled(false);
	        mActionBar.setDisplayHomeAsUpEnabled(false);
	    }
	 
	    public void setTitle(CharSequence title) {
	    }
	    
	    public void onFirstLayout() {
	    	// A pane that can slide and is closed enables the home button. An open pane, or one
	    	// that cannot slide, disables it.
	    	if (slidingLayout.canSlide() && !slidingLayout.isOpen()) {
	    		onPanelClosed();
	        } else {
	            onPanelOpened();
	        }
	    }
	}
	
	/**
	 * The calls ActionBarHelper must provide for the pane listeners and onFirstLayout.
	 */
	private interface ActionBarStateListener {
	    public void init();
	 
	    public void onPanelClosed();
	 
	    public void onPanelOpened();
	 
	    public void setTitle(CharSequence title);
	    
	    public void onFirstLayout();
	}
	
	/**
	 * Checking shows the GoProfileMark fragment and unchecking removes it; the menu closes in both
	 * cases.
	 */
	CompoundButton.OnCheckedChangeListener sliderOnCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView == cbFavorite) {
				if(isChecked){
					// The new fragment is added with its tag and pushed on the back stack, so
					// popBackStack brings the timeline back and findFragmentByTag can detect it.
					Fragment fragment = Fragment.instantiate(GoFalls.this.context, GoProfileMark.class.getName(), null);
					ft = fm.beginTransaction();
					ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
					// The layout declares the timeline, so it is hidden rather than replaced: a
					// replaced one would come back from the back stack with no view.
					ft.hide(fm.findFragmentById(R.id.fragment_timeline));
					ft.add(R.id.home_fragment, fragment,GoProfileMark.TAG);
					ft.addToBackStack(GoProfileMark.TAG);
					ft.commit();
					cbFavorite.setChecked(true);
				}else{
					// Popping the back stack removes GoProfileMark and shows the timeline again.
					fm.popBackStack();
					cbFavorite.setChecked(false);
				}
				// The menu closes whether the box was checked or unchecked.
				slidingLayout.closePane();
			}
		}
	};
	
	/**
	 * One listener serves every menu item and picks the screen by view id; a single intent field
	 * is reused for each click.
	 */
	View.OnClickListener sliderOnClickListener = new View.OnClickListener() {
		Intent intent;
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.button_setting:
				intent = new Intent();
				intent.setClass(context,GoPreference.class);
				context.startActivity(intent);
				break;
			case R.id.account_login:
				intent = new Intent();
				// Opens the profile screen with the login account passed under the user key.
				intent.setAction("kesogo.action.USER_READLY_MADE");
				intent.setClass(context,GoProfile.class);
				intent.putExtra("Kesogo.Intent.Key.USER", AccountHelper.getLoginAccount(context));
				context.startActivity(intent);
				break;
			case R.id.menu_item_comment:
				// The comment, mention and private-message entries all open GoMessage; the action
				// chooses which list it shows.
				intent = new Intent("kesogo.action.SELECT_COMMENT_TO_ME");
				intent.setClass(context,GoMessage.class);
				context.startActivity(intent);
				break;
			case R.id.menu_item_mention:
				intent = new Intent("kesogo.action.SELECT_MENTION");
				intent.setClass(context,GoMessage.class);
				context.startActivity(intent);
				break;
			case R.id.menu_item_private_message:
				intent = new Intent("kesogo.action.SELECT_PRIVATE_MESSAGE");
				intent.setClass(context,GoMessage.class);
				context.startActivity(intent);
				break;
			case R.id.button_at:
				intent = new Intent();
				intent.setClass(context, AtTest.class);
				context.startActivity(intent);
				break;
			}
		}
	};
	//Umeng SDK 友盟更新监听类
	UmengUpdateListener updateListener = new UmengUpdateListener() {

		@Override
		public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
			// Only status 0 is handled. Any other status is ignored.
			switch (updateStatus) {
			case 0: // has update
				Log.i("--->", "callback result");
				UmengUpdateInfo info = new UmengUpdateInfo(updateInfo);
				Bundle bundle = new Bundle();
				bundle.putParcelable("Kesogo.Intent.Key.UPDATE_INFO", info);
				// The dialog appears only when FeatureKeeper says this version still needs
				// updating. The bundle carries the update info to UpdateDialog.
				if(FeatureKeeper.readNeedUpdate(info.getVersion())) {
					UpdateDialog dialog = UpdateDialog.newInstance(bundle);
					dialog.show(getSupportFragmentManager());
				}
				
				break;
			}
			
		}
		
	};
}
