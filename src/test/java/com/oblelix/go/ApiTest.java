package com.oblelix.go;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.bean.Comment;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.download.down.DLEngine;
import com.oblelix.go.engine.download.down.DLListener;
import com.oblelix.go.engine.download.service.FileService;
import com.oblelix.go.engine.utils.MD5Util;
import com.oblelix.go.goweibosdk.GoWeibo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WeiboServer;

/** WeiboAPIHelper and its HTTP client against the Weibo stand-in, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private WeiboServer server;
    private WeiboAPIHelper api;

    @Before
    public void setUp() {
        server = Host.boot();
        api = WeiboAPIHelper.getInstance(KesoGoApp.getInstance());
    }

    @Test
    public void codeIsTradedForTokenOnce() {
        assertTrue(GoWeibo.URL_OAUTH2_ACCESS_AUTHORIZE.startsWith(server.getBase()));
        String redirect = Host.authorize(GoWeibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?uid=1002&redirect_uri=http://www.google.com.hk");
        String code = redirect.substring(redirect.indexOf("code=") + 5);
        JSONObject token = JSON.parseObject(new Host.Call() {{ api.getAccessToken(code, this); }}.await());
        assertEquals("1002", token.getString("uid"));
        assertTrue(token.getLongValue("expires_in") > 0);

        Host.Call again = new Host.Call();
        api.getAccessToken(code, again);
        assertEquals(21325, again.awaitAny().error.getStatusCode());
    }

    @Test
    public void homeTimelinePagesByInclusiveMaxId() {
        Host.signIn(1001);
        Host.Call first = new Host.Call();
        api.getHomeTimeline(null, "2", first);
        List<Status> page1 = Status.constructStatuses(first.await());
        assertEquals("2006", page1.get(0).getIdstr());
        Host.Call next = new Host.Call();
        api.getHomeTimeline(page1.get(1).getIdstr(), "2", next);
        List<Status> page2 = Status.constructStatuses(next.await());
        assertEquals(page1.get(1).getIdstr(), page2.get(0).getIdstr());
        assertEquals("2004", page2.get(1).getIdstr());
        assertEquals("2002", page2.get(1).getRetweeted_status().getIdstr());
    }

    @Test
    public void updateAndUploadAreServedBack() throws Exception {
        Host.signIn(1001);
        Host.Call update = new Host.Call();
        api.update("hi @alice", null, null, update);
        assertEquals("hi @alice", Status.newInstance(update.await()).getText());
        assertEquals(1, (int) server.unreadOf(1002).get("mention_status"));

        File pic = File.createTempFile("pic", ".jpg");
        byte[] bytes = "not really a jpeg, but bytes".getBytes("UTF-8");
        Files.write(pic.toPath(), bytes);
        Host.Call upload = new Host.Call();
        api.upload("with picture", pic.getPath(), null, null, upload);
        Status status = Status.newInstance(upload.await());
        HttpURLConnection conn = (HttpURLConnection) new URL(status.getOriginal_pic()).openConnection();
        assertEquals(bytes.length, conn.getContentLength());
        try (InputStream is = conn.getInputStream()) {
            assertArrayEquals(bytes, is.readAllBytes());
        }
    }

    @Test
    public void commentReplyRepostAndDestroy() {
        Host.signIn(1001);
        Comment comment = new Comment(JSON.parseObject(new Host.Call() {{ api.commentsCreate("好", "2006", null, this); }}.await()));
        Comment reply = new Comment(JSON.parseObject(
                new Host.Call() {{ api.commentsReply("回复", String.valueOf(comment.getId()), "2006", null, this); }}.await()));
        assertEquals(comment.getId(), reply.getReply_comment().getId());
        assertEquals(2, Comment.constructComments(new Host.Call() {{ api.getWeiboComments("2006", null, this); }}.await()).size());

        Status repost = Status.newInstance(new Host.Call() {{ api.repost("转发", "2006", "1", this); }}.await());
        assertEquals(1, repost.getRetweeted_status().getReposts_count());
        assertEquals(3, repost.getRetweeted_status().getComments_count());

        new Host.Call() {{ api.statusDestroy(repost.getIdstr(), this); }}.await();
        assertFalse(server.hasStatus(repost.getId()));
        Host.Call notMine = new Host.Call();
        api.statusDestroy("2006", notMine);
        assertEquals(20102, notMine.awaitAny().error.getStatusCode());
    }

    @Test
    public void favouritesTwiceAnswerTheirErrors() {
        Host.signIn(1001);
        new Host.Call() {{ api.favoritesCreate("2006", this); }}.await();
        Host.Call twice = new Host.Call();
        api.favoritesCreate("2006", twice);
        assertEquals(20704, twice.awaitAny().error.getStatusCode());
        new Host.Call() {{ api.favoritesDestroy("2006", this); }}.await();
        Host.Call gone = new Host.Call();
        api.favoritesDestroy("2006", gone);
        assertEquals(20705, gone.awaitAny().error.getStatusCode());
    }

    @Test
    public void friendsAndFollowersPageByCursorToZero() {
        Host.signIn(1001);
        JSONObject page1 = JSON.parseObject(new Host.Call() {{ api.getFollows("1001", "-1", 2, this); }}.await());
        assertEquals(2, User.constructUsers(page1.toJSONString()).size());
        String cursor = page1.getString("next_cursor");
        JSONObject page2 = JSON.parseObject(new Host.Call() {{ api.getFollows("1001", cursor, 2, this); }}.await());
        assertEquals(1, User.constructUsers(page2.toJSONString()).size());
        assertEquals(0, page2.getIntValue("next_cursor"));
        JSONObject fans = JSON.parseObject(new Host.Call() {{ api.getFans("1001", "0", this); }}.await());
        assertEquals(3, fans.getJSONArray("users").size());
    }

    @Test
    public void unreadCountIsClearedBySetCount() {
        Host.signIn(1001);
        server.post(1003, "@小明 在吗");
        JSONObject counts = JSON.parseObject(new Host.Call() {{ api.unreadCount("1001", this); }}.await());
        assertEquals(1, counts.getIntValue("mention_status"));
        new Host.Call() {{ api.setCount("mention_status", this); }}.await();
        counts = JSON.parseObject(new Host.Call() {{ api.unreadCount("1001", this); }}.await());
        assertEquals(0, counts.getIntValue("mention_status"));
    }

    @Test
    public void downloadResumesFromSavedPositions() throws Exception {
        String url = server.getBase() + "apk/KesoGo_2.0.apk";
        byte[] whole;
        try (InputStream is = new URL(url).openStream()) {
            whole = is.readAllBytes();
        }
        File dir = Files.createTempDirectory("dl").toFile();
        File file = new File(dir, "KesoGo_2.0.apk");
        // a download cut short: thread 1 of 3 had fetched its whole part, marked here with 7s
        long block = (whole.length + 2) / 3;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(whole.length);
            raf.write(new byte[(int) block]);
        }
        Map<Integer, Long> saved = new HashMap<>();
        saved.put(1, block);
        saved.put(2, 0L);
        saved.put(3, 0L);
        new FileService(KesoGoApp.getInstance()).save(MD5Util.encode(url), url, saved);

        CountDownLatch finished = new CountDownLatch(1);
        String[] last = new String[1];
        new DLEngine(KesoGoApp.getInstance(), url, dir, 3, "KesoGo_2.0.apk").download(new DLListener() {
            public void onDownloadFinish(DLEngine e) { finished.countDown(); }
            public void onDownloadPercent(String percent, DLEngine e) { last[0] = percent; }
            public void onDownloadError(int code, DLEngine e) { }
        });
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertEquals("100", last[0]);
        byte[] got = Files.readAllBytes(file.toPath());
        assertEquals(0, got[1]);
        assertEquals(31, whole[1]);
        for (int i = (int) block; i < whole.length; i++)
            assertEquals(whole[i], got[i]);
        assertTrue(new FileService(KesoGoApp.getInstance()).getData(MD5Util.encode(url)).isEmpty());
    }
}
