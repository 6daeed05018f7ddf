/*
 * Checks the beans and DBOperation as a round trip: JSON in the API's shape is parsed into beans,
 * saved into the cache database, read back and parsed again, and the fields the adapters show are
 * compared. It also checks that AccountHelper keeps the signed-in account in the database and the
 * keepers, and how CheckInput counts post length. The fixtures are fastjson text with single
 * quotes and nest the user and status fixtures inside each other. Host.boot runs before every
 * test, but its server is not used here.
 */
package com.oblelix.go;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.oblelix.go.bean.Comment;
import com.oblelix.go.bean.Emotion;
import com.oblelix.go.bean.Favorite;
import com.oblelix.go.bean.Group;
import com.oblelix.go.bean.Status;
import com.oblelix.go.bean.User;
import com.oblelix.go.database.DBOperation;
import com.oblelix.go.engine.AccountHelper;
import com.oblelix.go.engine.keeper.AccessTokenKeeper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.engine.utils.CheckInput;
import com.oblelix.go.goweibosdk.Oauth2AccessToken;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beans and DBOperation as the adapters use them: API JSON in, cache rows back out. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * A complete user; stored with verified true and verified_type 0, it reads back with
     * verified_type 1.
     */
    static final String USER_A = "{'id':11,'idstr':'11','screen_name':'张三','name':'张三','province':'11','city':'1',"
            + "'profile_image_url':'http://h/a.jpg','avatar_large':'http://h/a_l.jpg','gender':'m','followers_count':5,"
            + "'following':true,'verified':true,'verified_type':0,'created_at':'Tue May 31 17:46:55 +0800 2011'}";
    /**
     * A bare user with no gender, location or picture; verified false with verified_type -1 reads
     * back as 0.
     */
    static final String USER_B = "{'id':12,'screen_name':'bob','name':'bob','verified':false,'verified_type':-1}";
    /**
     * A repost by USER_A of a status by USER_B with three picture sizes; its source is an HTML
     * anchor whose text, Web, is what getSource returns.
     */
    static final String REPOST = "{'created_at':'Wed Jun 01 00:50:25 +0800 2011','id':102,'idstr':'102','mid':'102',"
            + "'text':'转发 @bob #话题#','source':'<a href=\"http://x\">Web</a>','favorited':true,'reposts_count':1,"
            + "'comments_count':2,'user':" + USER_A + ",'retweeted_status':{'created_at':'Tue May 31 17:46:55 +0800 2011',"
            + "'id':101,'idstr':'101','text':'原文','thumbnail_pic':'http://h/t.jpg','bmiddle_pic':'http://h/m.jpg',"
            + "'original_pic':'http://h/o.jpg','user':" + USER_B + "}}";
    /**
     * A status with no pictures and no retweet, whose source is plain text.
     */
    static final String PLAIN = "{'created_at':'Wed Jun 01 00:50:25 +0800 2011','id':103,'idstr':'103','text':'no picture',"
            + "'source':'网页','user':" + USER_B + "}";

    /**
     * One DBOperation per test instance, built on the app's cache database.
     */
    private final DBOperation db = new DBOperation(KesoGoApp.getInstance());

    @Before
    public void setUp() {
        Host.boot();
    }

    @Test
    public void timelineRoundTripKeepsRepostPicturesAndIds() {
        List<Status> statuses = Status.constructStatuses("{'statuses':[" + REPOST + "," + PLAIN + "]}");
        db.saveTimeline(statuses);
        Cursor cursor = db.readStatuses("timeline");
        // Rows come back in the order they were saved: the repost first, then the plain status.
        List<Status> back = Status.constructStatuses(cursor, 1);

        assertEquals(2, back.size());
        Status repost = back.get(0);
        assertEquals("102", repost.getIdstr());
        assertEquals("Web", repost.getSource());
        assertTrue(repost.isFavorited());
        assertEquals(2, repost.getComments_count());
        assertEquals("张三", repost.getUser().getName());
        assertEquals(1, repost.getUser().getVerified_type());
        assertTrue(repost.getUser().isFollowing());
        java.util.TimeZone local = java.util.TimeZone.getDefault();
        // created_at is in +0800 and createdAt formats in the default time zone, so that zone is
        // fixed to GMT+8 to read 17:46 and restored afterwards for other tests.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+08:00"));
        try {
            assertEquals("2011-05-31 17:46", repost.getRetweeted_status().getTime().createdAt());
        } finally {
            java.util.TimeZone.setDefault(local);
        }
        assertEquals("http://h/o.jpg", repost.getRetweeted_status().getOriginal_pic());
        assertEquals("bob", repost.getRetweeted_status().getUser().getName());
        assertEquals(0, repost.getRetweeted_status().getUser().getVerified_type());

        Status plain = back.get(1);
        assertFalse(plain.isRetweetedStatus());
        // Pictures absent from the JSON read back as null, not as empty strings.
        assertNull(plain.getThumbnail_pic());
        assertNull(plain.getBmiddle_pic());
        assertFalse(plain.isFavorited());
        assertEquals("网页", plain.getSource());
    }

    @Test
    public void commentsRoundTripWithReplyAndStatus() {
        String reply = "{'created_at':'Wed Jun 01 00:50:25 +0800 2011','id':201,'text':'first','user':" + USER_B + "}";
        String json = "{'comments':[{'created_at':'Wed Jun 01 00:50:25 +0800 2011','id':202,'text':'回复 @bob',"
                + "'source':'<a href=\"x\">Web</a>','user':" + USER_A + ",'status':" + REPOST + ",'reply_comment':" + reply + "}]}";
        // One comment holding a reply and a status that is itself a repost, so three levels must
        // survive the save.
        db.saveComment(Comment.constructComments(json));

        List<Comment> back = Comment.constructComments(db.readComment());
        Comment comment = back.get(0);
        assertEquals(202, comment.getId());
        assertEquals("张三", comment.getUser().getName());
        assertEquals(201, comment.getReply_comment().getId());
        assertEquals("102", comment.getStatus().getIdstr());
        // The text of the status nested inside the comment's status is still there.
        assertEquals("原文", comment.getStatus().getRetweeted_status().getText());
    }

    @Test
    public void usersEmotionsAndGroupsRoundTrip() {
        db.saveUsers(User.constructUsers("{'users':[" + USER_A + "," + USER_B + "],'next_cursor':0}"), "follow_user");
        List<User> users = User.constructUsers(db.readUsers("follow_user"), true);
        // The pinyin is derived from the name 张三 while the cached users are read.
        assertEquals("zhangsan", users.get(0).getPinyin());
        assertEquals("m", users.get(0).getGender());
        // USER_B has no gender and reads back as n; with no province or city its location is null.
        assertEquals("n", users.get(1).getGender());
        assertNull(users.get(1).getLocation());

        db.saveEmotions(Emotion.constructEmotions("[{'phrase':'[哈哈]','url':'http://h/e.gif','hot':true,'category':''},"
                + "{'phrase':'[兔子]','url':'http://h/r.gif','category':'兔子'}]"));
        // Without a category only emotions whose category is empty come back: [哈哈] but not [兔子];
        // naming 兔子 picks the other one.
        List<Emotion> defaults = Emotion.constructEmotions(db.readEmotion(null));
        assertEquals(1, defaults.size());
        assertEquals("[哈哈]", defaults.get(0).getPhrase());
        assertTrue(defaults.get(0).isHot());
        assertEquals("[兔子]", Emotion.constructEmotions(db.readEmotion("兔子")).get(0).getPhrase());

        db.saveGroups(Group.constructGroups("{'lists':[{'id':301,'name':'同学','member_count':7}],'total_number':1}"));
        Group group = Group.constructGroups(db.readGroups()).get(0);
        assertEquals("同学", group.getName());
        assertEquals(7, group.getMember_count());
        // A mode absent from the JSON reads back as null.
        assertNull(group.getMode());
    }

    @Test
    public void loginKeepsAccountInDbAndKeepers() {
        User user = new User(com.alibaba.fastjson.JSON.parseObject(USER_A));
        Oauth2AccessToken token = new Oauth2AccessToken("tok", "3600");
        // Saving a user together with a token marks that account as signed in.
        assertTrue(AccountHelper.login(KesoGoApp.getInstance(), user, token));

        assertEquals("张三", AccountHelper.getLoginAccount(KesoGoApp.getInstance()).getScreen_name());
        assertEquals(11, AccountKeeper.readUID(KesoGoApp.getInstance()));
        assertTrue(AccessTokenKeeper.readAccessToken().isSessionValid());
        // the kept account comes back from its row
        AccountKeeper.clear(KesoGoApp.getInstance());
        AccessTokenKeeper.clear();
        AccountHelper.loadLoginAccount(KesoGoApp.getInstance());
        assertEquals(11, AccountKeeper.readUID(KesoGoApp.getInstance()));
        assertEquals(token.getExpiresTime(), AccessTokenKeeper.readAccessToken().getExpiresTime());

        // After logout there is no account and the kept token is no longer valid.
        assertTrue(AccountHelper.logout(KesoGoApp.getInstance()));
        assertNull(AccountHelper.getLoginAccount(KesoGoApp.getInstance()));
        assertFalse(AccessTokenKeeper.readAccessToken().isSessionValid());
    }

    @Test
    public void favoriteMarksItsStatusAndReadsTags() {
        // the second favourite comes without its status and is left out
        List<Favorite> favorites = Favorite.constructFavorites("{'favorites':[{'favorited_time':'Wed Jun 01 00:50:25 +0800 2011',"
                + "'status':" + PLAIN + ",'tags':[{'id':1,'tag':'t','count':2}]},{'favorited_time':'Wed Jun 01 00:50:25 +0800 2011'}]}");
        // Only the favourite that has a status is kept.
        assertEquals(1, favorites.size());
        // PLAIN has no favorited field, yet its status reads as favourited because it came through
        // a favourite.
        assertTrue(favorites.get(0).getStatus().isFavorited());
        assertEquals("t", favorites.get(0).getTags().get(0).getTag());
        db.saveFavorites(favorites);
        // The favourite is saved to and read from the favorites rows, keeping its status id 103.
        assertEquals("103", Favorite.constructFavorites(db.readStatuses("favorites")).get(0).getStatus().getIdstr());
    }

    @Test
    public void weiboLengthCountsTwoAsciiAsOne() {
        CheckInput check = new CheckInput();
        // Each wide character counts as one unit and ASCII characters count half, rounded up: a =
        // 1, 中a = 1 + 1 = 2.
        assertEquals(1, check.getWeibolength("a"));
        assertEquals(2, check.getWeibolength("中a"));
        StringBuilder cjk = new StringBuilder();
        for (int i = 0; i < 140; i++) cjk.append('字');
        // 140 wide characters fill the limit exactly; one more ASCII letter makes 141 and fails.
        assertTrue(check.checkWeibolength(cjk.toString()));
        assertTrue(check.checkWeibolength(cjk + "a") == false);
        StringBuilder ascii = new StringBuilder();
        for (int i = 0; i < 280; i++) ascii.append('a');
        // 280 ASCII characters are 140 units and pass; 281 round up to 141 and fail.
        assertTrue(check.checkWeibolength(ascii.toString()));
        assertFalse(check.checkWeibolength(ascii + "a"));
    }
}
