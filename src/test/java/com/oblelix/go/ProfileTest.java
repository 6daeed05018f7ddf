package com.oblelix.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.oblelix.go.activities.profile.GoProfile;
import com.oblelix.go.bean.Favorite;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.WeiboAPIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.WeiboServer;

/** Jobs 21-23: profiles, follows and fans, favourites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private WeiboServer server;
    private WeiboAPIHelper api;

    @Before
    public void setUp() {
        server = Host.boot();
        Host.signIn(1001);
        api = WeiboAPIHelper.getInstance(KesoGoApp.getInstance());
    }

    private User user(long uid) {
        return new User(JSON.parseObject(new Host.Call() {{ api.getUser(String.valueOf(uid), null, this); }}.await()));
    }

    /** GoProfile as a status's avatar opens it. */
    private GoProfile open(User user) {
        Intent intent = new Intent("kesogo.action.USER_READLY_MADE").setClass(KesoGoApp.getInstance(), GoProfile.class);
        intent.putExtra("Kesogo.Intent.Key.USER", user);
        return Robolectric.buildActivity(GoProfile.class, intent).setup().get();
    }

    private static View content(GoProfile profile) {
        return profile.findViewById(R.id.frameLayout_content);
    }

    private static View function(GoProfile profile) {
        return profile.findViewById(R.id.frameLayout_content_funtion);
    }

    @Test
    public void otherUsersProfileShowsHeaderStatusesAndMention() {
        GoProfile profile = open(user(1002));
        Host.waitFor(() -> Host.list(content(profile)) != null && !Host.adapter(content(profile)).isRunning()
                && Host.adapter(content(profile)).getCount() == 2);
        assertEquals("alice", ((TextView) content(profile).findViewById(R.id.textView_name)).getText().toString());
        assertEquals("Hello", ((TextView) content(profile).findViewById(R.id.textView_description)).getText().toString());
        assertEquals("关注 2", ((Button) profile.findViewById(R.id.button_follow)).getText().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.button_favorite).getVisibility());
        Host.screenshot(profile, "GoProfile");

        shadowOf(profile).clickMenuItem(R.id.menu_at);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.oblelix.go.activities.send.GoNewWeibo", intent.getComponent().getClassName());
        assertEquals("@alice ", intent.getStringExtra("Kesogo.Intent.Key.CONTENT"));

        // a mention opens the profile by screen name
        Intent mention = new Intent("kesogo.action.USER_MENTION").setClass(KesoGoApp.getInstance(), GoProfile.class)
                .putExtra("user_name", "王芳");
        GoProfile byName = Robolectric.buildActivity(GoProfile.class, mention).setup().get();
        Host.waitFor(() -> Host.list(content(byName)) != null
                && "王芳".equals(((TextView) content(byName).findViewById(R.id.textView_name)).getText().toString()));
    }

    @Test
    public void followAndUnfollowFollowTheServer() {
        GoProfile profile = open(user(1002));
        Host.waitFor(() -> Host.list(content(profile)) != null);
        shadowOf(profile).clickMenuItem(R.id.menu_relationship);
        Host.waitFor(() -> !server.isFollowing(1001, 1002));
        Host.waitFor(() -> profile.getString(R.string.unfollow_succeed).equals(Host.toast()));
        shadowOf(profile).clickMenuItem(R.id.menu_relationship);
        Host.waitFor(() -> server.isFollowing(1001, 1002));
        Host.waitFor(() -> profile.getString(R.string.follow_succeed).equals(Host.toast()));
    }

    @Test
    public void ownProfileCachesStatusesAndListsFollowsAndFans() {
        GoProfile profile = open(user(1001));
        Host.waitFor(() -> Host.list(content(profile)) != null && !Host.adapter(content(profile)).isRunning()
                && Host.adapter(content(profile)).getCount() == 1);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.button_favorite).getVisibility());
        android.database.Cursor mine = new com.oblelix.go.database.DBOperation(profile).readStatuses("my_statuses");
        assertEquals(1, mine.getCount());
        mine.close();

        profile.findViewById(R.id.button_follow).performClick();
        Host.waitFor(() -> Host.list(function(profile)) != null && !Host.adapter(function(profile)).isRunning()
                && Host.adapter(function(profile)).getCount() == 3);
        // next_cursor 0: the footer adds nothing more
        Host.list(function(profile)).performItemClick(null, 4, 0);
        Host.waitFor(() -> !Host.adapter(function(profile)).isRunning());
        assertEquals(3, Host.adapter(function(profile)).getCount());
        Host.list(function(profile)).performItemClick(null, 1, 0);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(((User) Host.adapter(function(profile)).getItem(0)).getId(),
                ((User) intent.getParcelableExtra("Kesogo.Intent.Key.USER")).getId());

        profile.findViewById(R.id.button_fan).performClick();
        Host.waitFor(() -> Host.list(function(profile)) != null && Host.adapter(function(profile)) instanceof com.oblelix.go.widgets.FansAdapter
                && !Host.adapter(function(profile)).isRunning() && Host.adapter(function(profile)).getCount() == 3);
    }

    @Test
    public void favouritesPageOnceAndActOnThePressedRow() {
        for (int i = 0; i < 29; i++) {
            String id = server.post(1002, "收藏" + i).getString("idstr");
            new Host.Call() {{ api.favoritesCreate(id, this); }}.await();
        }
        GoProfile profile = open(user(1001));
        Host.waitFor(() -> Host.list(content(profile)) != null && !Host.adapter(content(profile)).isRunning());
        // a status menu of the profile list, then the favourites' own
        Host.longPressAndPick(Host.list(content(profile)), Host.list(content(profile)).getChildAt(2), "删除");
        profile.findViewById(R.id.button_favorite).performClick();
        Host.waitFor(() -> Host.list(function(profile)) != null && !Host.adapter(function(profile)).isRunning()
                && Host.adapter(function(profile)).getCount() == 25);
        ListView favourites = Host.list(function(profile));
        // a page that fails lets the next one be asked for
        com.oblelix.go.engine.AccountHelper.login(new com.oblelix.go.goweibosdk.Oauth2AccessToken("refused", "3600"));
        favourites.performItemClick(null, 26, 0);
        Host.waitFor(() -> !Host.adapter(function(profile)).isRunning());
        Host.signIn(1001);
        favourites.performItemClick(null, 26, 0);
        Host.waitFor(() -> !Host.adapter(function(profile)).isRunning() && Host.adapter(function(profile)).getCount() == 30);
        favourites.performItemClick(null, 31, 0);
        Host.waitFor(() -> !Host.adapter(function(profile)).isRunning());
        assertEquals(30, Host.adapter(function(profile)).getCount());

        Host.waitFor(() -> favourites.getChildCount() > 2);
        Favorite pressed = (Favorite) Host.adapter(function(profile)).getItem(0);
        Host.longPressAndPick(favourites, favourites.getChildAt(1), "查看资料");
        assertEquals(pressed.getStatus().getUser().getId(), ((User) shadowOf(profile).getNextStartedActivity()
                .getParcelableExtra("Kesogo.Intent.Key.USER")).getId());

        favourites.performItemClick(favourites.getChildAt(1), 1, 0);
        assertEquals(pressed.getStatus().getIdstr(), ((Status) shadowOf(profile).getNextStartedActivity()
                .getParcelableExtra("Kesogo.Intent.Key.STATUS")).getIdstr());
        favourites.getChildAt(1).findViewById(R.id.linearLayout_comment).performClick();
        assertEquals("kesogo.action.SEND_TYPE_COMMENT", shadowOf(profile).getNextStartedActivity().getAction());
        favourites.getChildAt(1).findViewById(R.id.imageView_avatar).performClick();
        assertEquals("kesogo.action.USER_READLY_MADE", shadowOf(profile).getNextStartedActivity().getAction());

        // the row of a favourite whose status is deleted: its avatar opens no one
        Host.signIn(1002);
        new Host.Call() {{ api.statusDestroy(pressed.getStatus().getIdstr(), this); }}.await();
        Host.signIn(1001);
        Host.pullDown(favourites);
        Host.waitFor(() -> !Host.adapter(function(profile)).isRunning()
                && ((Favorite) Host.adapter(function(profile)).getItem(0)).getStatus().isDeleted());
        favourites.getChildAt(1).findViewById(R.id.imageView_avatar).performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());

        // a favourite asked for as the list is left is still confirmed
        String again = ((Favorite) Host.adapter(function(profile)).getItem(1)).getStatus().getIdstr();
        new Host.Call() {{ api.favoritesDestroy(again, this); }}.await();
        synchronized (server) {
            Host.longPressAndPick(favourites, favourites.getChildAt(2), "收藏");
            profile.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(profile.getSupportFragmentManager().findFragmentById(R.id.frameLayout_content_funtion));
        }
        Host.waitFor(() -> profile.getString(R.string.mark_succeed).equals(Host.toast()));
    }

    @Test
    public void footerLongPressOpensNoMenu() {
        View commentsToMe = Host.page(Robolectric.buildActivity(com.oblelix.go.activities.message.GoMessage.class,
                new Intent("kesogo.action.SELECT_COMMENT_TO_ME")).setup().get(), 1);
        Host.waitFor(() -> !Host.adapter(commentsToMe).isRunning() && Host.adapter(commentsToMe).getCount() == 2);
        Host.longPressFooter(Host.list(commentsToMe));

        Intent weibo = new Intent(KesoGoApp.getInstance(), com.oblelix.go.activities.weibo.GoWeibo.class);
        weibo.putExtra("Kesogo.Intent.Key.STATUS", Status.newInstance(new Host.Call() {{ api.show("2002", this); }}.await()));
        com.oblelix.go.activities.weibo.GoWeibo status = Robolectric.buildActivity(com.oblelix.go.activities.weibo.GoWeibo.class, weibo).setup().get();
        for (int position : new int[] {0, 2}) {
            ((android.support.v4.view.ViewPager) status.findViewById(R.id.viewPager)).setCurrentItem(position);
            Host.waitFor(() -> !Host.adapter(Host.page(status, position)).isRunning() && Host.adapter(Host.page(status, position)).getCount() == 1);
            Host.longPressFooter(Host.list(Host.page(status, position)));
        }

        GoProfile profile = open(user(1001));
        Host.waitFor(() -> Host.list(content(profile)) != null && !Host.adapter(content(profile)).isRunning()
                && Host.adapter(content(profile)).getCount() == 1);
        Host.longPressFooter(Host.list(content(profile)));
        profile.findViewById(R.id.button_favorite).performClick();
        Host.waitFor(() -> Host.list(function(profile)) != null && !Host.adapter(function(profile)).isRunning()
                && Host.adapter(function(profile)).getCount() == 1);
        Host.longPressFooter(Host.list(function(profile)));
    }
}
