/*
 * Shows a welcome alert with three buttons: the positive one opens a web page in a browser through
 * an ACTION_VIEW intent, the neutral one opens the GoNewWeibo compose screen with a mention
 * already filled in, and the negative one dismisses the dialog. The context captured in onAttach
 * is used both to build the dialog and to target the compose screen. When the view is torn down, a
 * flag is stored through FeatureKeeper.
 */
package com.oblelix.go.activities.falls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.oblelix.go.activities.send.GoNewWeibo;
import com.oblelix.go.engine.keeper.FeatureKeeper;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class DonateDialog extends DialogFragment {

	/**
	 * Set in onAttach, so onCreateDialog and the neutral button both need the fragment to be
	 * attached first.
	 */
	private Context context;
	
	public DonateDialog(){
		// The dialog type is set in the no-arg constructor so that instances the framework
		// recreates also get the alert style.
		setDialogType(DialogType.AlertDialog);
	}
	
	public static DonateDialog newInstance() {
		DonateDialog dialog = new DonateDialog();
		return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(context)
				.setTitle("欢迎")
				.setMessage(
						"感谢您使用KesoGo微博客户端 \n\n"
								+ "在使用的过程中遇到任何问题都可以联系官方微博@KesoGo 或开发者@DevUser 进行反馈 \n\n"
								+ "你也可以为KesoGo提点任何意见和建议\n\n"
								+ "如果您认可KesoGo可以选择捐赠的形式以支持可持续开发")
				.setNegativeButton("取消", dialogListener)
				.setNeutralButton("意见", dialogListener)
				.setPositiveButton("捐赠", dialogListener)
				.create();
	}

	/**
	 * One listener serves all three buttons, and `which` tells which button was pressed.
	 */
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String uri = "https://donate.example/";
				Intent donateI = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(donateI);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				String to = "KesoGo";
				Intent intent = new Intent();
				intent.setClass(context, GoNewWeibo.class);
				// The content becomes "@" + to + " ", and the trailing space puts the user's
				// typing after the mention.
				intent.putExtra("Kesogo.Intent.Key.CONTENT", "@" + to
						+ " ");
				startActivity(intent);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	};
	
	@Override
	public void onDestroyView() {
		// This runs whenever the view is torn down, whichever button was pressed or none, so the
		// flag is stored in every case.
		super.onDestroyView();
		FeatureKeeper.keepShowDonate(true);// 只显示一次
	}
}
