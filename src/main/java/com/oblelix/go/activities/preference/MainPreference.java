/*
 * Builds the app's settings screen from an XML preference resource and wires each entry to its
 * behaviour. onCreate loads the hierarchy and init looks up the typed preference objects into
 * fields; onViewCreated then fills summaries from stored values and attaches listeners. Cache size
 * is measured in a background AsyncTask, and clearing the cache deletes the directory and then
 * measures again. Logout runs on a worker thread and posts its result to the handler field, which
 * tears down the service and screens on success. The message-receive checkboxes enable or disable
 * their dependent entries and broadcast a turn-on or turn-off action to BootCompletedReceiver.
 */
package com.oblelix.go.activities.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.oblelix.go.Constants;
import com.oblelix.go.KesoGoApp;
import com.oblelix.go.R;
import com.oblelix.go.activities.LetUsGo;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.engine.AccountHelper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.engine.utils.FileUtil;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.engine.utils.SystemUtil;
import com.oblelix.go.receiver.BootCompletedReceiver;
import com.oblelix.go.services.GoService;
import com.oblelix.go.widgets.AccountDialogPreference;
import com.oblelix.go.widgets.CacheDialogPreference;
import com.oblelix.go.widgets.GoNumberPickerPreference;
import com.oblelix.go.widgets.GoTimePreference;
import com.oblelix.go.widgets.ProgressDialogIndeterminate;

import java.util.Calendar;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.SwitchPreference;
import org.holoeverywhere.widget.Toast;

public class MainPreference extends PreferenceFragment {

	/**
	 * Hosting activity, set in onCreate; the handler later casts it to Activity in order to finish
	 * it.
	 */
	private Context context;

	private Preference prefVersion;
	private AccountDialogPreference prefAccount;
	private Preference prefFontSize;
	private Preference prefDonate;
	private SwitchPreference prefHardwareAcceleration;
	private CacheDialogPreference prefCacheClear;
	private Preference prefConnDeveloper;
	private Preference prefConnDesigner;
	private Preference prefConnOfficial;
	private CheckBoxPreference prefMsgReceive;
	private GoNumberPickerPreference prefMsgRecInterval;
	private CheckBoxPreference prefMsgReceiveIfExit;
	private GoTimePreference prefMsgRecStart;
	private GoTimePreference prefMsgRecEnd;
	private SwitchPreference prefPrivateMessage;

	/**
	 * Shared between OnAccountClickListener, which creates and shows it, and the handler, which
	 * dismisses it once logout finishes.
	 */
	private ProgressDialogIndeterminate progressDialogIndeterminate;

