/*
 * Shows comments in the shared pull-to-refresh list, with a context menu per row to open the
 * author's profile, reply, open the commented status or delete the comment. Deletion takes two
 * steps: the confirm dialog's listener sends the destroy request through WeiboAPIHelper, and that
 * request's listener removes the row on the UI thread. The adapter field is assigned elsewhere;
 * the menu code reads it and subtracts one from list positions for the header row.
 */
package com.oblelix.go.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.R;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.activities.send.GoSend;
import com.oblelix.go.activities.weibo.GoWeibo;
import com.oblelix.go.bean.Comment;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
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

public class CommentListFragment extends AbsListFragment {
	protected AbsAdapter<Comment> adapter;
	
	
	private static final String TAG	= "CommentListFragment";

	@Override
	public void onViewCreated(View view) {
		mPullToRefreshListView.setBackgroundColor(getResources().getColor(
				android.R.color.white));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// actualListView exists only once onCreateView has run, so registration waits until the
		// activity is created.
		registerForContextMenu(actualListView);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		LogUtils.d(TAG, "onCreateContextMenu");
		// The header and the footer rows hold no comment, so they get no menu.
		if (!pressedAnItem(menuInfo, adapter)) return;
		
		getMenuInflater().inflate(R.menu.go_menu_message_comment, menu);
		MenuItem menuDelete = menu.findItem(R.id.delete_comment);
		Comment comment = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position-1);

		// Delete is offered only when the comment's author id equals the uid stored for the
		// signed-in account.
		if (comment.getUser().getId() == AccountKeeper.readUID(getActivity())) {
			menuDelete.setVisible(true);
		} else {
			menuDelete.setVisible(false);
		}
		// Android dispatches onContextItemSelected to each fragment until one returns true. This
		// shared marker lets this fragment act only after it opened a comment menu itself.
		ContextMenuType = ContextMenuTypeComment;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (ContextMenuType == ContextMenuTypeComment){
			LogUtils.d(TAG, "onContextItemSelected");
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			//为什么要减去1？ 因为多了一个头部
			int position = info.position-1;
			LogUtils.d("Info.Position", position);
			Comment comment = adapter.getItem(info.position-1);
			User user = comment.getUser();

			switch (item.getItemId()) {
			case R.id.profile:
				Intent intentP = new Intent();
				intentP.setAction("kesogo.action.USER_READLY_MADE");
				intentP.putExtra("Kesogo.Intent.Key.USER", user);
				intentP.setClass(context, GoProfile.class);
				context.startActivity(intentP);
				return true;
			case R.id.reply_comment:
				Intent mIntent = new Intent();
				mIntent.setClass(context, GoSend.class);
				mIntent.setAction("kesogo.action.SEND_TYPE_REPLY");
				mIntent.putExtra("Kesogo.Intent.Key.COMMENT", comment);
				context.startActivity(mIntent);
				return true;
			case R.id.look_weibo:
				Status status = comment.getStatus();
				// A deleted status only shows a toast and opens nothing.
				if (status.isDeleted()) {
					Toast.makeText(context, "该微博已被删除",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(context, GoWeibo.class);
					Bundle bundle = new Bundle();
					if (status.isRetweetedStatus()) {
						// 带转发评论的微博
						bundle.putString("kesogo.action", "kesogo.action.RELOAD_WEIBO");
					}
					bundle.putParcelable("Kesogo.Intent.Key.STATUS", status);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				return true;
			case R.id.delete_comment:
				// delete a comment
				ConfirmDeleteListener confirmDeleteListener = new ConfirmDeleteListener(
						context, comment.getId() + "", position);
				new AlertDialog.Builder(context)
						.setTitle("确认删除此评论？")
						.setPositiveButton(R.string.yes, confirmDeleteListener)
						.setNegativeButton(R.string.no, confirmDeleteListener)
						.show();
				return true;
			}
			
		}
		return false;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// adapter stays null until something assigns it, hence the check before exit.
		if (adapter != null)
			adapter.exit();
	}


	private class ConfirmDeleteListener implements DialogInterface.OnClickListener {
		
		private Context context;
		private String cid;
		private int position;

		public ConfirmDeleteListener(final Context context, final String cid, final int position) {
			this.context = context;
			this.cid = cid;
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Only the positive button sends the request; AlertDialog buttons already dismiss
				// the dialog when pressed.
				WeiboAPIHelper.getInstance(context).commentDestroy(cid, new DeleteCommentListener(context, position));
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	}

	/**
	 * Callbacks for the destroy request. Only success adds behaviour here; the error paths defer
	 * to GoRequestListener.
	 */
	private class DeleteCommentListener extends GoRequestListener {
		
		private int position;

		/**
		 * Instantiates a new {@link DeleteCommentListener} listener.
		 * 
		 * @param context
		 *            the context
		 */
		public DeleteCommentListener(Context context, int position) {
			super(context);
			this.position = position;
		}

		
		@Override
		public void onComplete(String response) {
			// The toast and the adapter change are posted to the activity's UI thread, so the view
			// work runs there whichever thread delivers the response.
			super.onComplete(response);
			((Activity) CommentListFragment.this.context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(CommentListFragment.this.context, R.string.delete_comment_succeed, Toast.LENGTH_LONG).show();
					adapter.removeItem(position);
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
		}

	}

	
}
