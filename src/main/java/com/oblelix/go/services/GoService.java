/*
 * Loads the friend list into the app object once at creation and turns system connectivity changes
 * into app-level broadcasts. The nested receiver registers itself in its constructor during
 * onCreate and is unregistered in onDestroy, so it lives as long as the service. On each change it
 * checks Wi-Fi and mobile separately and sends Wi-Fi, mobile or no-connection actions.
 */
package com.oblelix.go.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.oblelix.go.KesoGoApp;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.FriendsEngine;
import com.oblelix.go.engine.utils.LogUtils;

import java.util.List;

import org.holoeverywhere.widget.Toast;

public class GoService extends Service {
    
	private Context context;
	private ConnectionChangeReceiver connectionChangeReceiver;
	
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The constructor registers the receiver, so creating it here is what starts listening,
        // and onDestroy depends on that.
        connectionChangeReceiver = new ConnectionChangeReceiver();
        FriendsEngine engine = new FriendsEngine(context);
        // onDone hands the loaded list to the application object. onLoad does nothing.
        engine.initFriends(new FriendsEngine.FriendsLoadListener() {
			
			@Override
			public void onLoad() {
			}
			
			@Override
			public void onDone(List<User> users) {
				LogUtils.d("GoService", "onDone");
				KesoGoApp.getInstance().setUsers(users);
			}
		});
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
    
    @Override
    public void onDestroy() {
       super.onDestroy();
       unregisterReceiver(connectionChangeReceiver);
    }
    
    private class ConnectionChangeReceiver extends BroadcastReceiver {
    	final String TAG = ConnectionChangeReceiver.class.getSimpleName();
		Intent mIntent;
    	
    	public ConnectionChangeReceiver() {
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    		// Registers through the enclosing service. Because the connectivity broadcast is
    		// sticky, onReceive normally runs once right after registration.
    		registerReceiver(this, filter);
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Set by either network that reports CONNECTED. It stays false only when neither does,
			// and that sends the no-connection action.
			boolean isConnect = false;
			LogUtils.w(TAG, "网络状态改变");
        	ConnectivityManager connManager = (ConnectivityManager) 
        			context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo.State state;
        	try {
        		// getNetworkInfo returns null for a network type the device lacks, hence the
        		// NullPointerException catch: that network counts as not connected. A
        		// SecurityException means the network-state permission is missing.
        		state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        	} catch (SecurityException e) {
        		Toast.makeText(context, "      o(>﹏<)o      \n网络状态权限获取受阻", Toast.LENGTH_LONG).show();
        		return;
        	} catch (NullPointerException e) {
        		e.printStackTrace();
        		state = null;
        	}
            // Only CONNECTED counts, so a connecting state, or the null from the catch, is treated
            // as disconnected.
            if (state == NetworkInfo.State.CONNECTED) {
            	isConnect = true;
            	LogUtils.i(TAG, "Connected with wifi");
            	mIntent = new Intent();
            	mIntent.setAction("kesogo.action.CONNECTION_CHANGE_WIFI");
            	sendBroadcast(mIntent);
            }
            try {
            	// Wi-Fi and mobile are checked independently, so both broadcasts may go out.
            	state = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            } catch (SecurityException e) {
            	Toast.makeText(context, "      o(>﹏<)o      \n网络状态权限获取受阻", Toast.LENGTH_LONG).show();
            	return;
            } catch (NullPointerException e) {
            	e.printStackTrace();
            	state = null;
            }
            if (state == NetworkInfo.State.CONNECTED) {
            	isConnect = true;
            	LogUtils.i(TAG, "Connected with edge");
            	mIntent = new Intent();
            	mIntent.setAction("kesogo.action.CONNECTION_CHANGE_EDGE");
            	sendBroadcast(mIntent);
            }
            if (!isConnect) {
            	LogUtils.i(TAG, "no connect");
            	mIntent = new Intent();
            	mIntent.setAction("kesogo.action.CONNECTION_CHANGE_NONE");
            	sendBroadcast(mIntent);
            }
		}
    	
    }
}