	public static MainPreference newInstance() {

		return new MainPreference();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getSupportActivity();
		// Must run before init, because findPreference only searches the hierarchy loaded here;
		// otherwise every field would end up null.
		addPreferencesFromResource(R.xml.go_main_preferences);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		String versionName = KesoGoApp.getAppVersionName();
		// Concatenating with an empty string turns a null version name into the text "null" rather
		// than passing null.
		prefVersion.setSummary(versionName + "");

		String accountName = AccountKeeper.readName(context);
		prefAccount.setSummary(accountName);
		prefAccount.setOnDialogPreferenceClickListener(new OnAccountClickListener());

		float fontSizeValue = PreferenceKeeper.readDisplayFontSize();
		// A stored size of 16.0 shows as "16.0 sp", since the float is printed with its decimal
		// part.
		prefFontSize.setSummary(fontSizeValue + " sp");
		prefFontSize.setOnPreferenceClickListener(new FontSizeSettingListener());

		prefDonate.setOnPreferenceClickListener(new DonateListener());

		boolean isHardwareAccelerated = PreferenceKeeper
				.readHardwareAcceleration();
		LogUtils.i("HardwareAccelerated",
				"Preference hardwareAccelerated is " + isHardwareAccelerated);
		prefHardwareAcceleration.setChecked(isHardwareAccelerated);

		// Shows a placeholder summary at once; the real size replaces it when the background task
		// completes.
		computeCacheSize();
		prefCacheClear
				.setOnDialogPreferenceClickListener(new OnCacheClearClickListener());

		// One instance serves all three entries; the listener tells them apart by comparing the
		// clicked preference.
		ConnListener connListener = new ConnListener();
		prefConnDeveloper.setOnPreferenceClickListener(connListener);
		prefConnDesigner.setOnPreferenceClickListener(connListener);
		prefConnOfficial.setOnPreferenceClickListener(connListener);

		// 设置接收消息
		OnMsgReceiveListener onMsgReceiveListener = new OnMsgReceiveListener();
		prefMsgReceive.setOnPreferenceClickListener(onMsgReceiveListener);
		// Calling the listener directly applies the dependent enabled states for the current
		// checkbox value, and as a side effect sends the turn-on or turn-off broadcast each time
		// the view is created.
		onMsgReceiveListener.onPreferenceClick(prefMsgReceive);

		// 是否离开时也接受消息
		OnMsgRecIfExitListener onMsgRecIfExitListener = new OnMsgRecIfExitListener();
		prefMsgReceiveIfExit
				.setOnPreferenceClickListener(onMsgRecIfExitListener);

		// 读取开始接受消息的时间包含读取小时数和分钟数
		Calendar cStart = Calendar.getInstance();
		cStart.setTimeInMillis(PreferenceKeeper.readMsgRecStartTime());
		int hourStart = cStart.get(Calendar.HOUR_OF_DAY);
		int minuteStart = cStart.get(Calendar.MINUTE);

		// 读取结束接受消息的时间
		Calendar cEnd = Calendar.getInstance();
		cEnd.setTimeInMillis(PreferenceKeeper.readMsgRecEndTime());
		int hourEnd = cEnd.get(Calendar.HOUR_OF_DAY);
		int minuteEnd = cEnd.get(Calendar.MINUTE);

		prefMsgRecStart.setHour(hourStart);
		prefMsgRecStart.setMinute(minuteStart);
		prefMsgRecEnd.setHour(hourEnd);
		prefMsgRecEnd.setMinute(minuteEnd);

		prefMsgRecStart.setSummary(prefMsgRecStart.formatTime());
		prefMsgRecEnd.setSummary(prefMsgRecEnd.formatTime());

		// The interval is shown in minutes, e.g. a value of 15 gives "15 分钟".
		prefMsgRecInterval.setSummary(prefMsgRecInterval.getValue() + " 分钟");

	}

	/**
	 * Looks up each preference by its key string; a cast throws ClassCastException if the XML
	 * declares a different preference type for that key.
	 */
	private void init() {
		String keyVersion = getResources().getString(R.string.pref_key_version);
		prefVersion = findPreference(keyVersion);

		String keyAccount = getResources().getString(R.string.pref_key_account);
		prefAccount = (AccountDialogPreference) findPreference(keyAccount);

		String keyFontSize = getResources().getString(
				R.string.pref_key_timeline_font_size);
		prefFontSize = findPreference(keyFontSize);

		String keyDonate = getResources().getString(R.string.pref_title_donate);
		prefDonate = findPreference(keyDonate);

		String keyHardwareAcceleration = getResources().getString(
				R.string.pref_key_hardware_acceleration);
		prefHardwareAcceleration = (SwitchPreference) findPreference(keyHardwareAcceleration);

		String keyCache = getResources().getString(
				R.string.pref_key_clear_cache);
		prefCacheClear = (CacheDialogPreference) findPreference(keyCache);

		String keyDeveloper = getResources().getString(
				R.string.pref_key_developer_weibo);
		prefConnDeveloper = findPreference(keyDeveloper);

		String keyDesigner = getResources().getString(
				R.string.pref_key_designer_weibo);
		prefConnDesigner = findPreference(keyDesigner);

		String keyOfficial = getResources().getString(
				R.string.pref_key_official_weibo);
		prefConnOfficial = findPreference(keyOfficial);

		String keyMsgReceive = getResources().getString(
				R.string.pref_key_message_receive);
		prefMsgReceive = (CheckBoxPreference) findPreference(keyMsgReceive);

		String keyPrivateMsg = getResources().getString(
				R.string.pref_key_private_message);
		prefPrivateMessage = (SwitchPreference) findPreference(keyPrivateMsg);

		String keyMsgRecIfExit = getResources().getString(
				R.string.pref_key_message_receive_if_exit);
		prefMsgReceiveIfExit = (CheckBoxPreference) findPreference(keyMsgRecIfExit);

		String keyMsgRecStart = getResources().getString(
				R.string.pref_key_message_receive_start);
		prefMsgRecStart = (GoTimePreference) findPreference(keyMsgRecStart);

		String keyMsgRecEnd = getResources().getString(
				R.string.pref_key_message_receive_end);
		prefMsgRecEnd = (GoTimePreference) findPreference(keyMsgRecEnd);

		String keyMsgRecInterval = getResources().getString(
				R.string.pref_key_message_receive_interval);
		prefMsgRecInterval = (GoNumberPickerPreference) findPreference(keyMsgRecInterval);
	}

