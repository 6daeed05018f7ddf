/*
 * Shows the settings screen. onCreate enables the up button, sets the layout and places a
 * MainPreference fragment into its content container. Whenever finish runs, including after the up
 * button, it first broadcasts a "kesogo.action.NOTIFYDATASETCHANGED" intent. The file also
 * declares a callback interface for clicks on dialog preferences.
 */
package com.oblelix.go.activities.preference;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.oblelix.go.R;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.Preference;

public class GoPreference extends Activity
{
	private ActionBar actionBar;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // This only touches the action bar, which is why it can run before setContentView.
        initView();
        setContentView(R.layout.go_preference);
        // commitAllowingStateLoss does not throw if the activity has already saved its state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, MainPreference.newInstance()).commitAllowingStateLoss();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean hand;
		switch (item.getItemId()) {
		case android.R.id.home:
			hand = true;
			finish();
			break;
		default:
			hand = false;
		}
		
		return hand;
	}
	
	@Override
	public void finish() {
		// Sending the broadcast in finish means every exit that goes through finish sends it, not
		// just the up button.
		Intent intent = new Intent();
		intent.setAction("kesogo.action.NOTIFYDATASETCHANGED");
		sendBroadcast(intent);
		super.finish();
	}
	
    private void initView() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
	
	/**
	 * Implementers receive the Preference whose dialog entry was clicked.
	 */
	public static interface OnDialogPreferenceClickListener {
        public void onDialogPreferenceClick(
                Preference preference);
    }
	
}
