/*
 * Asks the user to confirm leaving. Yes finishes the host activity and no only dismisses the
 * dialog.
 */
package com.oblelix.go.activities.falls;

import android.content.DialogInterface;
import android.os.Bundle;

import com.oblelix.go.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class ExitDialog extends DialogFragment {

	public static ExitDialog newInstance() {
		ExitDialog exitDialog = new ExitDialog();
		// The alert type is set only here, so instances should be made through newInstance.
		exitDialog.setDialogType(DialogType.AlertDialog);
		return exitDialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getSupportActivity())
        .setMessage(R.string.exit_confirm)
        .setNegativeButton(R.string.no, new ExitListener())
        .setPositiveButton(R.string.yes, new ExitListener())
        .create();
	}
	
	/**
	 * This is a non-static inner class so it can reach getSupportActivity. It holds no state, so
	 * one new instance per button is enough.
	 */
	private class ExitListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				getSupportActivity().finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
		
	}

}
