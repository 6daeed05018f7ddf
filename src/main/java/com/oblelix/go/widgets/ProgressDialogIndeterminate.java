/*
 * Shows a dialog with an indeterminate spinner and an optional message taken from a string
 * resource, and hides the host's menu group 0 while it is shown. newInstance stores the resource
 * id in the arguments. onCreate reads the id back from saved state or from the arguments, and
 * onSaveInstanceState keeps it across recreation. onDestroyView makes the menu group visible
 * again.
 */
package com.oblelix.go.widgets;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;

public class ProgressDialogIndeterminate extends DialogFragment {
	
	private static final String KEY_MESSAGE = "key_message";
	private int message;
	private static ProgressDialogIndeterminate progressDialogIndeterminate;
	
	private Menu parentMenu;
	
	public ProgressDialogIndeterminate(){
		setDialogType(DialogType.AlertDialog);
	}
	
	public static ProgressDialogIndeterminate newInstance(int message){
		progressDialogIndeterminate = new ProgressDialogIndeterminate();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_MESSAGE, message);
		progressDialogIndeterminate.setArguments(bundle);
		return progressDialogIndeterminate;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(savedInstanceState != null){
			message = savedInstanceState.getInt(KEY_MESSAGE, 0);
		}else{
			// A fragment built with the plain constructor has no arguments, so instances must come
			// from newInstance.
			message = getArguments().getInt(KEY_MESSAGE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_MESSAGE, message);
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		parentMenu = menu;
		if(parentMenu != null){
			parentMenu.setGroupVisible(0, false);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getSupportActivity());
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		// A message id of 0 leaves the dialog without text, and setCanceledOnTouchOutside(false)
		// keeps a tap outside from closing it.
		if(message != 0){
			dialog.setMessage(getText(message));
		}
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(parentMenu != null){
			parentMenu.setGroupVisible(0, true);
		}
	}

}
