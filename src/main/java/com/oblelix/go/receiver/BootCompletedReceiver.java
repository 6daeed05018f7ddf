package com.oblelix.go.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.R;
import com.oblelix.go.activities.message.GoMessage;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.keeper.AccessTokenKeeper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.net.RequestListener;

import java.io.IOException;
import java.util.Calendar;

/**
 * 新消息提醒：按设置的间隔定时查询未读数，在允许的时段内有新的 @ 或评论就发通知
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	public static final String ACTION_TURN_ON = "kesogo.action.MESSAGE_RECEIVE_TURN_ON";
	public static final String ACTION_TURN_OFF = "kesogo.acteion.MESSAGE_RECEIVE_TURU_OFF";
	public static final String ACTION_RESET = "kesogo.action.RESET_MESSAGE_RECEIVE_INTERVAL_TIME";
	/** 定时查询 */
	public static final String ACTION_CHECK = "kesogo.action.MESSAGE_RECEIVE_CHECK";
	private static final int NOTIFICATION_ID = 0x6d7367;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_TURN_ON.equals(action)) {
			schedule(context);
		} else if (ACTION_TURN_OFF.equals(action)) {
			alarmManager(context).cancel(checkIntent(context));
		} else if (ACTION_RESET.equals(action)) {
			if (PreferenceKeeper.readMsgRecOnOff())
				schedule(context);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (PreferenceKeeper.readMsgRecOnOff() && PreferenceKeeper.readMsgRecOnOffIfExit())
				schedule(context);
		} else if (ACTION_CHECK.equals(action)) {
			check(context);
		}
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent checkIntent(Context context) {
		Intent intent = new Intent(context, BootCompletedReceiver.class);
		intent.setAction(ACTION_CHECK);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void schedule(Context context) {
		long interval = PreferenceKeeper.readMsgRecIntervalTime();
		alarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + interval, interval, checkIntent(context));
	}

	/**
	 * 当前时间是否在开始与结束时间之间（只比较时、分）；结束不晚于开始时跨过午夜
	 */
	public static boolean isInReceiveTime(long now, long start, long end) {
		int current = minuteOfDay(now), from = minuteOfDay(start), to = minuteOfDay(end);
		if (from < to)
			return current >= from && current < to;
		return current >= from || current < to;
	}

	private static int minuteOfDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	private void check(final Context context) {
		long uid = AccountKeeper.readUID(context);
		if (uid == 0 || !AccessTokenKeeper.readAccessToken().isSessionValid()
				|| !isInReceiveTime(System.currentTimeMillis(), PreferenceKeeper.readMsgRecStartTime(),
						PreferenceKeeper.readMsgRecEndTime()))
			return;
		WeiboAPIHelper.getInstance(context).unreadCount(String.valueOf(uid), new RequestListener() {
			@Override
			public void onComplete(String response) {
				JSONObject json = JSON.parseObject(response);
				notifyUnread(context, json.getIntValue("mention_status"), json.getIntValue("cmt"));
			}

			@Override
			public void onIOException(IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onError(WeiboException e) {
				e.printStackTrace();
			}
		});
	}

	private static void notifyUnread(Context context, int mentions, int comments) {
		if (mentions == 0 && comments == 0)
			return;
		String action;
		StringBuilder text = new StringBuilder();
		if (mentions > 0 && comments > 0) {
			action = "kesogo.action.REFRESH_ALL_MESSAGE";
			text.append(mentions).append(" 条新@我的微博，").append(comments).append(" 条新评论");
		} else if (mentions > 0) {
			action = "kesogo.action.REFRESH_MENTION";
			text.append(mentions).append(" 条新@我的微博");
		} else {
			action = "kesogo.action.REFRESH_COMMENT_TO_ME";
			text.append(comments).append(" 条新评论");
		}
		Intent intent = new Intent(context, GoMessage.class);
		intent.setAction(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(text);
		builder.setContentTitle("新消息");
		builder.setContentText(text);
		builder.setAutoCancel(true);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
				builder.build());
	}
}
