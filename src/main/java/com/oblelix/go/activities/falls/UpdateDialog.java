/*
 * Offers an app update described by a parcelable info object and, on acceptance, downloads the
 * package while showing progress in a notification. The info comes from the arguments on first
 * creation and from saved state after recreation. The positive button starts the download engine,
 * and dlListener turns its percent, finish and error callbacks into notification updates. The
 * negative button records the version as not needing an update. All notifications share one
 * builder and one id, so each update replaces the last.
 */
package com.oblelix.go.activities.falls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.oblelix.go.Constants;
import com.oblelix.go.R;
import com.oblelix.go.bean.UmengUpdateInfo;
import com.oblelix.go.engine.download.down.DLEngine;
import com.oblelix.go.engine.download.down.DLListener;
import com.oblelix.go.engine.keeper.FeatureKeeper;
import com.oblelix.go.engine.utils.LogUtils;

import java.io.File;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class UpdateDialog extends DialogFragment {
	private UmengUpdateInfo updateInfo;
	private Activity activity;
	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder notifBuilder = null;

	/**
	 * Callers must put the update info under the key "Kesogo.Intent.Key.UPDATE_INFO", which
	 * onCreate reads.
	 */
	public static UpdateDialog newInstance(Bundle args) {
		UpdateDialog dialog = new UpdateDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// One builder is reused for the progress, finished and error notifications, so fields set
		// earlier persist unless overwritten.
		notifBuilder = new NotificationCompat.Builder(activity);
		if (savedInstanceState == null) {
			updateInfo = getArguments().getParcelable(
					"Kesogo.Intent.Key.UPDATE_INFO");
		} else {
			updateInfo = savedInstanceState
					.getParcelable("Kesogo.Intent.Key.UPDATE_INFO");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the info lets a recreated dialog rebuild its message and download without the
		// arguments.
		outState.putParcelable("Kesogo.Intent.Key.UPDATE_INFO", updateInfo);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(activity)
				.setTitle("有新版本更新")
				.setMessage(updateInfo.getUpdateLog())
				.setPositiveButton("更新", updateOnClickListener)
				.setNegativeButton("取消", updateOnClickListener).create();
	}

	private DialogInterface.OnClickListener updateOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DLEngine dlEngine;
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Downloads from the info's path into CACHE_NEW_APK_PATH under the apk name;
				// dlListener reports progress and the outcome.
				dlEngine = new DLEngine(activity, updateInfo.getPath(),
						Constants.CACHE_NEW_APK_PATH, 5,
						updateInfo.getApkName());
				dlEngine.download(dlListener);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				// Stores false for this version, leaving the download untouched.
				FeatureKeeper.keepNeedUpdate(updateInfo.getVersion(), false);
				break;

			default:
				break;
			}
		}
	};

	private DLListener dlListener = new DLListener() {
		@Override
		public void onDownloadPercent(String percent, DLEngine dlEngine) {
			// percent arrives as a string and must be a plain integer, e.g. "42" becomes 42.
			displayNotifcation(Integer.valueOf(percent));
		}

		@Override
		public void onDownloadFinish(DLEngine dlEngine) {
			displayNotifcationFinished(Constants.CACHE_NEW_APK_PATH);
		}

		@Override
		public void onDownloadError(int state, DLEngine dlEngine) {
			displayNotifcationError();
		}
	};

	private void displayNotifcation(int percent) {
		LogUtils.d("Progress", percent);
		notifBuilder.setSmallIcon(R.drawable.ic_launcher);
		notifBuilder.setTicker("开始下载");
		notifBuilder.setContentTitle("正在下载");
		notifBuilder.setContentText(updateInfo.getApkName());

		// At 0 the bar is indeterminate since nothing has arrived yet; at 37 it shows 37 of 100.
		if (percent == 0) {
			notifBuilder.setProgress(100, percent, true);
		} else {
			notifBuilder.setProgress(100, percent, false);
		}
		notifBuilder.setAutoCancel(false);
		Notification notification = notifBuilder.build();
		// Assigning flags replaces those set by build, leaving only the ongoing flag so the user
		// cannot dismiss the notification mid-download.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// The same id is used in every display method, so the finished or error notification
		// replaces this progress one.
		mNotificationManager.notify(R.drawable.ic_launcher, notification);
	}

	private void displayNotifcationFinished(File savePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		LogUtils.i("APK PATH", savePath.getAbsolutePath() + File.separator
				+ updateInfo.getApkName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The file path is savePath plus the apk name, matching the name handed to the download
		// engine.
		intent.setDataAndType(
				Uri.fromFile(new File(savePath, updateInfo.getApkName())),
				"application/vnd.android.package-archive");
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getSupportActivity(), 0, intent, 0);
		notifBuilder.setSmallIcon(R.drawable.ic_launcher);
		notifBuilder.setTicker("下载完成");
		notifBuilder.setContentTitle("点击安装");
		notifBuilder.setContentText(updateInfo.getApkName());
		notifBuilder.setWhen(System.currentTimeMillis());
		// Zero max and progress removes the bar left over from the download progress.
		notifBuilder.setProgress(0, 0, false);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setContentIntent(pendingIntent);
		Notification notification = notifBuilder.build();
		// Auto-cancel replaces the ongoing flag, so tapping to install also dismisses the
		// notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(R.drawable.ic_launcher, notification);
	}

	private void displayNotifcationError() {
		notifBuilder.setSmallIcon(R.drawable.ic_launcher);
		notifBuilder.setTicker("下载出错");
		notifBuilder.setContentTitle("下载出错");
		// No content text is set here, so the apk name from earlier progress updates stays on the
		// reused builder.
		notifBuilder.setWhen(System.currentTimeMillis());
		notifBuilder.setProgress(0, 0, false);
		notifBuilder.setAutoCancel(true);
		Notification notification = notifBuilder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(R.drawable.ic_launcher, notification);
	}

}
