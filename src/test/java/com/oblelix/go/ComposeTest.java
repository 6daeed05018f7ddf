/*
 * Drives the compose screens GoSend and GoNewWeibo under Robolectric against a local Weibo test
 * server, then checks what that server received. setUp boots the host and signs in user 1001. Each
 * test then opens a screen from an intent, types into its editor and presses the send action.
 * runSender hands every started service intent to a single GoSendMsgService controller, kept in
 * the sender field across the sends of one test and destroyed after it. Host.waitFor idles the
 * main looper between steps, and the assertions read the server's newest status, a status's
 * comments or the queue's notices.
 */
package com.oblelix.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblelix.go.activities.send.GoNewWeibo;
import com.oblelix.go.activities.send.GoSend;
import com.oblelix.go.activities.send.ImageHandler;
import com.oblelix.go.bean.Comment;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.services.GoSendMsgService;
import com.oblelix.go.widgets.GoAutoCompleteTextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import standin.WeiboServer;

/** Jobs 24-27: composing, commenting, reposting, replying and the send queue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeTest {
    /**
     * The server returned by Host.boot; tests read its newest status to see what a send produced.
     */
    private WeiboServer server;
    /**
     * Calls the server directly, apart from the screens, to fetch statuses and comments for setup
     * and for checking.
     */
    private WeiboAPIHelper api;
    /**
     * The running GoSendMsgService, null until a test first sends; runSender replaces it once it
     * has stopped itself, and stopSender destroys it after each test.
     */
    private ServiceController<GoSendMsgService> sender;

    @Before
    public void setUp() {
        // Boot must come first: it sets the weibo.server property that signIn reads to build its
        // authorize URL.
        server = Host.boot();
        Host.signIn(1001);
        api = WeiboAPIHelper.getInstance(KesoGoApp.getInstance());
    }

    private Status status(String idstr) {
        // Blocks on a Host.Call until api.show answers for this idstr, then builds the Status bean
        // from the body; an error answer fails the test inside await.
        return Status.newInstance(new Host.Call() {{ api.show(idstr, this); }}.await());
    }

    @org.junit.After
    public void stopSender() {
        // Null when the test never reached a send.
        if (sender != null)
            sender.destroy();
    }

    /**
     * Opens GoSend with the given action and, when key is non-null, one Parcelable extra (a Status
     * or a Comment) under that key; the screen is fully set up and its editor focused so typing
     * and the send action behave as on a device.
     */
    private static GoSend compose(String action, String key, android.os.Parcelable extra) {
        Intent intent = new Intent(action).setClass(KesoGoApp.getInstance(), GoSend.class);
        if (key != null)
            intent.putExtra(key, extra);
        // the shown window has the focus, and so has its editor
        GoSend send = Robolectric.buildActivity(GoSend.class, intent).setup().windowFocusChanged(true).get();
        editor(send).requestFocus();
        return send;
    }

    private static GoAutoCompleteTextView editor(Activity activity) {
        // GoSend and GoNewWeibo both hold their editor under R.id.editText_content, so one lookup
        // serves both.
        return (GoAutoCompleteTextView) activity.findViewById(R.id.editText_content);
    }

    private static void type(Activity activity, String text) {
        GoAutoCompleteTextView editor = editor(activity);
        // Inserts at the cursor instead of replacing the text, so consecutive calls append, and a
        // cursor moved between calls decides where the next text lands.
        editor.getText().insert(editor.getSelectionStart(), text);
        // A condition that is already true still idles the main looper once for 20 ms, so work
        // posted by the text watchers runs before the next assertion.
        Host.waitFor(() -> true);
    }

    /** The send action in the action bar, then the queue service as Android runs it. */
    private void send(Activity activity) {
        // Searches the whole decor view, because the action bar lies outside the activity's
        // content view.
        View action = Host.find(activity.getWindow().getDecorView(), com.oblelix.go.views.SendActionView.class);
        // A disabled action means the screen refused the text; the assertion fails here instead of
        // at the click.
        assertTrue(action.isEnabled());
        action.findViewById(R.id.button_action).performClick();
        // A successful send finishes the screen; the job then leaves only through the service
        // intent that runSender picks up.
        assertTrue(activity.isFinishing());
        runSender();
    }

    /** Hands each intent started for GoSendMsgService to the one running service, as Android does. */
    private void runSender() {
        Intent intent;
        // Takes started-service intents in the order they were started, until none are left,
        // including those started while earlier ones ran.
        while ((intent = shadowOf(KesoGoApp.getInstance()).getNextStartedService()) != null) {
            // A service that stopped itself would be created anew by Android for the next start,
            // so the old controller is destroyed and a fresh one built.
            if (sender != null && senderStopped()) {
                sender.destroy();
                sender = null;
            }
            if (sender == null)
                sender = Robolectric.buildService(GoSendMsgService.class, intent).create();
            sender.withIntent(intent).startCommand(0, 1);
        }
    }

    private boolean senderStopped() {
        // True once the service has called stopSelf; tests wait on it to know that the queued work
        // is finished.
        return shadowOf(sender.get()).isStoppedBySelf();
    }

    private NotificationManager notifications() {
        return (NotificationManager) KesoGoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void lengthRuleStopsTypingPastTheLimit() {
        GoSend send = compose("kesogo.action.SEND_TYPE_NEW_WEIBO", null, null);
        StringBuilder full = new StringBuilder();
        // 139 wide characters use 139 of the 140 units, leaving a count of 1.
        for (int i = 0; i < 139; i++)
            full.append('字');
        type(send, full.toString());
        // A lone ASCII letter costs one unit, bringing the total to 140 and the count to 0.
        type(send, "a");
        assertEquals("0", ((TextView) send.findViewById(R.id.button_count)).getText().toString());
        // The second ASCII letter pairs with the first and the two count as one unit, so the total
        // stays at 140 and the letter is accepted.
        type(send, "b");
        assertEquals("0", ((TextView) send.findViewById(R.id.button_count)).getText().toString());
        // One more wide character would make 141 units; committed as an input method does it, it
        // is refused and the overlay toast is shown.
        editor(send).onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("字", 1);
        Host.waitFor(() -> true);
        assertEquals(send.getString(R.string.error_weibo_length_overlay), Host.toast());
        // 141 characters are 139 wide ones plus a and b: the committed character never entered the
        // text.
        assertEquals(141, editor(send).getText().length());
        assertEquals("0", ((TextView) send.findViewById(R.id.button_count)).getText().toString());
    }

    @Test
    public void newPostMarksMentionsEmotionsAndSends() {
        // The emotion grid needs the emotion files on disk, so the test runs checkEmotions and
        // waits until the file for [哈哈] exists under EMOTION_PATH.
        new com.oblelix.go.engine.EmotionsEngine(KesoGoApp.getInstance()).checkEmotions();
        Host.waitFor(() -> new java.io.File(Constants.EMOTION_PATH, "[哈哈]").exists());
        // Puts the users that 1001 follows into the app, the source that the mention suggestions
        // filter.
        KesoGoApp.getInstance().setUsers(User.constructUsers(
                new Host.Call() {{ api.getFollows("1001", "0", this); }}.await()));
        GoSend send = compose("kesogo.action.SEND_TYPE_NEW_WEIBO", null, null);
        type(send, "你好 world ");
        // 你好 world and a space are 2 wide characters plus 7 ASCII ones; the 7 count as 4 units, so
        // 140 − 6 = 134.
        assertEquals("134", ((TextView) send.findViewById(R.id.button_count)).getText().toString());

        send.findViewById(R.id.button_topic).performClick();
        type(send, "周末");
        // Moves the cursor to the end so the mention follows the closing # of the topic instead of
        // landing inside it.
        editor(send).setSelection(editor(send).length());
        send.findViewById(R.id.button_mention).performClick();
        type(send, "wang");
        // Suggestions are filtered asynchronously; this waits until exactly one followed user
        // matches wang.
        Host.waitFor(() -> editor(send).getAdapter().getCount() == 1);
        android.widget.ListView popup = editor(send).getListPopup().getListView();
        popup.performItemClick(popup.getAdapter().getView(0, null, popup), 0, 0);
        // Picking the suggestion replaced the typed wang with @王芳; the assertion pins the whole
        // text, trailing spaces included.
        assertEquals("你好 world #周末#@王芳  ", editor(send).getText().toString());

        send.findViewById(R.id.button_emotion).performClick();
        android.widget.GridView grid = Host.find(send.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_emotions).getView(), android.widget.GridView.class);
        // Waits until the emotion fragment's grid is visible and holds both items.
        Host.waitFor(() -> grid.getAdapter().getCount() == 2 && grid.isShown());
        grid.performItemClick(null, 0, 0);
        Editable text = editor(send).getText();
        assertTrue(text.toString().contains("[哈哈]"));
        // The phrase [哈哈] is inserted as text with exactly one ImageSpan drawing it.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        Host.screenshot(send, "GoSend");

        send(send);
        // startsWith, because the emotion phrase follows the composed words in the posted text.
        Host.waitFor(() -> server.newestStatus().getString("text").startsWith("你好 world #周末#@王芳"));
        // The service stops only after its one job has finished, so no work is left for the next
        // test.
        Host.waitFor(() -> senderStopped());
    }

    private static byte[] picture(int width, int height) {
        // Builds a solid width×height PNG; its bytes stand in for a gallery pick, a shared stream
        // or a camera photo.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFD05050);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Picks an item of the image chooser the compose screen shows. */
    private static void choose(int item) {
        // The newest dialog is the chooser; item 1 leads to the gallery (ACTION_GET_CONTENT) and
        // item 0 to the camera, as the tests' assertions show.
        android.widget.ListView items = ((org.holoeverywhere.app.AlertDialog) org.robolectric.shadows.ShadowDialog
                .getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        Host.waitFor(() -> true);
    }

    /** The gallery's part: it hands back a content Uri of the picked picture. */
    private static void pickFromGallery(Activity activity, byte[] picture) {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Lets the activity open the uri through its ContentResolver and read these bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        // The request the activity started for a result is answered as the gallery would, with
        // RESULT_OK and the uri as data.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void newPostWithRotatedPictureIsUploaded() throws Exception {
        org.robolectric.android.controller.ActivityController<GoSend> screen = Robolectric.buildActivity(GoSend.class,
                new Intent("kesogo.action.SEND_TYPE_NEW_WEIBO").setClass(KesoGoApp.getInstance(), GoSend.class)).setup();
        screen.get().findViewById(R.id.button_photo).performClick();
        Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // the screen turns while the chooser shows
        GoSend send = screen.recreate().get();
        editor(send).requestFocus();
        type(send, "有图");
        // The gallery is chosen on the recreated screen, so the pick must be wired to the new
        // instance.
        choose(1);
        pickFromGallery(send, picture(300, 200));
        assertEquals(View.VISIBLE, send.findViewById(R.id.imageView_photo).getVisibility());

        // ImageHandler turns the picture and saves it for the post
        send.findViewById(R.id.imageView_photo).performClick();
        // Tapping the preview starts ImageHandler for a result; the same intent is used to build
        // the handler here.
        Intent edit = shadowOf(send).getNextStartedActivityForResult().intent;
        ImageHandler handler = Robolectric.buildActivity(ImageHandler.class, edit).setup().get();
        // A quarter turn of the 300×200 picture makes it 200 wide, which the bounds check reads
        // back from the saved file.
        shadowOf(handler).clickMenuItem(R.id.rotate_right);
        shadowOf(handler).clickMenuItem(R.id.save);
        assertTrue(handler.isFinishing());
        String saved = shadowOf(handler).getResultIntent().getStringExtra("IMAGE_PATH");
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // Decodes only the header, giving the size without loading pixels.
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(saved, size);
        assertEquals(200, size.outWidth);
        // Hands the handler's result back, so the compose screen posts the rotated file.
        shadowOf(send).receiveResult(edit, shadowOf(handler).getResultCode(), shadowOf(handler).getResultIntent());
        // a picture that is gone leaves nothing to edit
        assertTrue(Robolectric.buildActivity(ImageHandler.class, new Intent(edit).putExtra("IMAGE_PATH", saved + ".gone"))
                .setup().get().isFinishing());

        send(send);
        Host.waitFor(() -> "有图".equals(server.newestStatus().getString("text")));
        byte[] uploaded;
        // The server serves the upload at original_pic; the bytes must match the saved rotated
        // file exactly.
        try (java.io.InputStream is = new java.net.URL(server.newestStatus().getString("original_pic")).openStream()) {
            uploaded = is.readAllBytes();
        }
        assertArrayEquals(java.nio.file.Files.readAllBytes(new java.io.File(saved).toPath()), uploaded);
    }

    private JSONObject commentsOf(String idstr) {
        // Comments come newest first, so element 0 is the latest one sent.
        return JSON.parseObject(new Host.Call() {{ api.getWeiboComments(idstr, null, this); }}.await());
    }

    @Test
    public void commentRepostAndReplyReachTheirCalls() {
        // a comment that is also reposted
        GoSend comment = compose("kesogo.action.SEND_TYPE_COMMENT", "Kesogo.Intent.Key.STATUS", status("2006"));
        type(comment, "好啊");
        ((android.widget.CheckBox) comment.findViewById(R.id.checkBox_alsoRepost)).setChecked(true);
        send(comment);
        // Both calls are done once the service stops, so both results can be read.
        Host.waitFor(() -> senderStopped());
        JSONObject repost = server.newestStatus();
        assertEquals("好啊", repost.getString("text"));
        assertEquals("2006", repost.getJSONObject("retweeted_status").getString("idstr"));
        assertEquals("好啊", commentsOf("2006").getJSONArray("comments").getJSONObject(0).getString("text"));

        // a repost that is also commented
        GoSend forward = compose("kesogo.action.SEND_TYPE_REPOST", "Kesogo.Intent.Key.STATUS", status("2001"));
        type(forward, "转一下");
        ((android.widget.CheckBox) forward.findViewById(R.id.checkBox_alsoComment)).setChecked(true);
        send(forward);
        Host.waitFor(() -> "转一下".equals(server.newestStatus().getString("text")));
        Host.waitFor(() -> commentsOf("2001").getJSONArray("comments").size() == 1);

        // a reply to a comment
        Comment first = Comment.constructComments(commentsOf("2003").toJSONString()).get(1);
        assertEquals(3001, first.getId());
        GoSend reply = compose("kesogo.action.SEND_TYPE_REPLY", "Kesogo.Intent.Key.COMMENT", first);
        type(reply, "谢谢");
        send(reply);
        // Waits until the reply makes three comments on 2003.
        Host.waitFor(() -> commentsOf("2003").getJSONArray("comments").size() == 3);
        JSONObject newest = commentsOf("2003").getJSONArray("comments").getJSONObject(0);
        assertEquals("谢谢", newest.getString("text"));
        assertEquals(3001, newest.getJSONObject("reply_comment").getLongValue("id"));
    }

    private static GoNewWeibo newWeibo(Intent intent) {
        // The intent keeps whatever action, type and extras the caller gave; only the target class
        // is set here.
        intent.setClass(KesoGoApp.getInstance(), GoNewWeibo.class);
        return Robolectric.buildActivity(GoNewWeibo.class, intent).setup().get();
    }

    @Test
    public void newWeiboTakesPrefilledAndSharedTextAndPictures() throws Exception {
        GoNewWeibo feedback = newWeibo(new Intent().putExtra("Kesogo.Intent.Key.CONTENT", "@KesoGo "));
        assertEquals("@KesoGo ", editor(feedback).getText().toString());
        // the remaining count shows in the action bar and follows the text
        TextView count = (TextView) feedback.getWindow().getDecorView().findViewById(R.id.textView_length);
        assertTrue(count.isShown());
        // @KesoGo and its space are 8 ASCII characters, which count as 4 units: 140 − 4 = 136;
        // typing 好 takes it to 135.
        assertEquals("136", count.getText().toString());
        type(feedback, "好");
        assertEquals("135", count.getText().toString());
        GoNewWeibo sharedText = newWeibo(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "分享的文字"));
        assertEquals("分享的文字", editor(sharedText).getText().toString());
        send(sharedText);
        Host.waitFor(() -> "分享的文字".equals(server.newestStatus().getString("text")));
        // a shared text past the limit is cut to fit
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 150; i++)
            longText.append('长');
        // 150 wide characters are 150 units; the shared text is cut to 140 characters, exactly the
        // limit.
        assertEquals(140, editor(newWeibo(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, longText.toString()))).length());

        // a shared picture is posted with the text
        Uri uri = Uri.parse("content://media/external/images/media/9");
        // Registered on the app's resolver because the activity that reads the uri does not exist
        // yet.
        shadowOf(KesoGoApp.getInstance().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture(120, 80)));
        GoNewWeibo sharedImage = newWeibo(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri));
        // A drawable on the preview shows that the shared stream was read and decoded.
        assertNotNull(((android.widget.ImageView) sharedImage.findViewById(R.id.imageView)).getDrawable());
        type(sharedImage, "分享的图");
        send(sharedImage);
        Host.waitFor(() -> "分享的图".equals(server.newestStatus().getString("text"))
                && server.newestStatus().containsKey("original_pic"));
    }

    /**
     * The device's media provider, as far as a camera intent needs it: Android hands a file Uri
     * given as EXTRA_OUTPUT to it, and puts the content Uri it answers in its place.
     */
    public static class MediaProvider extends android.content.ContentProvider {
        /**
         * The arg of the last call, which the test uses as the path the camera writes its photo
         * to.
         */
        static String scanned;

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            scanned = arg;
            android.os.Bundle out = new android.os.Bundle();
            // Answers with the same content uri on every call.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/11"));
            return out;
        }

        /**
         * Returns true so the provider is ready; the remaining operations return null or 0.
         */
        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void newWeiboPictureFromCameraIsPosted() throws Exception {
        // Registered under the media authority, so calls to that authority reach MediaProvider.
        org.robolectric.Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        org.robolectric.android.controller.ActivityController<GoNewWeibo> screen = Robolectric.buildActivity(GoNewWeibo.class,
                new Intent().setClass(KesoGoApp.getInstance(), GoNewWeibo.class)).setup();
        type(screen.get(), "拍的");
        screen.get().findViewById(R.id.imageView).performClick();
        Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // Item 0 of the chooser asks for the camera.
        choose(0);
        // the camera's part: it writes the photo where it was asked to
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo must be in the file before the result arrives, as a camera writes it before
        // returning.
        java.nio.file.Files.write(new java.io.File(MediaProvider.scanned).toPath(), picture(160, 120));
        // the screen is made anew while the camera is open, and gets its answer (request 101)
        GoNewWeibo compose = screen.recreate().get();
        // The result carries no data, so the recreated screen must find the photo from what it
        // kept.
        shadowOf(compose).callOnActivityResult(101, Activity.RESULT_OK, null);
        send(compose);
        Host.waitFor(() -> "拍的".equals(server.newestStatus().getString("text"))
                && server.newestStatus().containsKey("original_pic"));
    }

    private String titleOf(int id) {
        android.app.Notification notification = shadowOf(notifications()).getNotification(id);
        // Null when no notice with that id is showing.
        return notification == null ? null : shadowOf(notification).getContentTitle().toString();
    }

    /** A token the server does not know: every call is refused, as when it has expired there. */
    private static void refusedToken() {
        // Replaces the session's token with one the server refuses, so later calls fail until
        // signIn runs again.
        com.oblelix.go.engine.AccountHelper.login(new com.oblelix.go.goweibosdk.Oauth2AccessToken("refused", "3600"));
    }

    private GoSend commentOn(String idstr, String text) {
        GoSend comment = compose("kesogo.action.SEND_TYPE_COMMENT", "Kesogo.Intent.Key.STATUS", status(idstr));
        type(comment, text);
        return comment;
    }

    @Test
    public void queueNotifiesSendingSentAndLetsFailuresBeSwipedAway() throws Exception {
        GoSend first = commentOn("2006", "第一条");
        synchronized (server) { // the server answers once the notice is read
            send(first);
            // Holding the lock keeps the send from finishing, so notice 999 can be caught while it
            // still reads as in progress.
            assertEquals("1 条任务发送中...", titleOf(999));
        }
        Host.waitFor(() -> "发送成功".equals(titleOf(1001)));
        // On success notice 1001 reads as sent and notice 999 is gone.
        assertNull(titleOf(999));

        GoSend second = commentOn("2005", "第二条");
        refusedToken();
        send(second);
        Host.waitFor(() -> "发送失败,点击重发".equals(titleOf(1)));
        // A failed job keeps the service running.
        assertFalse(senderStopped());
        // swiped away: the failure is dropped, so the next success lets the queue stop
        shadowOf(notifications()).getNotification(1).deleteIntent.send();
        Host.waitFor(() -> true);
        // Restores a valid token, so the next comment succeeds.
        Host.signIn(1001);
        send(commentOn("2005", "第三条"));
        Host.waitFor(() -> senderStopped());
    }

    @Test
    public void failedSendIsResentFromItsNotice() throws Exception {
        GoSend comment = commentOn("2006", "重发的评论");
        refusedToken();
        send(comment);
        Host.waitFor(() -> "发送失败,点击重发".equals(titleOf(1)));
        Host.signIn(1001);
        // Firing the notice's contentIntent starts the service again; runSender delivers that
        // start.
        shadowOf(notifications()).getNotification(1).contentIntent.send();
        runSender();
        // Searches the raw text of the comments array, because the resent comment's position is
        // not fixed.
        Host.waitFor(() -> commentsOf("2006").getString("comments").contains("重发的评论"));
        Host.waitFor(() -> senderStopped());
    }
}
