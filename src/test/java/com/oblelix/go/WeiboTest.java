package com.oblelix.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelix.go.activities.BigPhoto;
import com.oblelix.go.activities.weibo.GoWeibo;
import com.oblelix.go.bean.Status;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.widgets.AbsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.WeiboServer;

/** Jobs 15-16: a status page with its reposts and comments, and its big photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboTest {
    private WeiboServer server;

    @Before
    public void setUp() {
        server = Host.boot();
        Host.signIn(1001);
    }

    /** The status as the timeline hands it on. */
    private Status status(String idstr) {
        // Host.Call serves as the API callback, and the result of await is turned into the Status
        // bean the screen takes.
        Host.Call show = new Host.Call();
        WeiboAPIHelper.getInstance(KesoGoApp.getInstance()).show(idstr, show);
        return Status.newInstance(show.await());
    }

    private GoWeibo open(Status status, String action) {
        Intent intent = new Intent(KesoGoApp.getInstance(), GoWeibo.class);
        intent.putExtra("Kesogo.Intent.Key.STATUS", status);
        // Added only when given, so open(status, null) starts the screen with no action at all.
        if (action != null)
            intent.putExtra("kesogo.action", action);
        return Robolectric.buildActivity(GoWeibo.class, intent).setup().get();
    }

    private static View page(GoWeibo weibo, int position) {
        ViewPager pager = (ViewPager) weibo.findViewById(R.id.viewPager);
        TitlePageIndicator indicator = (TitlePageIndicator) weibo.findViewById(R.id.indicator);
        // Setting the indicator moves the pager; the wait makes sure the pager has reached that
        // page before Host.page reads it.
        indicator.setCurrentItem(position);
        Host.waitFor(() -> pager.getCurrentItem() == position);
        return Host.page(weibo, position);
    }

    private static String title(GoWeibo weibo, int position) {
        // The title comes from the pager's adapter, so it shows whatever count that adapter holds
        // at the moment.
        return ((ViewPager) weibo.findViewById(R.id.viewPager)).getAdapter().getPageTitle(position).toString();
    }

    @Test
    public void statusPageShowsContentRepostsAndComments() {
        WeiboAPIHelper api = WeiboAPIHelper.getInstance(KesoGoApp.getInstance());
        // Thirty comments go onto 2002 before the screen opens, so its comments page has to load
        // them in more than one batch below.
        for (int i = 0; i < 30; i++) {
            String text = "评论" + i;
            // The instance initializer passes the Call itself as callback; await holds the loop
            // until each comment is stored.
            new Host.Call() {{ api.commentsCreate(text, "2002", null, this); }}.await();
        }
        // 2004 reposts 2002, as the tap on the reposted text below shows.
        GoWeibo weibo = open(status("2004"), null);
        View content = page(weibo, 1);
        assertEquals("alice", ((TextView) content.findViewById(R.id.textView_name)).getText().toString());
        // Index 2 of the compound drawables is the right-hand one, which must be set for this
        // author.
        assertNotNull(((TextView) content.findViewById(R.id.textView_name)).getCompoundDrawables()[2]);
        assertEquals(View.VISIBLE, content.findViewById(R.id.linearLayout_retweeted).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.imageView_retweeted_photo).getVisibility());
        Host.screenshot(weibo, "GoWeibo");

        // a tap on the reposted text opens that status
        content.findViewById(R.id.textView_retweeted_text).performClick();
        // The tap only asks for an activity; Robolectric records the intent rather than starting
        // it, so it is read back here.
        Intent intent = shadowOf(weibo).getNextStartedActivity();
        assertEquals("2002", ((Status) intent.getParcelableExtra("Kesogo.Intent.Key.STATUS")).getIdstr());

        // a comment made meanwhile: the title follows what the comments page loads
        new Host.Call() {{ api.commentsCreate("又一条", "2002", null, this); }}.await();
        // The recorded intent opens the reposted status's own page, carrying 2002 as the repost
        // embedded it.
        GoWeibo original = Robolectric.buildActivity(GoWeibo.class, intent).setup().get();
        // Worked count: 31 is frozen in the intent from before the comment just made, while the
        // server now holds 32.
        assertEquals(31, ((Status) intent.getParcelableExtra("Kesogo.Intent.Key.STATUS")).getComments_count());
        assertEquals("转发(1)", title(original, 0));
        View reposts = page(original, 0);
        // The reposts page must load the one repost, matching the title's 转发(1).
        Host.waitFor(() -> Host.adapter(reposts).getCount() == 1);
        View comments = page(original, 2);
        AbsAdapter<?> commentsAdapter = Host.adapter(comments);
        // The first load gives 25 of the 32 comments; isRunning is checked too, so the count is
        // read only after the load ends.
        Host.waitFor(() -> !commentsAdapter.isRunning() && commentsAdapter.getCount() == 25);
        // After the load the title shows the server's 32, not the intent's 31.
        assertEquals("评论(32)", title(original, 2));
        ((ListView) comments.findViewById(android.R.id.list)).performItemClick(null, 26, 0);
        // The click at position 26, past the 25 loaded rows, must load the remaining 7, bringing
        // the count to 32.
        Host.waitFor(() -> !commentsAdapter.isRunning() && commentsAdapter.getCount() == 32);
    }

    @Test
    public void reloadActionFetchesTheStatusAgain() {
        // Fetched before the new comment below, so this copy is out of date when the screen opens.
        Status stale = status("2002");
        new Host.Call() {{ WeiboAPIHelper.getInstance(KesoGoApp.getInstance()).commentsCreate("新评论", "2002", null, this); }}.await();
        // With the RELOAD_WEIBO action the status is expected to be fetched again; the content
        // layout is waited on before its text is read.
        GoWeibo weibo = open(stale, "kesogo.action.RELOAD_WEIBO");
        View content = page(weibo, 1);
        Host.waitFor(() -> content.findViewById(R.id.layout_weibo_content).getVisibility() == View.VISIBLE);
        assertEquals("#周末# 去爬山了 [哈哈]", ((TextView) content.findViewById(R.id.textView_text)).getText().toString());
    }

    @Test
    public void menuFavouritesUnfavouritesAndOpensCompose() {
        GoWeibo weibo = open(status("2006"), null);
        // Each tap on menu_mark toggles: the first favourites and the second unfavourites, and
        // each toast arrives only after the server answers.
        shadowOf(weibo).clickMenuItem(R.id.menu_mark);
        Host.waitFor(() -> weibo.getString(R.string.mark_succeed).equals(Host.toast()));
        shadowOf(weibo).clickMenuItem(R.id.menu_mark);
        Host.waitFor(() -> weibo.getString(R.string.unmark_succeed).equals(Host.toast()));

        shadowOf(weibo).clickMenuItem(R.id.menu_comment);
        // The comment and repost items only start the compose screen, whose action tells which
        // kind of message to send.
        assertEquals("kesogo.action.SEND_TYPE_COMMENT", shadowOf(weibo).getNextStartedActivity().getAction());
        shadowOf(weibo).clickMenuItem(R.id.menu_repost);
        assertEquals("kesogo.action.SEND_TYPE_REPOST", shadowOf(weibo).getNextStartedActivity().getAction());
    }

    @Test
    public void alreadyFavouritedAnswerIsTakenAsFavourited() {
        // notYet says the status is not favourited, but the server is made to hold the favourite,
        // so the first tap gets error 20704.
        Status notYet = status("2006");
        new Host.Call() {{ WeiboAPIHelper.getInstance(KesoGoApp.getInstance()).favoritesCreate("2006", this); }}.await();
        GoWeibo weibo = open(notYet, null);
        shadowOf(weibo).clickMenuItem(R.id.menu_mark);
        Host.waitFor(() -> weibo.getString(R.string.error_20704).equals(Host.toast()));
        // the next tap unfavourites, as the status is now known to be favourited
        shadowOf(weibo).clickMenuItem(R.id.menu_mark);
        Host.waitFor(() -> weibo.getString(R.string.unmark_succeed).equals(Host.toast()));
    }

    @Test
    public void bigPhotoShowsAndCachesOriginalPicture() {
        String url = status("2006").getOriginal_pic();
        Intent intent = new Intent(KesoGoApp.getInstance(), BigPhoto.class).putExtra("IMAGE_ORIGINAL_PIC_PATH", url);
        BigPhoto photo = Robolectric.buildActivity(BigPhoto.class, intent).setup().get();
        android.widget.ImageView image = (android.widget.ImageView) photo.findViewById(R.id.imageView_photo);
        Host.waitFor(() -> image.getDrawable() != null);
        assertEquals(400, image.getDrawable().getIntrinsicWidth());
        // The original picture is cached under the MD5 of its URL with a .jpg suffix.
        assertTrue(new java.io.File(Constants.CACHE_IMAGE_PATH,
                com.oblelix.go.engine.utils.MD5Util.encode(url) + ".jpg").exists());
        Host.screenshot(photo, "BigPhoto");
    }

    @Test
    public void turnedProfileAndStatusPageKeepWorking() {
        // Opens the profile of the author of 2003 from a User already at hand, with the
        // USER_READLY_MADE action.
        Intent mine = new Intent("kesogo.action.USER_READLY_MADE").setClass(KesoGoApp.getInstance(),
                com.oblelix.go.activities.profile.GoProfile.class).putExtra("Kesogo.Intent.Key.USER", status("2003").getUser());
        org.robolectric.android.controller.ActivityController<com.oblelix.go.activities.profile.GoProfile> profile =
                Robolectric.buildActivity(com.oblelix.go.activities.profile.GoProfile.class, mine).setup();
        // Two recreations, as turning the device twice would cause.
        profile.recreate();
        profile.recreate();
        android.view.ViewGroup content = (android.view.ViewGroup) profile.get().findViewById(R.id.frameLayout_content);
        // Waits until the list exists and its single status has finished loading.
        Host.waitFor(() -> Host.list(content) != null && !Host.adapter(content).isRunning() && Host.adapter(content).getCount() == 1);
        // After both recreations the frame must hold exactly one child.
        assertEquals(1, content.getChildCount());

        // off Wi-Fi, the pages load only when turned to
        Host.wifi(false);
        Intent intent = new Intent(KesoGoApp.getInstance(), GoWeibo.class).putExtra("Kesogo.Intent.Key.STATUS", status("2002"));
        org.robolectric.android.controller.ActivityController<GoWeibo> weibo = Robolectric.buildActivity(GoWeibo.class, intent).setup();
        // Recreated before any page is turned, so the pages must still load in the new activity.
        weibo.recreate();
        // Each page is turned to in turn and must finish loading with one entry.
        for (int position : new int[] {0, 2}) {
            AbsAdapter<?> adapter = Host.adapter(page(weibo.get(), position));
            Host.waitFor(() -> !adapter.isRunning() && adapter.getCount() == 1);
        }
    }
}
