/*
 * Shows one post on three swipeable pages (reposts, the post, comments), opening on the middle
 * page, with action-bar items to favorite, comment and repost. The Status and action string come
 * from the intent extras, or from saved state after recreation, and are saved again in
 * onSaveInstanceState. The titles list drives both the page count and the page titles, and
 * setCommentNumber rewrites the third title. Selecting a page asks its fragment to load through
 * LoadDataExcute. Favorite requests go through WeiboAPIHelper, and their listeners update the
 * status flag and the menu icon.
 */
package com.oblelix.go.activities.weibo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.R;
import com.oblelix.go.activities.BaseActivity;
import com.oblelix.go.activities.send.GoSend;
import com.oblelix.go.bean.Status;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.interfaces.LoadDataExcute;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

public class GoWeibo extends BaseActivity {

	private static final String TAG = "GoWeibo";

	/**
	 * Action string handed on unchanged to the post content page.
	 */
	private String action;
	/**
	 * The post shown; its favorited flag chooses the mark icon and which favorite request is sent.
	 */
	private Status status;
	private ActionBar actionBar;
	private ViewPager pager;
	private PageIndicator indicator;
	private Context context;

	private GoPagerAdapter adapter;
	/**
	 * Three titles in page order; their count is also the adapter's page count.
	 */
	private List<String> titles;
	/**
	 * Fragments this instance built in getItem, keyed by page position.
	 */
	private Map<Integer, Fragment> cache;

