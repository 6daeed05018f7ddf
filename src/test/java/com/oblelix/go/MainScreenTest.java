/*
 * Drives the signed-in main screen, GoFalls, against a WeiboServer that each test can add posts to
 * or slow down. Each test boots the server and signs in as 1001 in setUp, then opens GoFalls
 * through openFalls, which returns only after the first load has finished. The small helpers find
 * the list, its wrapped HomeAdapter, a status's row, the next started intent and the fragments and
 * dialogs. The tests then click, long-press and send broadcasts. Most checks wait on a condition,
 * because loads and toasts arrive later.
 */
package com.oblelix.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.oblelix.go.activities.falls.GoFalls;
import com.oblelix.go.bean.Status;
import com.oblelix.go.widgets.HomeAdapter;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.WeiboServer;

/** Jobs 3-14: the main screen, signed in as a seed user of the Weibo stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Kept from Host.boot so that tests can post statuses, check deletions, and hold or release
     * picture downloads.
     */
    private WeiboServer server;

    @Before
    public void setUp() {
        server = Host.boot();
        Host.signIn(1001);
    }

    private GoFalls openFalls() {
        GoFalls falls = Robolectric.buildActivity(GoFalls.class).setup().get();
        // The screen counts as ready only when the adapter is idle and has at least one status.
        // Tests that read item 0 rely on this wait.
        Host.waitFor(() -> !adapter(falls).isRunning() && adapter(falls).getCount() > 0);
        return falls;
    }

    private static ListView list(GoFalls falls) {
        return Host.list(falls.getWindow().getDecorView());
    }

    private static HomeAdapter adapter(GoFalls falls) {
        // The list's adapter wraps the header and footer, so the HomeAdapter has to be unwrapped
        // to reach status positions.
        return (HomeAdapter) ((HeaderViewListAdapter) list(falls).getAdapter()).getWrappedAdapter();
    }

    /** The shown row of the status with this id. */
    private static android.view.View row(GoFalls falls, String idstr) {
        ListView list = list(falls);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child views cover only the rows on screen, so they map to adapter positions by
            // adding the first visible position and taking away the header rows. For example, with
            // first visible 0 and one header, child 1 is status 0. Header and footer children fall
            // outside 0..count-1 and are skipped.
            int position = list.getFirstVisiblePosition() + i - list.getHeaderViewsCount();
            if (position >= 0 && position < adapter(falls).getCount()
                    && adapter(falls).getItem(position).getIdstr().equals(idstr))
                return list.getChildAt(i);
        }
        // A status that is off screen also ends here, so a test must scroll to the row before
        // asking for it.
        throw new AssertionError("no row for " + idstr);
    }

    private static android.content.Intent next(GoFalls falls) {
        return shadowOf(falls).getNextStartedActivity();
    }

    @Test
    public void statusRowOpensItsScreens() {
        GoFalls falls = openFalls();
        HomeAdapter adapter = adapter(falls);
        // The seed timeline puts status 2006 first. The rest of the test uses 2006 as the row's
        // id.
        Status first = adapter.getItem(0);
        assertEquals("2006", first.getIdstr());

        // Position 1 is the first status, because position 0 belongs to the header.
        list(falls).performItemClick(null, 1, 0);
        android.content.Intent intent = next(falls);
        assertEquals("com.oblelix.go.activities.weibo.GoWeibo", intent.getComponent().getClassName());
        assertEquals("2006", ((Status) intent.getParcelableExtra("Kesogo.Intent.Key.STATUS")).getIdstr());

        android.view.View row = row(falls, "2006");
        row.findViewById(R.id.imageView_avatar).performClick();
        intent = next(falls);
        assertEquals("kesogo.action.USER_READLY_MADE", intent.getAction());
        // The avatar opens its author as a ready-made user, and for 2006 that author has id 1003.
        assertEquals(1003, ((com.oblelix.go.bean.User) intent.getParcelableExtra("Kesogo.Intent.Key.USER")).getId());

        row.findViewById(R.id.imageView_photo).performClick();
        intent = next(falls);
        assertEquals("com.oblelix.go.activities.BigPhoto", intent.getComponent().getClassName());
        assertEquals(first.getOriginal_pic(), intent.getStringExtra("IMAGE_ORIGINAL_PIC_PATH"));

        row.findViewById(R.id.linearLayout_comment).performClick();
        intent = next(falls);
        assertEquals("kesogo.action.SEND_TYPE_COMMENT", intent.getAction());
        assertEquals("2006", ((Status) intent.getParcelableExtra("Kesogo.Intent.Key.STATUS")).getIdstr());
        row.findViewById(R.id.linearLayout_repost).performClick();
        assertEquals("kesogo.action.SEND_TYPE_REPOST", next(falls).getAction());

        // @names, #topics# and links are marked in the text
        CharSequence text = ((android.widget.TextView) row.findViewById(R.id.textView_text)).getText();
        android.text.Spanned spanned = (android.text.Spanned) text;
        // Exactly one coloured span starts within the first three characters. This shows the
        // marked text at the start of 2006 has been styled.
        assertEquals(1, spanned.getSpans(0, 3, android.text.style.ForegroundColorSpan.class).length);
    }

    @Test
    public void longPressMenuDeletesFavouritesAndOpensProfile() {
        // A status posted by the signed-in user is the newest, so it becomes item 0 and gets the
        // delete entry.
        server.post(1001, "我自己的");
        GoFalls falls = openFalls();
        HomeAdapter adapter = adapter(falls);
        String mine = adapter.getItem(0).getIdstr();
        Host.longPressAndPick(list(falls), row(falls, mine), "删除");
        ((org.holoeverywhere.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs both conditions, so the server and the list agree that the status is gone
        // before the toast is checked.
        Host.waitFor(() -> !server.hasStatus(Long.parseLong(mine)) && !adapter.getItem(0).getIdstr().equals(mine));
        assertEquals(falls.getString(R.string.delete_weibo_succeed), Host.toast());

        // Long-press entries are chosen by their visible text, so these labels must match the menu
        // strings.
        Host.longPressAndPick(list(falls), row(falls, "2006"), "收藏");
        Host.waitFor(() -> falls.getString(R.string.mark_succeed).equals(Host.toast()));

        Host.longPressAndPick(list(falls), row(falls, "2006"), "查看资料");
        android.content.Intent intent = next(falls);
        assertEquals(1003, ((com.oblelix.go.bean.User) intent.getParcelableExtra("Kesogo.Intent.Key.USER")).getId());

        // a long press on the footer row opens no menu and does not crash
        Host.longPressFooter(list(falls));
    }

    @Test
    public void actionBarRefreshesAndOpensNewPost() {
        GoFalls falls = openFalls();
        com.oblelix.go.views.RefreshActionView refresh = Host.find(falls.getWindow().getDecorView(),
                com.oblelix.go.views.RefreshActionView.class);
        server.post(1002, "新的一条");
        refresh.findViewById(R.id.button_action).performClick();
        assertEquals(android.view.View.VISIBLE, refresh.findViewById(R.id.progressBar).getVisibility());
        Host.waitFor(() -> !adapter(falls).isRunning());
        assertEquals("新的一条", adapter(falls).getItem(0).getText());
        assertEquals(android.view.View.VISIBLE, refresh.findViewById(R.id.button_action).getVisibility());

        shadowOf(falls).clickMenuItem(R.id.menu_new_weibo);
        android.content.Intent intent = next(falls);
        assertEquals("kesogo.action.SEND_TYPE_NEW_WEIBO", intent.getAction());
        assertEquals("com.oblelix.go.activities.send.GoSend", intent.getComponent().getClassName());
    }

    private static com.oblelix.go.activities.falls.OfflineStatus panel(GoFalls falls) {
        return (com.oblelix.go.activities.falls.OfflineStatus) falls.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_offlineStatus);
    }

    private static void offline(GoFalls falls) {
        shadowOf(falls).clickMenuItem(R.id.menu_offline);
    }

    private static int cachedPictures() {
        // If the cache folder does not exist, list returns null, and the helper counts that as
        // zero pictures.
        String[] files = Constants.CACHE_IMAGE_PATH.list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void offlineSavesTwoPagesAndPreloadsPictures() {
        // With 150 new posts the timeline has more than one page, so the offline run really
        // fetches two pages.
        for (int i = 0; i < 150; i++)
            server.post(1002, "离线" + i);
        GoFalls falls = openFalls();
        offline(falls);
        Host.waitFor(() -> "已经为你加载好微博,请随心查看".equals(Host.toast()));
        assertTrue(panel(falls).isHidden());
        // 156 is the 150 posts plus the seed statuses already on the timeline, and the database's
        // timeline table must hold the same number of rows.
        assertEquals(156, adapter(falls).getCount());
        android.database.Cursor cached = new com.oblelix.go.database.DBOperation(falls).readStatuses("timeline");
        assertEquals(156, cached.getCount());
        cached.close();
        assertEquals(4, cachedPictures());

        // with no picture among the two pages the panel closes as well
        for (int i = 0; i < 250; i++)
            server.post(1002, "没有图" + i);
        // The toast is cleared so the wait below can only match the second run's toast.
        org.robolectric.shadows.ShadowToast.reset();
        offline(falls);
        Host.waitFor(() -> "已经为你加载好微博,请随心查看".equals(Host.toast()));
        assertTrue(panel(falls).isHidden());
    }

    @Test
    public void offlineRunAfterAFailedSecondPageStartsFromTheTop() {
        GoFalls falls = openFalls();
        int shown = adapter(falls).getCount();
        // The lock on the server object is held while the offline run starts, the main looper runs
        // and the token is swapped for one named refused. This sets up the order the inline
        // comment describes.
        synchronized (server) { // the first page is asked for with a good token, the second is refused
            offline(falls);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            com.oblelix.go.engine.AccountHelper.login(new com.oblelix.go.goweibosdk.Oauth2AccessToken("refused", "3600"));
        }
        Host.waitFor(() -> !adapter(falls).isRunning() && panel(falls).isHidden());
        // After signing in again, a second run must start from the top. The count staying at its
        // earlier value shows the refused run did not leave rows added or lost.
        Host.signIn(1001);
        offline(falls);
        Host.waitFor(() -> "已经为你加载好微博,请随心查看".equals(Host.toast()));
        assertEquals(shown, adapter(falls).getCount());
    }

    @Test
    public void picturesSkippedInAFlingLoadWhenTheListRestsAtItsTop() {
        server.postWithPicture(1002, "新图", "#F08080");
        GoFalls falls;
        // The activity is built and flung while the server's lock is held, so the first rows
        // arrive during the fling and their pictures are skipped.
        synchronized (server) { // the rows come in while the list is flung
            falls = Robolectric.buildActivity(GoFalls.class).setup().get();
            Host.fling(list(falls));
        }
        Host.waitFor(() -> !adapter(falls).isRunning() && adapter(falls).getCount() > 0);
        Host.restAtTopLoadsFirstPicture(list(falls));
    }

    @Test
    public void offlinePicturesStopOnUndoAndOnLostConnection() {
        for (int i = 0; i < 20; i++)
            server.postWithPicture(1002, "图" + i, "#8080F0");
        GoFalls falls = openFalls();
        // the pictures of the first rows are cached as the timeline shows them
        Host.waitFor(() -> cachedPictures() > 0);
        // Holding pictures after the first one keeps the offline picture step running, so the undo
        // button stays enabled long enough to be pressed.
        server.holdPicturesAfter(0);
        offline(falls);
        android.view.View undo = panel(falls).getView().findViewById(R.id.undobar_button);
        Host.waitFor(() -> undo.isEnabled());
        Host.screenshot(falls, "Offline");
        undo.performClick();
        Host.waitFor(() -> panel(falls).isHidden());
        assertEquals("你已手动取消图片缓存", Host.toast());
        server.openPictures();
        Host.waitFor(() -> true);
        // Undo stopped the download before all 20 pictures were cached, so fewer than 20 files
        // exist.
        assertTrue(cachedPictures() < 20);

        server.holdPicturesAfter(0);
        offline(falls);
        Host.waitFor(() -> undo.isEnabled() && !panel(falls).isHidden());
        // Losing the connection mid-run must also hide the panel and show its own toast. Pictures
        // are released afterwards so later tests are not held up.
        falls.sendBroadcast(new android.content.Intent("kesogo.action.CONNECTION_CHANGE_NONE"));
        Host.waitFor(() -> panel(falls).isHidden());
        assertEquals("WIFI已经断开,停止预加载图片", Host.toast());
        server.openPictures();
    }

    @Test
    public void slidingMenuOpensItsScreensAndFavouritesInPlace() {
        GoFalls falls = openFalls();
        falls.findViewById(R.id.account_login).performClick();
        android.content.Intent intent = next(falls);
        assertEquals("com.oblelix.go.activities.profile.GoProfile", intent.getComponent().getClassName());
        assertEquals(1001, ((com.oblelix.go.bean.User) intent.getParcelableExtra("Kesogo.Intent.Key.USER")).getId());
        falls.findViewById(R.id.menu_item_mention).performClick();
        assertEquals("kesogo.action.SELECT_MENTION", next(falls).getAction());
        falls.findViewById(R.id.button_setting).performClick();
        assertEquals("com.oblelix.go.activities.preference.GoPreference", next(falls).getComponent().getClassName());
        falls.findViewById(R.id.button_at).performClick();
        assertEquals("com.oblelix.go.activities.AtTest", next(falls).getComponent().getClassName());
        falls.findViewById(R.id.menu_item_comment).performClick();
        com.oblelix.go.activities.message.GoMessage message = Host.follow(falls);
        // The comment entry opens GoMessage already on its second page, index 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) message.findViewById(R.id.viewPager)).getCurrentItem());

        // the groups of the account are listed in the menu
        ListView groups = (ListView) falls.findViewById(R.id.fragment_groups).findViewById(R.id.listView);
        // More than one group must arrive before the first one, 同学, is checked.
        Host.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1);
        assertEquals("同学", ((com.oblelix.go.bean.Group) groups.getAdapter().getItem(0)).getName());

        // favourites show in place of the timeline; back, or unticking the box, brings it back
        showFavourites(falls);
        Host.screenshot(falls, "Favourites");
        falls.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTimelineBack(falls);
        showFavourites(falls);
        falls.findViewById(R.id.menu_item_favorite).performClick();
        assertTimelineBack(falls);
    }

    private static void showFavourites(GoFalls falls) {
        falls.findViewById(R.id.menu_item_favorite).performClick();
        android.support.v4.app.FragmentManager fm = falls.getSupportFragmentManager();
        // Favourites count as shown once the GoProfileMark fragment exists and the timeline
        // fragment is no longer visible.
        Host.waitFor(() -> fm.findFragmentByTag(com.oblelix.go.activities.profile.GoProfileMark.TAG) != null
                && !fm.findFragmentById(R.id.fragment_timeline).isVisible());
    }

    /** The timeline's list is on screen again with its rows and its refresh action, and 收藏 is unticked. */
    private static void assertTimelineBack(GoFalls falls) {
        android.support.v4.app.FragmentManager fm = falls.getSupportFragmentManager();
        // The favourites fragment must be removed, not just hidden, before the timeline checks
        // below.
        Host.waitFor(() -> fm.findFragmentByTag(com.oblelix.go.activities.profile.GoProfileMark.TAG) == null);
        assertTrue(list(falls).isShown());
        // Having more children than the headers plus one means at least one status row is drawn,
        // not just the header and footer.
        assertTrue(list(falls).getChildCount() > list(falls).getHeaderViewsCount() + 1);
        assertTrue(Host.find(falls.getWindow().getDecorView(), com.oblelix.go.views.RefreshActionView.class).isShown());
        assertFalse(((android.widget.CheckBox) falls.findViewById(R.id.menu_item_favorite)).isChecked());
    }

    private static float textSize(GoFalls falls) {
        android.widget.TextView text = (android.widget.TextView) row(falls, "2006").findViewById(R.id.textView_text);
        // Dividing by scaledDensity turns the pixel size back into scaled points. That way the 15,
        // 16 and 15.5 below do not depend on screen density.
        return text.getTextSize() / falls.getResources().getDisplayMetrics().scaledDensity;
    }

    @Test
    public void fontSizePanelChangesTimelineText() {
        GoFalls falls = openFalls();
        assertEquals(15f, textSize(falls), 0.01);
        android.support.v4.app.Fragment panel = falls.getSupportFragmentManager().findFragmentById(R.id.fragment_fontSizeSetting);
        falls.sendBroadcast(new android.content.Intent("kesogo.action.HOME_SHOW_FONT_SIZE_SETTING_VIEW"));
        Host.waitFor(() -> !panel.isHidden());
        panel.getView().findViewById(R.id.button_zoom_in).performClick();
        panel.getView().findViewById(R.id.button_zoom_in).performClick();
        // The size starts at 15 and ends at 16 after two zoom-ins, so each step is 0.5. One
        // zoom-out then gives 15.5.
        Host.waitFor(() -> Math.abs(textSize(falls) - 16f) < 0.01);
        panel.getView().findViewById(R.id.button_zoom_out).performClick();
        Host.waitFor(() -> Math.abs(textSize(falls) - 15.5f) < 0.01);
        Host.screenshot(falls, "FontSize");
        panel.getView().findViewById(R.id.button_done).performClick();
        Host.waitFor(() -> panel.isHidden());

        // opened from settings while favourites show, the panel closes them as unticking does
        showFavourites(falls);
        // Opening the font panel while favourites show must also close favourites, just as
        // unticking the box does.
        falls.sendBroadcast(new android.content.Intent("kesogo.action.HOME_SHOW_FONT_SIZE_SETTING_VIEW"));
        Host.waitFor(() -> !panel.isHidden());
        assertTimelineBack(falls);
    }

    private static com.oblelix.go.activities.falls.UpdateDialog updateDialog(GoFalls falls) {
        // Returns the first UpdateDialog among the fragments, or null if none has been added yet.
        for (android.support.v4.app.Fragment f : falls.getSupportFragmentManager().getFragments())
            if (f instanceof com.oblelix.go.activities.falls.UpdateDialog)
                return (com.oblelix.go.activities.falls.UpdateDialog) f;
        return null;
    }

    private static void press(org.holoeverywhere.app.DialogFragment dialog, int button) {
        ((org.holoeverywhere.app.AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    @Test
    public void updateDownloadsNewVersionOrStopsOfferingIt() {
        GoFalls falls = openFalls();
        Host.waitFor(() -> updateDialog(falls) != null && updateDialog(falls).getDialog() != null);
        android.widget.TextView message = (android.widget.TextView) updateDialog(falls).getDialog().findViewById(org.holoeverywhere.R.id.message);
        assertTrue(message.getText().toString().contains("离线阅读更快"));
        press(updateDialog(falls), android.content.DialogInterface.BUTTON_POSITIVE);
        android.app.NotificationManager nm = (android.app.NotificationManager) falls.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(nm).getNotification(R.drawable.ic_launcher) != null
                && "点击安装".equals(shadowOf(shadowOf(nm).getNotification(R.drawable.ic_launcher)).getContentTitle()));
        // The download must finish as a 300000-byte file named for version 2.0, and the
        // notification changes to 点击安装 when it is done.
        assertEquals(300000, new java.io.File(Constants.CACHE_NEW_APK_PATH, "KesoGo_2.0.apk").length());

        GoFalls again = openFalls();
        Host.waitFor(() -> updateDialog(again) != null && updateDialog(again).getDialog() != null);
        // Turning the offer down on a later start clears the stored flag for version 2.0.
        press(updateDialog(again), android.content.DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor(() -> !com.oblelix.go.engine.keeper.FeatureKeeper.readNeedUpdate("2.0"));
    }

    private static com.oblelix.go.activities.falls.DonateDialog donateDialog(GoFalls falls) {
        for (android.support.v4.app.Fragment f : falls.getSupportFragmentManager().getFragments())
            if (f instanceof com.oblelix.go.activities.falls.DonateDialog && f.isAdded())
                return (com.oblelix.go.activities.falls.DonateDialog) f;
        return null;
    }

    @Test
    public void donateDialogShowsOnceAndFeedbackMentionsOfficialAccount() {
        GoFalls falls = openFalls();
        Host.waitFor(() -> donateDialog(falls) != null && donateDialog(falls).getDialog() != null);
        Host.screenshot(donateDialog(falls).getDialog().getWindow().getDecorView(), "Donate");
        press(donateDialog(falls), android.content.DialogInterface.BUTTON_NEUTRAL);
        Host.waitFor(() -> donateDialog(falls) == null);
        android.content.Intent intent = next(falls);
        assertEquals("com.oblelix.go.activities.send.GoNewWeibo", intent.getComponent().getClassName());
        // The neutral button opens a new post already filled with the official account's name.
        assertEquals("@KesoGo ", intent.getStringExtra("Kesogo.Intent.Key.CONTENT"));

        GoFalls again = openFalls();
        // A fresh start shows no donate dialog, which proves it appears only once.
        assertNull(donateDialog(again));
    }

    private static void back(android.app.Activity activity) {
        // Both key down and key up are sent, so code that reacts to either event sees a full
        // press.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> true);
    }

    @Test
    public void backTwiceExitsAndLogoutClosesScreen() {
        GoFalls falls = openFalls();
        back(falls);
        // The first back press only warns with a toast and leaves the screen open. The second
        // press finishes the screen.
        assertEquals("再按一次退出程序", Host.toast());
        assertFalse(falls.isFinishing());
        back(falls);
        assertTrue(falls.isFinishing());

        GoFalls again = openFalls();
        // This broadcast must close the screen on its own, with no key press.
        again.sendBroadcast(new android.content.Intent("kesogo.action.HOME_COMMIT_SUICIDE"));
        Host.waitFor(() -> again.isFinishing());
    }

    @Test
    public void serviceLoadsFriendsAndReportsNetworkChanges() {
        GoFalls falls = openFalls();
        android.content.Intent started = shadowOf(falls.getApplication()).getNextStartedService();
        assertEquals("com.oblelix.go.services.GoService", started.getComponent().getClassName());
        // The service GoFalls started is created here by hand, because the test only records the
        // start and does not run the service.
        Robolectric.buildService(com.oblelix.go.services.GoService.class, started).create();
        // Loading friends fills the app's user list with three users, and alice comes first.
        Host.waitFor(() -> KesoGoApp.getInstance().getUsers().size() == 3);
        assertEquals("alice", KesoGoApp.getInstance().getUsers().get(0).getName());

        // Wi-Fi goes on a device that has no mobile network
        Host.wifi(false);
        // Wi-Fi is off and there is no mobile network info, which together must make the service
        // report no connection.
        shadowOf((android.net.ConnectivityManager) falls.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
        falls.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> {
            for (android.content.Intent sent : shadowOf(falls.getApplication()).getBroadcastIntents())
                if ("kesogo.action.CONNECTION_CHANGE_NONE".equals(sent.getAction()))
                    return true;
            return false;
        });
    }

    @Test
    public void failedFriendsRequestDoesNotStopService() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array lets the lambda store an exception, because a lambda can only
        // capture effectively final locals.
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // a token the server does not know: friendships/friends answers an error
            com.oblelix.go.engine.AccountHelper.login(new com.oblelix.go.goweibosdk.Oauth2AccessToken("unknown", "3600"));
            java.util.List<com.oblelix.go.bean.User> before = KesoGoApp.getInstance().getUsers();
            com.oblelix.go.services.GoService service = Robolectric.buildService(com.oblelix.go.services.GoService.class).create().get();
            Host.waitFor(() -> Host.toast() != null);
            // An unknown token makes the friends request fail, and the toast shows the error
            // string for code 21327.
            assertEquals(KesoGoApp.getInstance().getString(R.string.error_21327), Host.toast());
            // the load ends, with no friends
            Host.waitFor(() -> KesoGoApp.getInstance().getUsers() != before);
            assertNull(crash[0]);
        } finally {
            // The previous handler is restored even if an assertion fails, so other tests do not
            // inherit this one.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void emotionsLoadOnWifiAndShowInText() {
        GoFalls falls = openFalls();
        // Emotion images are saved under their bracketed names, and the database holds three
        // emotion rows.
        Host.waitFor(() -> new java.io.File(Constants.EMOTION_PATH, "[爱你]").exists()
                && new java.io.File(Constants.EMOTION_PATH, "[兔子]").exists());
        android.database.Cursor emotions = new com.oblelix.go.database.DBOperation(falls).readEmotion();
        assertEquals(3, emotions.getCount());
        emotions.close();

        // Only a new screen opened after the emotions are saved shows them, so the test reads row
        // 2005 from a second activity.
        GoFalls again = openFalls();
        android.text.Spanned text = (android.text.Spanned) ((android.widget.TextView) row(again, "2005")
                .findViewById(R.id.textView_text)).getText();
        android.text.style.ImageSpan[] icons = text.getSpans(0, text.length(), android.text.style.ImageSpan.class);
        assertEquals(1, icons.length);
        // The only image span in status 2005 covers exactly the text [爱你].
        assertEquals("[爱你]", text.subSequence(text.getSpanStart(icons[0]), text.getSpanEnd(icons[0])).toString());
    }

    @Test
    public void homeTimelinePagesRefreshesAndComesBackFromCache() {
        for (int i = 0; i < 30; i++)
            server.post(1002, "第" + i + "条");
        GoFalls falls = openFalls();
        HomeAdapter adapter = adapter(falls);
        // The first page holds 25 of the 30 posts.
        assertEquals(25, adapter.getCount());

        // the footer row loads older statuses by max_id
        ListView list = list(falls);
        // With one header at position 0 and 25 statuses at 1 to 25, the footer is at position 26.
        int footer = adapter.getCount() + 1;
        list.performItemClick(null, footer, 0);
        Host.waitFor(() -> !adapter.isRunning() && adapter.getCount() > 25);
        // 36 is every post plus the other statuses the timeline already holds. The set then checks
        // that paging added no duplicate ids.
        assertEquals(36, adapter.getCount());
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++)
            assertTrue(ids.add(adapter.getItem(i).getIdstr()));

        // pull to refresh shows a status posted meanwhile
        server.post(1003, "刚刚发的");
        Host.pullDown(list(falls));
        Host.waitFor(() -> !adapter.isRunning() && "刚刚发的".equals(adapter.getItem(0).getText()));
        Host.screenshot(falls, "Timeline");

        // the next start shows the cached timeline before asking the server
        server.post(1003, "更新的");
        GoFalls again = openFalls();
        // The new screen shows the cached top status, not the one posted just before, because it
        // reads the cache before it asks the server.
        assertEquals("刚刚发的", adapter(again).getItem(0).getText());
    }
}
