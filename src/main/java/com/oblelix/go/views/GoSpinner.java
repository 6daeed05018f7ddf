/*
 * Action-bar button styled as a spinner that, when tapped, toggles a dropdown popup holding three
 * menu buttons. Construction runs init, which styles the button and builds the popup once through
 * initSpinnerItem, so every toggle reuses the same PopupWindow. Each menu button starts an
 * activity through the view's Context and then dismisses the popup. setName changes the label of
 * the popup's name entry, not the text of this button.
 */
package com.oblelix.go.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.oblelix.go.R;
import com.oblelix.go.activities.message.GoMessage;
import com.oblelix.go.activities.preference.GoPreference;
import com.oblelix.go.activities.profile.GoProfile;

/**
 * Sina_Weibo Go客户端 ActionBar的Spinner样式的Button
 *
 */
public class GoSpinner extends Button implements View.OnClickListener {
	private Button btnName;//弹出菜单
	private Button btnMessage;//弹出菜单
	private Button btnSetting;//弹出菜单
	private PopupWindow mSpinnerItem;
	/**
	 * Context from the constructor, used both to inflate the popup and to start activities from
	 * the menu clicks.
	 */
	private Context context;
	
	public GoSpinner(Context context) {
		super(context);
		init(context);
	}
	
	public GoSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GoSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * All three constructors funnel here, so styling, popup creation and the click listener happen
	 * once per instance.
	 */
	private void init(Context context) {
		this.context = context;
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.MATCH_PARENT);
		// Left margin of 10 pixels, since setMargins takes pixels rather than dp; width wraps the
		// label and height fills the parent.
		params.setMargins(10, 0, 0, 0);
		setLayoutParams(params);
		setBackgroundResource(R.drawable.spinner_background_ab_vgo);
		setTextColor(this.getResources().getColor(android.R.color.white));
		setGravity(Gravity.CENTER);
		initSpinnerItem(this);
		setOnClickListener(this);
	}
	
	/**
	 * Inflates the menu layout with no parent, wraps it in a popup sized to its content, and gives
	 * all three entries one shared listener that tells them apart by view id.
	 */
	private void initSpinnerItem(Button button) {
	     LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     View popupView = inflater.inflate(R.layout.go_spinner_item, null);
	     mSpinnerItem = new PopupWindow(popupView,
	    		 LinearLayout.LayoutParams.WRAP_CONTENT, 
	    		 LinearLayout.LayoutParams.WRAP_CONTENT);
	     
	     OnClickListener popupListener = new OnClickListener() {
	    	// The Intent is kept in a field of the listener but rebuilt in each case, so no action
	    	// or class carries over between clicks.
	    	Intent intent;
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button_name:
					intent = new Intent();
					intent.setAction("kesogo.action.USER_READLY_MADE");
					intent.setClass(context, GoProfile.class);
					context.startActivity(intent);
					break;
				case R.id.button_message:
					intent = new Intent();
					intent.setClass(context, GoMessage.class);
					context.startActivity(intent);
					break;
				case R.id.button_setting:
					intent = new Intent();
					intent.setClass(context, GoPreference.class);
					context.startActivity(intent);
					break;
				default:
					break;
				}
				// Runs after every click, including ids not matched above, so the menu closes once
				// an entry is chosen.
				if (mSpinnerItem.isShowing()) {
					mSpinnerItem.dismiss();
				}
				
			}
	    };
	     btnName = (Button)popupView.findViewById(R.id.button_name);
	     btnMessage = (Button)popupView.findViewById(R.id.button_message);
	     btnSetting = (Button)popupView.findViewById(R.id.button_setting);
	     
	     btnName.setOnClickListener(popupListener);
	     btnMessage.setOnClickListener(popupListener);
	     btnSetting.setOnClickListener(popupListener);
	     
	     mSpinnerItem.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_dropdown_panel_vgo));
	     mSpinnerItem.setContentView(popupView);
	     mSpinnerItem.setFocusable(true);
	     mSpinnerItem.update();
	     
	}

	/**
	 * Toggle: a tap while the popup is open closes it; otherwise it drops down anchored below the
	 * tapped view.
	 */
	public void onClick(View v) {
		if (mSpinnerItem != null && mSpinnerItem.isShowing()) {
			mSpinnerItem.dismiss();
		} else {
			mSpinnerItem.showAsDropDown(v);
		}
	}

	/**
	 * Works only after init has built the popup, which every constructor does.
	 */
	public void setName(String name) {
		btnName.setText(name);
	}
	
}
