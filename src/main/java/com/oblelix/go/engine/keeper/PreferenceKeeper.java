/*
 * Reads and writes user settings held in the default shared preferences of the HoloEverywhere
 * PreferenceManager, looking up each key from string resources on every call. getPref is the
 * single access point. The read methods supply the defaults used before the user has set anything,
 * and the message-receive group turns stored values into milliseconds or timestamps.
 */
package com.oblelix.go.engine.keeper;

import android.os.Build;

import com.oblelix.go.KesoGoApp;
import com.oblelix.go.R;
import com.oblelix.go.engine.utils.LogUtils;

import java.util.Calendar;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

public class PreferenceKeeper {

    public static SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(KesoGoApp.getInstance());
    }

    public static boolean readHardwareAcceleration() {
        String key = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_hardware_acceleration);
        // The default is on for API level 14 (Ice Cream Sandwich) and above, and off below it.
        boolean defaultVal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        return getPref().getBoolean(key, defaultVal);
    }

    public static boolean readPrivateMessage() {
        String key = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_private_message);
        return getPref().getBoolean(key, false);
    }

    public static boolean readDisplayCommentAvatar() {
        String key = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_comment_avatar);
        return getPref().getBoolean(key, true);
    }

    public static boolean readDisplayFastScroll() {
        String key = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_fast_scroll);
        return getPref().getBoolean(key, true);
    }

    public static boolean keepDisplayFontSize(float fontSizeValue) {
        String key = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_timeline_font_size);
        return getPref().edit().putFloat(key, fontSizeValue).commit();
    }

    public static float readDisplayFontSize() {
        String key = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_timeline_font_size);
        // Returns 15 when no size has been kept by keepDisplayFontSize.
        return getPref().getFloat(key, 15);
    }

    public static boolean readMsgRecOnOff() {
        String keyMsgRecOnOff = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_message_receive);
        // The preference is read twice, once for the log and once for the result; both reads use
        // the same true default.
        LogUtils.d("MsgRecOnOff", getPref().getBoolean(keyMsgRecOnOff, true));
        return getPref().getBoolean(keyMsgRecOnOff, true);
    }

    public static boolean readMsgRecOnOffIfExit() {
        String keyMsgRecOnOffIfExit = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_message_receive_if_exit);
        LogUtils.d("MsgRecOnOffIfExit", getPref().getBoolean(keyMsgRecOnOffIfExit, false));
        return getPref().getBoolean(keyMsgRecOnOffIfExit, false);
    }

    public static int readMsgRecIntervalTime() {
        String keyMsgRecInterval = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_message_receive_interval);
        // The stored value is in minutes and is scaled to milliseconds: the default 60 gives 60 *
        // 60 * 1000 = 3,600,000.
        int readMsgRecIntervalTime = getPref().getInt(keyMsgRecInterval, 60) * 60 * 1000;
        return readMsgRecIntervalTime;
    }

    public static long readMsgRecStartTime() {
        String keyMsgRecStart = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_message_receive_start);
        // The default is today at 08:00 in the device time zone. Seconds and milliseconds are left
        // as they are in the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);

        return getPref().getLong(keyMsgRecStart, calendar.getTimeInMillis());
    }

    public static long readMsgRecEndTime() {
        String keyMsgRecEnd = KesoGoApp.getInstance().getResources().getString(R.string.pref_key_message_receive_end);
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so HOUR_OF_DAY 24 rolls over to 00:00 of the next day,
        // and that instant becomes the default end time.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);

        return getPref().getLong(keyMsgRecEnd, calendar.getTimeInMillis());
    }

}
