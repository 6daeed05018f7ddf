/*
 * Shows a user's header (cover, avatar, name, location, bio, verification and gender icons) above
 * that user's own post list. The User comes from the fragment arguments, or from saved state after
 * recreation, and is saved again on each state save. Long-pressing a post opens a context menu
 * that can open the author's profile, favorite the post or confirm its deletion. List positions
 * are offset by two to reach adapter items.
 */
package com.oblelix.go.activities.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.AsyncImageLoader;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.fragments.WeiboListFragment;
import com.oblelix.go.widgets.PersonalWeibosAdapter;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;

public class GoProfileFragment extends WeiboListFragment {

	public static final String TAG = GoProfileFragment.class.getName();
	
	private User user;
	private ImageView ivCover;
	private ImageView ivAvatar;
	private TextView tvName;
	private TextView tvArea;
	private TextView tvDescription;
	
	private AsyncImageLoader imageLoader;
	
	/**
	 * Wraps the given bundle as arguments; onCreate expects the user under
	 * "Kesogo.Intent.Key.USER".
	 */
	public static GoProfileFragment getInstance(Bundle bundle){
		GoProfileFragment goProfileFragment = new GoProfileFragment();
		goProfileFragment.setArguments(bundle);
		return goProfileFragment;
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		context=getActivity();
		imageLoader = new AsyncImageLoader();
		if(savedInstanceState != null){
			user = savedInstanceState.getParcelable("Kesogo.Intent.Key.USER");
		}else{
			user = getArguments().getParcelable("Kesogo.Intent.Key.USER");
		}
		
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("Kesogo.Intent.Key.USER", user);
		super.onSaveInstanceState(outState);
	}
	
