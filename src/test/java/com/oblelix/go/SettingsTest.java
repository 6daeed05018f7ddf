package com.oblelix.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.oblelix.go.activities.falls.GoFalls;
import com.oblelix.go.activities.preference.GoPreference;
import com.oblelix.go.activities.preference.MainPreference;
import com.oblelix.go.engine.AccountHelper;
import com.oblelix.go.engine.keeper.AccessTokenKeeper;
import com.oblelix.go.engine.keeper.PreferenceKeeper;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.DialogPreference;
import org.holoeverywhere.preference.Preference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 28: the settings, opened from the sliding menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private org.robolectric.android.controller.ActivityController<GoFalls> main;
    private GoFalls falls;

    @Before
    public void setUp() {
        Host.boot();
        Host.signIn(1001);
        main = Robolectric.buildActivity(GoFalls.class).setup();
        falls = main.get();
    }

    private GoPreference openSettings() {
        falls.findViewById(R.id.button_setting).performClick();
        GoPreference settings = Host.follow(falls);
        Host.waitFor(() -> prefs(settings) != null && prefs(settings).getListView() != null);
        return settings;
    }

    private static MainPreference prefs(GoPreference settings) {
        return (MainPreference) settings.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Preference find(GoPreference settings, int key) {
        return prefs(settings).findPreference(settings.getString(key));
    }

    /** A tap on the preference's row of the settings list. */
    private static void tap(GoPreference settings, int key) {
        Preference preference = find(settings, key);
        ListView list = prefs(settings).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                Host.waitFor(() -> true);
                return;
            }
        throw new AssertionError("no row for " + settings.getString(key));
    }

    private static void confirm(GoPreference settings, int key) {
        ((org.holoeverywhere.app.AlertDialog) ((DialogPreference) find(settings, key)).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
    }

    @Test
    public void displaySettingsChangeTheMainScreen() {
        GoPreference settings = openSettings();
        Host.screenshot(settings, "Settings");
        assertEquals("15.0 sp", find(settings, R.string.pref_key_timeline_font_size).getSummary().toString());
        tap(settings, R.string.pref_key_fast_scroll);
        assertFalse(PreferenceKeeper.readDisplayFastScroll());
        tap(settings, R.string.pref_key_private_message);
        assertTrue(PreferenceKeeper.readPrivateMessage());
        tap(settings, R.string.pref_title_donate);
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        // the font size entry closes settings and opens the panel on the main screen
        tap(settings, R.string.pref_key_timeline_font_size);
        assertTrue(settings.isFinishing());
        Host.waitFor(() -> !falls.getSupportFragmentManager().findFragmentById(R.id.fragment_fontSizeSetting).isHidden());
        main.pause().resume();
        assertEquals(android.view.View.VISIBLE, falls.findViewById(R.id.menu_item_private_message).getVisibility());
        assertFalse(((ListView) falls.findViewById(android.R.id.list)).isFastScrollEnabled());
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((android.app.AlarmManager) KesoGoApp.getInstance().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void messageCheckSettingsTurnTheCheckOffAndRetimeIt() {
        GoPreference settings = openSettings();
        assertNotNull(alarms().peekNextScheduledAlarm());
        tap(settings, R.string.pref_key_message_receive);
        assertFalse(((CheckBoxPreference) find(settings, R.string.pref_key_message_receive)).isChecked());
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(find(settings, R.string.pref_key_message_receive_interval).isEnabled());
        tap(settings, R.string.pref_key_message_receive);
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertTrue(find(settings, R.string.pref_key_message_receive_interval).isEnabled());

        // the interval, in minutes
        tap(settings, R.string.pref_key_message_receive_interval);
        DialogPreference interval = (DialogPreference) find(settings, R.string.pref_key_message_receive_interval);
        Host.find(interval.getDialog().getWindow().getDecorView(), org.holoeverywhere.widget.NumberPicker.class).setValue(5);
        confirm(settings, R.string.pref_key_message_receive_interval);
        assertEquals("5 分钟", interval.getSummary().toString());
        assertEquals(5 * 60 * 1000, PreferenceKeeper.readMsgRecIntervalTime());
        assertEquals(5 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);

        // the start hour, kept as a time
        tap(settings, R.string.pref_key_message_receive_if_exit);
        assertTrue(PreferenceKeeper.readMsgRecOnOffIfExit());
        tap(settings, R.string.pref_key_message_receive_start);
        DialogPreference start = (DialogPreference) find(settings, R.string.pref_key_message_receive_start);
        ((org.holoeverywhere.app.TimePickerDialog) start.getDialog()).updateTime(7, 30);
        confirm(settings, R.string.pref_key_message_receive_start);
        assertEquals("07:30", start.getSummary().toString());
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(PreferenceKeeper.readMsgRecStartTime());
        assertEquals(7, calendar.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, calendar.get(java.util.Calendar.MINUTE));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        java.io.File cached = new java.io.File(Constants.CACHE_IMAGE_PATH, "cached.jpg");
        Constants.CACHE_IMAGE_PATH.mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[1024]);
        GoPreference settings = openSettings();
        tap(settings, R.string.pref_key_clear_cache);
        confirm(settings, R.string.pref_key_clear_cache);
        Host.waitFor(() -> !cached.exists());
        assertFalse(Constants.CACHE_BASE_PATH.exists());
    }

    @Test
    public void logoutClearsAccountAndReturnsToSignIn() {
        // the account's friends and groups are loaded and kept
        Robolectric.buildService(com.oblelix.go.services.GoService.class).create();
        Host.waitFor(() -> KesoGoApp.getInstance().getUsers().size() == 3);
        Host.waitFor(() -> groups(falls).getAdapter().getCount() == 2);
        GoPreference settings = openSettings();
        tap(settings, R.string.pref_key_account);
        confirm(settings, R.string.pref_key_account);
        Host.waitFor(() -> settings.isFinishing());
        assertEquals(settings.getString(R.string.logout_succeed), Host.toast());
        assertNull(AccountHelper.getLoginAccount(falls));
        assertFalse(AccessTokenKeeper.readAccessToken().isSessionValid());
        Host.waitFor(() -> falls.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.oblelix.go.activities.LetUsGo", restart.getComponent().getClassName());
        com.oblelix.go.activities.LetUsGo letUsGo = Robolectric.buildActivity(com.oblelix.go.activities.LetUsGo.class, restart).setup().get();
        assertEquals("com.oblelix.go.activities.GoLogin", shadowOf(letUsGo).getNextStartedActivity().getComponent().getClassName());

        // another user signs in: only that user's friends and groups are offered
        Host.signIn(1002);
        Robolectric.buildService(com.oblelix.go.services.GoService.class).create();
        Host.waitFor(() -> KesoGoApp.getInstance().getUsers().size() == 2);
        ListView groups = groups(Robolectric.buildActivity(GoFalls.class).setup().get());
        Host.waitFor(() -> groups.getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, groups.getAdapter().getCount());
    }

    private static ListView groups(GoFalls falls) {
        return (ListView) falls.findViewById(R.id.fragment_groups).findViewById(R.id.listView);
    }
}
