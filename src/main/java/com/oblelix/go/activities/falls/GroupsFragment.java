/*
 * Shows the user's groups in a list and drives a three-state screen (loading, list shown, load
 * failed) through the adapter's Handler. A start message hides the list and spawns a thread that
 * reads cached groups from the database. If none are cached, it asks the API, and GroupsListener
 * receives the answer. Every path ends by posting a success or failure message back to the same
 * Handler, which alone changes view visibility and the adapter's items. The refresh button
 * re-enters this cycle through getData.
 */
package com.oblelix.go.activities.falls;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.oblelix.go.R;
import com.oblelix.go.bean.Group;
import com.oblelix.go.engine.GoRequestListener;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.widgets.AbsAdapter;

import java.io.IOException;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class GroupsFragment extends Fragment {
	private Context context;
	private ListView listView;
	private GroupsAdapter adapter;
	private ProgressBar progressBar;
	private Button btnRefresh;
	
	public static GroupsFragment newInstance(){
		return new GroupsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity, captured here and later passed to the adapter and to the API
		// listener.
		context = getSupportActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.groups_fragment);
		listView = (ListView) view.findViewById(R.id.listView);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		btnRefresh = (Button) view.findViewById(R.id.button_refresh);
		return view;
	}

	@Override
	public void onViewCreated(View view) {
		// The listener reads adapter only at click time, by which point the assignment below has
		// run.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.getData();
			}
		});
		adapter = new GroupsAdapter(context, listView);
		// getData only posts a message, so loading starts after this method returns, and setting
		// the adapter afterwards is fine.
		adapter.getData();
		listView.setAdapter(adapter);
		super.onViewCreated(view);
	}

	/**
	 * Caches the name view per inflated row so findViewById runs only once for each recycled view.
	 */
	private static class ViewHolder {
		private TextView tvName;
	}

	private class GroupsAdapter extends AbsAdapter<Group> implements
			AdapterView.OnItemClickListener {
		/**
		 * Each code selects one visibility state in handleMessage: loading, showing the list, or
		 * showing the refresh button.
		 */
		private static final int MSG_REFRESH_START = 101;
		private static final int MSG_REFRESH_SUCCEED = 110;
		private static final int MSG_REFRESH_FAILED = 120;

		public GroupsAdapter(Context context, ListView listView) {
			super(context, listView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means no recycled row exists, so inflate one and tag it with a
			// new holder; otherwise reuse the holder stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.go_groups_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.textView_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Group item = getItem(position);
			holder.tvName.setText(item.getName());
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
		}

		@Override
		public void getData() {
			// Routing the start through the Handler keeps every view change on the Handler's
			// thread, even when called from the refresh button.
			handler.sendEmptyMessage(MSG_REFRESH_START);
		}

		/**
		 * Created without a Looper, so it binds to the thread that builds the adapter
		 * (onViewCreated, the UI thread); the worker thread and GroupsListener post here instead
		 * of touching views.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REFRESH_START:
					progressBar.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.INVISIBLE);
					// Read cached groups, fall back to the API when none are stored
					new Thread() {
						public void run() {
							// The cursor is closed after either branch, even after only starting
							// the API request; the request's result arrives later through
							// GroupsListener.
							Cursor cursor = dbOperation.readGroups();
							// With zero cached rows the API path is taken; with, say, 4 rows the
							// list is posted as success and no network request is made.
							if(cursor.getCount()>0){
								List<Group> list = Group.constructGroups(cursor);
								Message msg = handler.obtainMessage();
								msg.what = MSG_REFRESH_SUCCEED;
								msg.obj = list;
								handler.sendMessage(msg);
							}else{
								WeiboAPIHelper.getInstance(context).friendshipsGroups(new GroupsListener(context));
							}
							cursor.close();
						}
					}.start();
					break;
				case MSG_REFRESH_SUCCEED:
					progressBar.setVisibility(View.INVISIBLE);
					btnRefresh.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					// Both senders of MSG_REFRESH_SUCCEED put a List<Group> in obj; the adapter's
					// items are replaced whole, not appended to.
					items = (List<Group>) msg.obj;
					notifyDataSetChanged();
					break;

				// Failure shows only the refresh button, which is the sole way to retry from this
				// screen.
				case MSG_REFRESH_FAILED:
					progressBar.setVisibility(View.INVISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}
		};

		/**
		 * Handles the API answer used when the database held no groups, and turns it into a
		 * Handler message.
		 */
		private class GroupsListener extends GoRequestListener {
			public GroupsListener(Context context) {
				super(context);
			}
			
			@Override
			public void onComplete(String response) {
				List<Group> list = Group.constructGroups(response);
				// A null parse means failure; a non-null list replaces the cache (clear, then
				// save), so the next start reads it from the database. An empty list saves
				// nothing, so the next start asks the API again.
				if(list != null){
					dbOperation.clearGroups();
					dbOperation.saveGroups(list);
					Message msg = handler.obtainMessage();
					msg.what = MSG_REFRESH_SUCCEED;
					msg.obj = list;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(MSG_REFRESH_FAILED);
				}
			}

			@Override
			public void onIOException(IOException e) {
				// The base handling runs first, then the screen switches to its failed state.
				super.onIOException(e);
				handler.sendEmptyMessage(MSG_REFRESH_FAILED);
			}

			@Override
			public void onError(WeiboException e) {
				super.onError(e);
				handler.sendEmptyMessage(MSG_REFRESH_FAILED);
			}
		}

		@Override
		public void getDataOnFirst() {

		}
	}
}