	private void computeCacheSize() {
		// onPreExecute and onPostExecute run on the main thread to update the summary, while the
		// directory walk in doInBackground stays off it.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				prefCacheClear.setSummary("计算中...");
			};

			@Override
			protected void onPostExecute(String result) {
				prefCacheClear.setSummary(result);
			};

			@Override
			protected String doInBackground(Void... params) {
				String cacheSize = SystemUtil
						.getDirSizeMD(Constants.CACHE_BASE_PATH);
				return cacheSize;
			}
		}.execute();
	}

	private class ConnListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// If the clicked preference matches none of the three, the profile screen is opened
			// with an empty user name.
			String name = "";

			if (preference.equals(prefConnOfficial)) {
				name = "SampleOfficial";
			} else if (preference.equals(prefConnDeveloper)) {
				name = "SampleDeveloper";
			} else if (preference.equals(prefConnDesigner)) {
				name = "SampleDesigner";
			}

			Intent intent = new Intent(context, GoProfile.class);
			intent.setAction("kesogo.action.USER_MENTION");
			intent.putExtra("user_name", name);
			startActivity(intent);

			return true;
		}

	}

	private class DonateListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://donate.example/sample"));
			startActivity(viewIntent);
			return true;
		}

	}

	private class FontSizeSettingListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The broadcast asks another screen to show the font size setting, and the settings
			// activity is then finished so that screen becomes visible.
			Intent intent = new Intent("kesogo.action.HOME_SHOW_FONT_SIZE_SETTING_VIEW");
			context.sendBroadcast(intent);
			getActivity().finish();
			return true;
		}

	}

	private class OnAccountClickListener implements
			GoPreference.OnDialogPreferenceClickListener {

		@Override
		public void onDialogPreferenceClick(Preference preference) {
			// A new dialog is created on every click and kept in the field so the handler can
			// dismiss this same instance.
			progressDialogIndeterminate = ProgressDialogIndeterminate
					.newInstance(R.string.dialog_message_logout);
			logout();
		}

		private void logout() {
			progressDialogIndeterminate.show(getFragmentManager());
			// AccountHelper.logout runs on a plain thread; its boolean result is boxed into
			// msg.obj with what 0 and delivered through the handler, where the UI is updated.
			new Thread() {

				@Override
				public void run() {
					boolean isSucceed = AccountHelper.logout(context);
					handler.obtainMessage(0, isSucceed)
							.sendToTarget();
				}
			}.start();
		}
	}

	private class OnCacheClearClickListener implements
			GoPreference.OnDialogPreferenceClickListener {

		@Override
		public void onDialogPreferenceClick(Preference preference) {
			clearCache(preference);
		}

		private void clearCache(final Preference preference) {
			// The dialog lives in the task so that onPreExecute, on the main thread, can show it
			// and onPostExecute can dismiss it.
			new AsyncTask<Void, Void, Boolean>() {
				ProgressDialogIndeterminate progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = ProgressDialogIndeterminate
							.newInstance(R.string.dialog_message_clear_cache);
					progressDialog.show(getFragmentManager());
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (progressDialog != null) {
						// dismissAllowingStateLoss avoids an exception if the activity has saved
						// its state while the deletion was running.
						progressDialog.dismissAllowingStateLoss();
					}
					// Runs whether or not the deletion succeeded, so the summary always shows the
					// size actually left on disk.
					computeCacheSize();
				}

				@Override
				protected Boolean doInBackground(Void... params) {

					return FileUtil.delete(Constants.CACHE_BASE_PATH);
				}
			}.execute();
		}
	}

	private class OnMsgReceiveListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean flg = false;
			// Compared by identity, so only the exact object looked up in init triggers the
			// updates; any other preference returns false.
			if (preference == prefMsgReceive) {
				flg = true;
				prefMsgRecInterval.setEnabled(prefMsgReceive.isChecked());

				prefMsgReceiveIfExit.setEnabled(prefMsgReceive.isChecked());

				// The start and end times are enabled only when all three hold. For example, with
				// receiving unchecked, the if-exit box has just been disabled, so both times are
				// disabled too, whatever the if-exit box's checked state.
				prefMsgRecStart.setEnabled(prefMsgReceive.isChecked()
						&& prefMsgReceiveIfExit.isEnabled()
						&& prefMsgReceiveIfExit.isChecked());
				prefMsgRecEnd.setEnabled(prefMsgReceive.isChecked()
						&& prefMsgReceiveIfExit.isEnabled()
						&& prefMsgReceiveIfExit.isChecked());

				messageReceiveSwitch(prefMsgReceive.isChecked());
			}

			return flg;
		}

		private void messageReceiveSwitch(boolean onoff) {
			// An explicit intent aimed at BootCompletedReceiver; the action alone tells it whether
			// to start or stop receiving.
			Intent intent = new Intent(context, BootCompletedReceiver.class);
			if (onoff) {
				intent.setAction(BootCompletedReceiver.ACTION_TURN_ON);
			} else {
				intent.setAction(BootCompletedReceiver.ACTION_TURN_OFF);
			}
			context.sendBroadcast(intent);
		}

	}

	private class OnMsgRecIfExitListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean flg = false;

			if (preference == prefMsgReceiveIfExit) {
				flg = true;

				// The enabled state of the if-exit box already mirrors the main receive checkbox,
				// so checking it here also covers the main switch.
				prefMsgRecStart
						.setEnabled(prefMsgReceiveIfExit.isEnabled()
								&& prefMsgReceiveIfExit.isChecked());
				prefMsgRecEnd
						.setEnabled(prefMsgReceiveIfExit.isEnabled()
								&& prefMsgReceiveIfExit.isChecked());
			}
			return flg;
		}

	}

	/**
	 * Created together with the fragment, so messages are handled on the looper of the thread that
	 * built it; the logout worker thread posts its result here.
	 */
	Handler handler = new Handler() {

		// Overwritten by every message, so it only ever holds the latest logout result.
		boolean isSucceed = false;

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// msg.obj is the Boolean posted by the logout thread.
			isSucceed = (Boolean) msg.obj;
			progressDialogIndeterminate.dismiss();
			if (isSucceed) {
				Toast.makeText(context, R.string.logout_succeed, Toast.LENGTH_LONG).show();

				Intent intentSevice = new Intent(context, GoService.class);
				// The background service is stopped before the screens are closed.
				context.stopService(intentSevice);

				// The broadcast asks the home screen to close itself.
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction("kesogo.action.HOME_COMMIT_SUICIDE");
				context.sendBroadcast(intentBroadcast);

				Intent intentActivity = new Intent();
				// FLAG_ACTIVITY_CLEAR_TOP clears activities above LetUsGo if it is already in the
				// task; the settings activity is then finished explicitly.
				intentActivity.setClass(context, LetUsGo.class);
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intentActivity);

				((Activity) context).finish();

			} else {
				// On failure only a toast is shown; the user stays on the settings screen, still
				// logged in as far as this code changes anything.
				Toast.makeText(context, R.string.logout_failed, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

}