    @Override
    public void onViewCreated(View view) {
    	super.onViewCreated(view);
    	// One header view is inflated from go_profile_main and added to the list;
    	// onActivityCreated fills it from user.
    	View headerView = LayoutInflater.from(context).inflate(R.layout.go_profile_main);
		
		ivCover = (ImageView) headerView.findViewById(R.id.imageView_cover);
		ivAvatar = (ImageView) headerView.findViewById(R.id.imageView_avatar);		
		tvArea = (TextView) headerView.findViewById(R.id.textView_area);		
		tvName = (TextView) headerView.findViewById(R.id.textView_name);
		tvDescription = (TextView) headerView.findViewById(R.id.textView_description);
		
		actualListView.addHeaderView(headerView);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		try{
			// The item index is the list position minus two, e.g. the row at list position 2 is
			// adapter item 0. If getItem throws IndexOutOfBoundsException, the catch leaves the
			// menu empty.
			Status status=adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position-2);// minus header views
			long accountUID=AccountKeeper.readUID(getSupportActivity());
			long userId=status.getUser().getId();
			LogUtils.d("AccountUID", accountUID);
			LogUtils.d("UserId", userId);
			getMenuInflater().inflate(R.menu.go_menu_home_timeline, menu);
			MenuItem menuDelete=menu.findItem(R.id.delete_weibo);
			MenuItem menuMark   =menu.findItem(R.id.mark);
			// On the account's own post only delete is offered; on anyone else's post only
			// favorite is offered.
			if(accountUID == userId){
				menuDelete.setVisible(true);
				menuMark.setVisible(false);
			}else{
				menuDelete.setVisible(false);
				menuMark.setVisible(true);
			}
			// Records that this menu is for a post, so onContextItemSelected handles the
			// selection.
			ContextMenuType=ContextMenuTypeStatus;
			
		}catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (ContextMenuType == ContextMenuTypeStatus) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int position = info.position - 2;/* minus headerViews that are not data */
			LogUtils.d("Info.Position", position);
			Status status=adapter.getItem(position);
			Intent intent;
			switch (item.getItemId()) {
			case R.id.profile:
				intent = new Intent();
				// USER_READLY_MADE with the author's parcel makes GoProfile show that user without
				// fetching.
				intent.setAction("kesogo.action.USER_READLY_MADE");
				Bundle bundle = new Bundle();
				bundle.putParcelable("Kesogo.Intent.Key.USER", status.getUser());
				intent.putExtras(bundle);
				intent.setClass(getActivity(), GoProfile.class);
				startActivity(intent);
				return true;
				
			case R.id.mark:
				WeiboAPIHelper.getInstance(context).favoritesCreate(status.getIdstr(),
						new MarkListener(context));
				return true;
			case R.id.delete_weibo:
				// One listener serves both buttons and receives the post id and adapter position
				// it needs to act on the choice.
				ConfirmDeleteListener confirmDeleteListener=new ConfirmDeleteListener(context,status.getIdstr(),position);
				new AlertDialog.Builder(context)
				.setTitle("确认删除此微博？")
				.setPositiveButton(R.string.yes,confirmDeleteListener)
				.setNegativeButton(R.string.no,confirmDeleteListener)
				.show();
				return true;
			default:
				break;
			}
		}
		return false;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	String urlCover=user.getCover_image();
    	String urlAvatar=user.getAvatar_large();
		// Each image is requested only when its URL is non-empty; otherwise the layout's own image
		// stays.
		if(!TextUtils.isEmpty(urlCover))loadImage(ivCover,Constants.CACHE_COVER_PATH,urlCover,R.drawable.welcome);
		if(!TextUtils.isEmpty(urlAvatar))loadImage(ivAvatar,Constants.CACHE_FRIENDS_AVATAR_PATH,urlAvatar,R.drawable.pic_frame);

		tvName.setText(user.getName());
		tvArea.setText(user.getLocation());
		tvDescription.setText(user.getDescription());
		
		// Verification types 1 to 3 each add a different badge right of the name, type 0 clears
		// it, and any other value leaves the name unchanged.
		switch (user.getVerified_type()) {
		case 0:
			tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			break;
		case 1:
			tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_orange, 0);
			break;
		case 2:
			tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_blue, 0);
			break;
		case 3:
			tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_da_ren, 0);
			break;
		default:
			break;
		}

		// Only "m" gets the male icon; any other value, including an empty string, shows the
		// female icon.
		if (user.getGender().equals("m")) {
			tvArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.male, 0);

		} else {
			tvArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.female, 0);

		}
	    
    	adapter = new PersonalWeibosAdapter(getSupportActivity(), mPullToRefreshListView, false, user);
		actualListView.setAdapter(adapter);
		// The first page of this user's posts is requested as soon as the adapter is attached.
		adapter.getDataOnFirst();
		
		// Sizes the footer spacer image to the minimum height of the btn_bottom_normal drawable.
		int addHeight=getResources().getDrawable(R.drawable.btn_bottom_normal).getMinimumHeight();
		LogUtils.i(TAG, "addHeight : " + addHeight);
		ImageView imageView_add_bottom = (ImageView) adapter.getFootView().findViewById(R.id.imageView_add_bottom);
		imageView_add_bottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, addHeight));
    }
    
    /**
	 * 加载图片并显示到imageView，优先使用已缓存的图片；无图片时显示默认图片。
	 * 
	 * @param imageView
	 * @param savePath
	 * @param url
	 * @param defaultImageRes
	 */
	private void loadImage(final ImageView imageView,final File savePath,String url,final int defaultImageRes) {
		// A non-null return is shown at once; on null the default image shows until the callback
		// delivers the loaded bitmap.
		Bitmap cacheAvatar = imageLoader.loadDrawable(savePath,url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Bitmap bitmap,String url) {
				if (imageView != null) {
					if (bitmap != null) {
						// A downloaded bitmap fades in from 10% to full opacity over 500 ms, while
						// a failed load falls back to the default image.
						AlphaAnimation aa = new AlphaAnimation(.1f, 1.0f);
						aa.setDuration(500);
						imageView.setImageBitmap(bitmap);
						imageView.startAnimation(aa);
					} else {
						imageView.setImageResource(defaultImageRes);
					}
				}
			}
		});
		if (cacheAvatar == null) {
			imageView.setImageResource(defaultImageRes);
		} else {
			imageView.setImageBitmap(cacheAvatar);
		}
	}
}
