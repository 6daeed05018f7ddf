/*
 * Hosts the message screen as tabs in a ViewPager: mentions, received comments and, when a stored
 * preference allows it, private messages. onCreate reads the intent action, which drives two
 * things. It picks the starting tab, and the pager adapter passes it to the mention and comment
 * fragments, which use it to choose their adapter flag. The action-bar home button opens GoFalls.
 * onPause and onResume report the session to the Umeng analytics agent.
 */
package com.oblelix.go.activities.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.R;
import com.oblelix.go.activities.BaseActivity;
import com.oblelix.go.activities.falls.GoFalls;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

public class GoMessage extends BaseActivity {
	private static final String TAG = "GoMessage";

	
	private Context context;
	private GoPagerAdapter adapter;
	private TabPageIndicator indicator;
	private ViewPager pager;
	
	private ActionBar actionBar;
	/**
	 * These are the tab labels; their length is also the number of pages the pager adapter
	 * reports.
	 */
	private String[] titles;
	private FragmentManager fm;
	private String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_message);
		// The action is null when the intent has none; in that case no tab is selected explicitly.
		action = getIntent().getAction();
		context = this;
		fm = this.getSupportFragmentManager();
		// initView must come first because it assigns pager and indicator, and initTitles must run
		// before setAdapter because getCount reads titles.
		initView();
		initTitles();
		adapter = new GoPagerAdapter(this);
		pager.setAdapter(adapter);
		
        indicator.setViewPager(pager);
        // Refresh and select actions map to the same tab. For example,
        // "kesogo.action.SELECT_PRIVATE_MESSAGE" gives index 2, and any unrecognised non-empty
        // action gives index 0.
        if (!TextUtils.isEmpty(action)) {
        	if (action.equals("kesogo.action.REFRESH_MENTION") || action.equals("kesogo.action.SELECT_MENTION")) {
				indicator.setCurrentItem(0);
			} else if (action.equals("kesogo.action.REFRESH_COMMENT_TO_ME") || action.equals("kesogo.action.SELECT_COMMENT_TO_ME")) {
				indicator.setCurrentItem(1);
			} else if (action.equals("kesogo.action.REFRESH_PRIVATE_MESSAGE") || action.equals("kesogo.action.SELECT_PRIVATE_MESSAGE")) {
				indicator.setCurrentItem(2);
			} else {
				indicator.setCurrentItem(0);
			}
        }
	}

	private void initTitles() {
		// When this returns true there are three tabs; otherwise there are two, so only positions
		// 0 and 1 are requested.
		if (PreferenceKeeper.readPrivateMessage()) {
			titles = new String[] { 
					"@我", "收到的评论", "私信" };
		}else {
			titles = new String[] { 
					"@我", "收到的评论" };
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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

	/**
	 * 创建menu按钮
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean hand;
		switch (item.getItemId()) {
		// The up button brings GoFalls to the front instead of simply finishing this activity.
		case android.R.id.home:
			Intent intent = new Intent();
			intent.setClass(context, GoFalls.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
			hand = true;
			break;
		default:
			hand = false;
		}
		
		return hand;
	}

	void initView() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		pager = (ViewPager) findViewById(R.id.viewPager);
		// A limit of three covers every other tab from any position, so none of the tab fragments
		// is torn down while swiping.
		pager.setOffscreenPageLimit(3);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
	}

	/**
	 * Positions 0, 1 and 2 map to mentions, comments and private messages, and any other position
	 * falls back to mentions. The adapter reads the outer action and titles at call time.
	 */
	private class GoPagerAdapter extends FragmentPagerAdapter {

		public GoPagerAdapter(Activity activity) {
			super(activity.getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			Fragment item;
			switch (position) {
			case 0:
				// Each call builds a new fragment with the current action.
				item = GoMentions.getInstance(action);
				break;
			case 1:
				item = GoComments.getInstance(action);
				break;
			case 2:
				item = GoPrivateMessage.getInstance();
				break;
			default:
				item = GoMentions.getInstance(action);
				break;
			}
			return item;
			
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// The position must be below getCount, since it indexes titles directly.
			return titles[position];
		}

	}
}