	/**
	 * Set in onCreateOptionsMenu; the favorite listeners change its icon, so they depend on the
	 * menu having been created.
	 */
	private MenuItem actionMark;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.go_weibo);
		context = this;
		initView();

		// Created before the adapter is attached, because getItem writes into it.
		cache = new HashMap<Integer, Fragment>();

		// Saved state wins, so a favorited flag changed while the screen was open survives
		// recreation.
		if (saveInstanceState != null) {
			action = saveInstanceState.getString("kesogo.action");
			status = saveInstanceState
					.getParcelable("Kesogo.Intent.Key.STATUS");
			// The status must be present in the bundle; getIdstr is called on it straight away.
			LogUtils.i(TAG, "State with saveInstanceState:" + status.getIdstr());
		} else {
			action = getIntent().getExtras().getString("kesogo.action");
			status = getIntent().getExtras().getParcelable(
					"Kesogo.Intent.Key.STATUS");

			LogUtils.i(TAG, "State with newInstanceState:" + status.getIdstr());
		}
		// Titles must exist before the adapter is attached, since getCount reads them.
		titles = initTitles(status);
		adapter = new GoPagerAdapter(this);
		pager.setAdapter(adapter);
		// Position 1 opens the post itself instead of the reposts page.
		indicator.setViewPager(pager, 1);
		// The adapter gets page changes through the indicator, which now holds the pager's
		// listener.
		indicator.setOnPageChangeListener(adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("kesogo.action", action);
		outState.putParcelable("Kesogo.Intent.Key.STATUS", status);

		LogUtils.i(TAG, "Save instanceState:" + status.getIdstr());
		super.onSaveInstanceState(outState);
	}

	ArrayList<String> initTitles(Status status) {
		ArrayList<String> titles = new ArrayList<String>();
		// Example: a post with 12 reposts gets the title 转发(12).
		titles.add("转发(" + status.getReposts_count() + ")");
		titles.add("微博");
		titles.add("评论(" + status.getComments_count() + ")");
		return titles;
	}

	public void setCommentNumber(long number) {
		// Only a list holding a third title is changed. Example: setCommentNumber(5) makes title 2
		// read 评论(5), and the indicator redraws it.
		if (titles.size() > 2) {
			titles.set(2, "评论(" + number + ")");
			indicator.notifyDataSetChanged();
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.go_menu_weibo, menu);
		actionMark = menu.findItem(R.id.menu_mark);
		// The icon follows the current flag each time the menu is built.
		if (status.isFavorited()) {
			actionMark.setIcon(R.drawable.ic_menu_marked);
		} else {
			actionMark.setIcon(R.drawable.ic_menu_unmark);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_mark:
			// The request sent depends on the current flag, which changes only when a listener
			// reports back.
			if (!status.isFavorited())
				WeiboAPIHelper.getInstance(context).favoritesCreate(
						status.getIdstr(), new MarkListener(context));
			else
				WeiboAPIHelper.getInstance(context).favoritesDestroy(
						status.getIdstr(), new UnMarkListener(context));
			break;
		case R.id.menu_comment:
			// Comment and repost both open GoSend with the same status extra and differ only in
			// the action string.
			Intent intentComment = new Intent();
			intentComment.setClass(context, GoSend.class);
			intentComment.setAction("kesogo.action.SEND_TYPE_COMMENT");
			intentComment.putExtra("Kesogo.Intent.Key.STATUS", status);
			startActivity(intentComment);
			break;
		case R.id.menu_repost:
			Intent intentRepost = new Intent();
			intentRepost.setClass(context, GoSend.class);
			intentRepost.setAction("kesogo.action.SEND_TYPE_REPOST");
			intentRepost.putExtra("Kesogo.Intent.Key.STATUS", status);
			startActivity(intentRepost);
			break;
		default:
			break;
		}
		return true;
	}

	void initView() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);

		pager = (ViewPager) findViewById(R.id.viewPager);
		// A limit of 3 keeps all three page fragments alive from any page, so swiping does not
		// rebuild the lists.
		pager.setOffscreenPageLimit(3);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
	}

	/**
	 * Builds each page's fragment and also listens for page selection to start that page's
	 * loading.
	 */
	private class GoPagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		public GoPagerAdapter(Activity activity) {
			super(activity.getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			// Each new fragment is stored by position so onPageSelected can reach it.
			// FragmentPagerAdapter calls getItem only when the fragment manager has no fragment
			// for that position, so fragments restored after recreation are not in the cache.
			if (getCount() == 3) {
				switch (position) {
				case 0:
					Bundle args = new Bundle();
					args.putString("Kesogo.Intent.Key.IDSTR", status.getIdstr());
					f = WeiboReposts.newInstance(status.getIdstr());
					break;
				case 1:
					args = new Bundle();
					args.putString("kesogo.action", action);
					args.putParcelable("Kesogo.Intent.Key.STATUS", status);
					f = WeiboContent.newInstance(args);
					break;
				case 2:
					args = new Bundle();
					args.putString("Kesogo.Intent.Key.IDSTR", status.getIdstr());
					f = WeiboComments.newInstance(status.getIdstr());
					break;
				}
				cache.put(position, f);
			}
			return cache.get(position);
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Every page fragment must implement LoadDataExcute. A page missing from the cache is
			// looked up under the tag FragmentPagerAdapter restores it with; the null check covers
			// positions not yet created.
			LoadDataExcute f = (LoadDataExcute) cache.get(position);
			if (f == null)
				f = (LoadDataExcute) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
			if (f != null)
				f.excute(null);
		}

	}

	/**
	 * Both callbacks post their work with runOnUiThread before touching the status, the menu icon
	 * or a toast.
	 */
	private class MarkListener extends GoRequestListener {

		public MarkListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					status.setFavorited(true);
					actionMark.setIcon(R.drawable.ic_menu_marked);
					Toast.makeText(context, R.string.mark_succeed,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
		}

		@Override
		public void onError(final WeiboException e) {
			// The base handling runs first. Only status code 20704 then also switches to the
			// marked state, as success does; other errors leave the flag and icon as they were.
			super.onError(e);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (e.getStatusCode() == 20704) {
						status.setFavorited(true);
						actionMark.setIcon(R.drawable.ic_menu_marked);
						Toast.makeText(context, R.string.error_20704,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		}
	}

	/**
	 * Mirror of MarkListener for removing the favorite, ending in the unmarked state.
	 */
	private class UnMarkListener extends GoRequestListener {

		public UnMarkListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					status.setFavorited(false);
					actionMark.setIcon(R.drawable.ic_menu_unmark);
					Toast.makeText(context, R.string.unmark_succeed,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
		}

		@Override
		public void onError(final WeiboException e) {
			// The base handling runs first. Only status code 20705 then also switches to the
			// unmarked state; other codes change nothing here.
			super.onError(e);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (e.getStatusCode() == 20705) {
						status.setFavorited(false);
						actionMark.setIcon(R.drawable.ic_menu_unmark);
						Toast.makeText(context, R.string.error_20705,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
