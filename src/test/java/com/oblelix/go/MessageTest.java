package com.oblelix.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.oblelix.go.activities.message.GoMessage;
import com.oblelix.go.activities.message.GoPrivateMessage;
import com.oblelix.go.bean.Comment;
import com.oblelix.go.engine.keeper.PreferenceKeeper;
import com.oblelix.go.receiver.BootCompletedReceiver;
import com.oblelix.go.widgets.AbsAdapter;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.WeiboServer;

/** Jobs 17-20: mentions, comments to me, private messages and the new-message check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageTest {
    private WeiboServer server;

    @Before
    public void setUp() {
        server = Host.boot();
        Host.signIn(1001);
    }

    private static GoMessage open(String action) {
        return Robolectric.buildActivity(GoMessage.class, new Intent(action)).setup().get();
    }

    private static void settle(AbsAdapter<?> adapter, int count) {
        Host.waitFor(() -> !adapter.isRunning() && adapter.getCount() == count);
    }

    @Test
    public void mentionsTabPagesClearsUnreadAndComesBackFromCache() {
        for (int i = 0; i < 30; i++)
            server.post(1003, "@小明 第" + i + "次");
        GoMessage message = open("kesogo.action.SELECT_MENTION");
        assertEquals(0, ((ViewPager) message.findViewById(R.id.viewPager)).getCurrentItem());
        AbsAdapter<?> mentions = Host.adapter(Host.page(message, 0));
        settle(mentions, 25);
        Host.waitFor(() -> server.unreadOf(1001).get("mention_status") == 0);
        Host.list(Host.page(message, 0)).performItemClick(null, 26, 0);
        settle(mentions, 32);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < mentions.getCount(); i++)
            assertTrue(ids.add(((com.oblelix.go.bean.Status) mentions.getItem(i)).getIdstr()));
        Host.screenshot(message, "Mentions");

        server.post(1003, "@小明 更新的");
        AbsAdapter<?> cached = Host.adapter(Host.page(open("kesogo.action.SELECT_MENTION"), 0));
        settle(cached, 25);
        assertEquals("@小明 第29次", ((com.oblelix.go.bean.Status) cached.getItem(0)).getText());
    }

    @Test
    public void mentionPicturesSkippedInAFlingLoadWhenTheListRestsAtItsTop() {
        server.postWithPicture(1003, "@小明 看图", "#F08080");
        GoMessage message;
        synchronized (server) { // the rows come in while the list is flung
            message = open("kesogo.action.SELECT_MENTION");
            Host.fling(Host.list(Host.page(message, 0)));
        }
        settle(Host.adapter(Host.page(message, 0)), 3);
        Host.restAtTopLoadsFirstPicture(Host.list(Host.page(message, 0)));
    }

    @Test
    public void commentsTabPagesByCursorAndActsOnRows() {
        for (int i = 0; i < 30; i++)
            server.comment(1002, 2003, "评论" + i);
        GoMessage message = open("kesogo.action.SELECT_COMMENT_TO_ME");
        View tab = Host.page(message, 1);
        AbsAdapter<?> comments = Host.adapter(tab);
        settle(comments, 25);
        Host.waitFor(() -> server.unreadOf(1001).get("cmt") == 0);
        Host.list(tab).performItemClick(null, 26, 0);
        settle(comments, 32);
        // the last page is shown: the footer adds nothing again
        Host.list(tab).performItemClick(null, 33, 0);
        Host.waitFor(() -> true);
        settle(comments, 32);

        // a row opens a reply to its comment
        Host.list(tab).performItemClick(Host.list(tab).getChildAt(1), 1, 0);
        Intent reply = shadowOf(message).getNextStartedActivity();
        assertEquals("kesogo.action.SEND_TYPE_REPLY", reply.getAction());
        assertEquals(((Comment) comments.getItem(0)).getId(), ((Comment) reply.getParcelableExtra("Kesogo.Intent.Key.COMMENT")).getId());

        // the long-press menu opens the status, reloading a repost, and the profile
        com.oblelix.go.bean.Status repost = com.oblelix.go.bean.Status.newInstance(new Host.Call() {{
            com.oblelix.go.engine.WeiboAPIHelper.getInstance(KesoGoApp.getInstance()).repost("转发", "2002", null, this); }}.await());
        server.comment(1002, repost.getId(), "转发的也评论");
        Host.pullDown(Host.list(tab));
        Host.waitFor(() -> !comments.isRunning() && "转发的也评论".equals(((Comment) comments.getItem(0)).getText()));
        Host.waitFor(() -> Host.list(tab).getChildCount() > 2);
        Host.longPressAndPick(Host.list(tab), Host.list(tab).getChildAt(1), "查看微博");
        Intent look = shadowOf(message).getNextStartedActivity();
        assertEquals("kesogo.action.RELOAD_WEIBO", look.getStringExtra("kesogo.action"));
        Host.longPressAndPick(Host.list(tab), Host.list(tab).getChildAt(1), "查看资料");
        assertEquals(1002, ((com.oblelix.go.bean.User) shadowOf(message).getNextStartedActivity()
                .getParcelableExtra("Kesogo.Intent.Key.USER")).getId());
    }

    @Test
    public void ownCommentIsDeletedFromStatusComments() {
        Intent intent = new Intent(KesoGoApp.getInstance(), com.oblelix.go.activities.weibo.GoWeibo.class);
        Host.Call show = new Host.Call();
        com.oblelix.go.engine.WeiboAPIHelper.getInstance(KesoGoApp.getInstance()).show("2002", show);
        intent.putExtra("Kesogo.Intent.Key.STATUS", com.oblelix.go.bean.Status.newInstance(show.await()));
        com.oblelix.go.activities.weibo.GoWeibo weibo = Robolectric.buildActivity(com.oblelix.go.activities.weibo.GoWeibo.class, intent).setup().get();
        View page = Host.page(weibo, 2);
        AbsAdapter<?> comments = Host.adapter(page);
        settle(comments, 1);
        Host.waitFor(() -> Host.list(page).getChildCount() > 2);
        Host.longPressAndPick(Host.list(page), Host.list(page).getChildAt(1), "删除评论");
        ((org.holoeverywhere.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(comments, 0);
        assertEquals(weibo.getString(R.string.delete_comment_succeed), Host.toast());
    }

    @Test
    public void privateMessageTabShowsWhenItsPreferenceIsOn() {
        assertEquals(2, ((ViewPager) open("kesogo.action.SELECT_MENTION").findViewById(R.id.viewPager)).getAdapter().getCount());
        PreferenceKeeper.getPref().edit().putBoolean(KesoGoApp.getInstance().getString(R.string.pref_key_private_message), true).commit();
        GoMessage message = open("kesogo.action.SELECT_PRIVATE_MESSAGE");
        assertEquals(2, ((ViewPager) message.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(message.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":2")
                instanceof GoPrivateMessage);
    }

    private static void broadcast(String action) {
        Context app = KesoGoApp.getInstance();
        new BootCompletedReceiver().onReceive(app, new Intent(action).setClass(app, BootCompletedReceiver.class));
    }

    private static AlarmManager alarms() {
        return (AlarmManager) KesoGoApp.getInstance().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void checkRunsOnItsIntervalAndNotifiesUnread() throws Exception {
        broadcast("kesogo.action.MESSAGE_RECEIVE_TURN_ON");
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(60 * 60 * 1000L, alarm.interval);
        PreferenceKeeper.getPref().edit().putInt(KesoGoApp.getInstance().getString(R.string.pref_key_message_receive_interval), 5).commit();
        broadcast("kesogo.action.RESET_MESSAGE_RECEIVE_INTERVAL_TIME");
        assertEquals(5 * 60 * 1000L, shadowOf(alarms()).peekNextScheduledAlarm().interval);

        // all day long: the check asks the unread count and notifies
        PreferenceKeeper.getPref().edit().putLong(KesoGoApp.getInstance().getString(R.string.pref_key_message_receive_start), 0)
                .putLong(KesoGoApp.getInstance().getString(R.string.pref_key_message_receive_end), 0).commit();
        server.post(1003, "@小明 看这里");
        NotificationManager nm = (NotificationManager) KesoGoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(alarms()).peekNextScheduledAlarm().operation.send();
        Host.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());

        // the notice opens the mentions tab, which refreshes
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        Intent open = shadowOf(KesoGoApp.getInstance()).getNextStartedActivity();
        assertEquals("kesogo.action.REFRESH_MENTION", open.getAction());
        GoMessage message = Robolectric.buildActivity(GoMessage.class, open).setup().get();
        AbsAdapter<?> mentions = Host.adapter(Host.page(message, 0));
        Host.waitFor(() -> !mentions.isRunning() && mentions.getCount() == 3);
    }

    @Test
    public void checkOutsideReceiveHoursStaysQuiet() {
        long now = System.currentTimeMillis();
        assertTrue(BootCompletedReceiver.isInReceiveTime(now, now - 3600000, now + 3600000));
        assertFalse(BootCompletedReceiver.isInReceiveTime(now, now + 3600000, now + 7200000));
        // an end before the start: the window runs across midnight
        assertTrue(BootCompletedReceiver.isInReceiveTime(now, now - 3600000, now - 7200000));
        assertFalse(BootCompletedReceiver.isInReceiveTime(now, now + 3600000, now - 3600000));

        PreferenceKeeper.getPref().edit().putLong(KesoGoApp.getInstance().getString(R.string.pref_key_message_receive_start), now + 3600000)
                .putLong(KesoGoApp.getInstance().getString(R.string.pref_key_message_receive_end), now + 7200000).commit();
        server.post(1003, "@小明 深夜");
        broadcast(BootCompletedReceiver.ACTION_CHECK);
        Host.waitFor(() -> true);
        NotificationManager nm = (NotificationManager) KesoGoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void turnOffCancelsAndBootRestoresWhenKeptAfterExit() {
        broadcast("kesogo.action.MESSAGE_RECEIVE_TURN_ON");
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        broadcast("kesogo.acteion.MESSAGE_RECEIVE_TURU_OFF");
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        PreferenceKeeper.getPref().edit().putBoolean(KesoGoApp.getInstance().getString(R.string.pref_key_message_receive_if_exit), true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }
}
