/*
 * Shows a list of statuses with a long-press menu to view a status, delete it, bookmark it or open
 * its author's profile. onCreateContextMenu fits the menu to the pressed row and tags it with
 * ContextMenuTypeStatus. onContextItemSelected acts only on menus with that tag and maps the row
 * to an adapter index. Deleting goes through a confirmation dialog whose listener sends the
 * request, and the request's listener removes the row once the server confirms; bookmarking just
 * reports success with a toast.
 */
package com.oblelix.go.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.R;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.activities.weibo.GoWeibo;
import com.oblelix.go.bean.Status;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.widgets.AbsAdapter;

import java.io.IOException;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

public class WeiboListFragment extends AbsListFragment {

	private static final String TAG = "WeiboListFragment";

	/**
	 * Holds the statuses shown in the list; it is never assigned in this class, so it must be set
	 * before a context menu opens or the view is destroyed, since both paths dereference it.
	 */
	protected AbsAdapter<Status> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Kept so the nested listeners can show toasts and, in DeleteWeiboListener, cast it to
		// Activity to reach the UI thread.
		context = getSupportActivity();
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);//init views
	
		mPullToRefreshListView.setBackgroundColor(getResources().getColor(R.color.timeline_bg));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// register for context menu
		registerForContextMenu(actualListView);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		adapter.exit();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
	    LogUtils.d(TAG,"onCreateContextMenu");
	    // The header and the footer rows hold no status, so they get no menu.
	    if (!pressedAnItem(menuInfo, adapter)) return;
	    
		getMenuInflater().inflate(R.menu.go_menu_home_timeline, menu);

       	MenuItem menuDelete = menu.findItem(R.id.delete_weibo);
    	MenuItem menuMark = menu.findItem(R.id.mark);


		// The list-view position counts the header row, so one is subtracted to get the adapter
		// index: a long press on row 3 reads status 2.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - 1;

		Status status = adapter.getItem(position);
		
		long account = AccountKeeper.readUID(getSupportActivity());
		long user = status.getUser().getId();
		
		LogUtils.d("AccountUID", account);
		LogUtils.d("UserId", user);

		// A status of the signed-in account can be deleted but not bookmarked; anyone else's can
		// be bookmarked but not deleted, so exactly one of the two items shows.
		if(account == user) {
		    menuDelete.setVisible(true);
		    menuMark.setVisible(false);
		}
		else {
            menuDelete.setVisible(false);
            menuMark.setVisible(true);
		}

	    // Tags the open menu as a status menu, so onContextItemSelected, which checks this value,
	    // handles only menus built here.
	    ContextMenuType = ContextMenuTypeStatus;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        if(ContextMenuType == ContextMenuTypeStatus) {
    	    LogUtils.d(TAG,"onContextItemSelected");

    		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		// 	为什么获取的position是list view position多了1呢？？？
    		int position = info.position - 1;
    		
    		LogUtils.d("Info.Position", position);
    		
    		Status status = adapter.getItem(position);
    		
    		switch (item.getItemId()) {
    		
	    		case R.id.look_weibo:
	    		    Intent mIntent = new Intent();
	    		    // A status flagged as deleted gets only a toast instead of opening the detail
	    		    // screen.
	    		    if(status.isDeleted()) {
                        Toast.makeText(context, "该微博已被删除", android.widget.Toast.LENGTH_SHORT).show();
	    		    }
	    		    else{
		                mIntent = new Intent(context,GoWeibo.class);
		                Bundle mBundle = new Bundle();
		                mBundle.putParcelable("Kesogo.Intent.Key.STATUS", status);
		                mIntent.putExtras(mBundle);
		                startActivity(mIntent);
	    		    }
	    			return true;
	    			
	    		case R.id.delete_weibo:
	    			// One listener serves both buttons; it captures the status id and the adapter
	    			// index now, so the row removed on success is the one that was pressed.
	    			ConfirmDeleteListener confirmDeleteListener = new ConfirmDeleteListener(context,status.getIdstr(),position);
	    			new AlertDialog.Builder(context).setTitle("确认删除此微博？")
	    					.setPositiveButton(R.string.yes, confirmDeleteListener)
	    					.setNegativeButton(R.string.no, confirmDeleteListener).show();
	    			
	    			return true;
	    		
	    		case R.id.mark:
	    		    // Only sends the bookmark request; the list itself is left unchanged.
	    		    WeiboAPIHelper.getInstance(context).favoritesCreate(status.getIdstr(), new MarkListener(context));
	    		    return true;
	    			
	           case R.id.profile:
	                mIntent = new Intent();
	                mIntent.setAction("kesogo.action.USER_READLY_MADE");
	                Bundle mBundle = new Bundle();
	                mBundle.putParcelable("Kesogo.Intent.Key.USER", status.getUser());
	                mIntent.putExtras(mBundle);
	                mIntent.setClass(getActivity(), GoProfile.class);
	                startActivity(mIntent);
	                return true;
	                
    		default:
    			break;
    		}
        }
		// False for unhandled items and for menus not tagged as status menus, so other handlers
		// still get the selection.
		return false;
	}

	public class ConfirmDeleteListener implements DialogInterface.OnClickListener {
		private Context context;
		private String id;
		private int position;

		public ConfirmDeleteListener(Context context, String id, int position) {
			this.context = context;
			this.id = id;
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive sends the delete request; negative just closes the dialog, and any other
			// button does nothing.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				WeiboAPIHelper.getInstance(context).statusDestroy(id, new DeleteWeiboListener(context,position));
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	}

	/**
	 * Handles the delete request's answer and holds the adapter index to remove once the server
	 * confirms.
	 */
	private class DeleteWeiboListener extends GoRequestListener {

	    private int position;
	    
	    public DeleteWeiboListener(Context context,int position){
	        super(context);
	        this.position = position;
	    }
	    
		@Override
		public void onComplete(String response) {
			super.onComplete(response);
			((Activity)WeiboListFragment.this.context).runOnUiThread(new Runnable(){
		            @Override
		            public void run () {
                        Toast.makeText(WeiboListFragment.this.context, R.string.delete_weibo_succeed, android.widget.Toast.LENGTH_LONG).show();
                        adapter.removeItem(position);
		            }
	            });
		}

		@Override
		public void onIOException(IOException e) {
			// Failures get only the base listener's handling, and the row stays in the list.
			super.onIOException(e);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
		}
	}
	
	
	public class MarkListener extends GoRequestListener {

		public MarkListener(Context context) {
			super(context);
		}

		@Override
		public void onComplete(String response) {
		    // posted to the UI thread, as the fragment may be detached by the time the answer arrives
		    new Handler(Looper.getMainLooper()).post(new Runnable(){
		        @Override
		        public void run () {
		            Toast.makeText(WeiboListFragment.this.context, R.string.mark_succeed, android.widget.Toast.LENGTH_SHORT).show();
		        }
		    });
		}

		@Override
		public void onIOException(IOException e) {
			super.onIOException(e);
		}

		@Override
		public void onError(WeiboException e) {
			super.onError(e);
			// After the base handling, the API status code is logged.
			LogUtils.e("onError", e.getStatusCode());
		}
	}

}
