/*
 * Builds Weibo API requests and sends them asynchronously: each public method refreshes the stored
 * OAuth token, puts an access_token plus endpoint-specific fields into a new WeiboParameters
 * bundle, joins a base server prefix with a relative path, and hands both to
 * AsyncWeiboRunner.request with GET or POST. Results come back only through the caller's
 * RequestListener, because no method returns data. One shared instance, created lazily by
 * getInstance, holds the Context used for toasts and the current token. getAccessToken is the one
 * call that skips the token refresh, since it is how a token is obtained.
 */
package com.oblelix.go.engine;

import android.content.Context;
import android.text.TextUtils;

import com.oblelix.go.engine.keeper.AccessTokenKeeper;
import com.oblelix.go.goweibosdk.Oauth2AccessToken;
import com.oblelix.go.goweibosdk.WeiboParameters;
import com.oblelix.go.goweibosdk.net.AsyncWeiboRunner;
import com.oblelix.go.goweibosdk.net.RequestListener;

import org.holoeverywhere.widget.Toast;

/**
 * Thin wrapper that builds one WeiboParameters bundle per Weibo endpoint and hands it to
 * AsyncWeiboRunner; results arrive only through the supplied listener.
 */
public class WeiboAPIHelper {

	/**
	 * Page sizes sent as the count parameter; the int is turned into text with + "", so 25 becomes
	 * "25".
	 */
	public static final int HOME_TIMELINE_COUNT = 25;
	public static final int HOME_TIMELINE_OFFLINE_COUNT = 100;
	public static final int COMMENTS_COUNT = 25;
	public static final int USER_TIMELINE_COUNT = 25;
	public static final int USER_FAVORITES_COUNT = 25;
	public static final int MENTIONS_COUNT = 25;

	// URL
	private static final String WEIBO_SERVER = System.getProperty("weibo.server", "https://api.weibo.com/") + "2/";
	/**
	 * Reads the same weibo.server property as WEIBO_SERVER, so when that property is set both
	 * bases resolve to the same host, each with "2/" appended.
	 */
	private static final String REMIND_SERVER = System.getProperty("weibo.server", "https://rm.api.weibo.com/") + "2/";

	/**
	 * The token endpoint sits outside the "2/" prefix, so it is built from the property directly
	 * instead of from WEIBO_SERVER.
	 */
	private static final String URL_ACCESS_TOKEN = System.getProperty("weibo.server", "https://api.weibo.com/") + "oauth2/access_token";
	/**
	 * Paths from here on are relative and only become full URLs when a method prefixes them with
	 * WEIBO_SERVER.
	 */
	private static final String URL_WEIBO_COMMENTS = "comments/show.json";
	private static final String URL_WEIBO_REPOSTS = "statuses/repost_timeline.json";
	private static final String URL_UPDATE = "statuses/update.json";
	private static final String URL_UPLOAD = "statuses/upload.json";
	private static final String URL_HOME_TIMELINE = "statuses/home_timeline.json";
	private static final String URL_USER_TIMELINE = "statuses/user_timeline.json";
	private static final String URL_USER_DETAILS = "users/show.json";
	private static final String URL_USER_FAVORITES = "favorites.json";
	private static final String URL_USER_FOLLOWS = "friendships/friends.json";
	private static final String URL_USER_FANS = "friendships/followers.json";
	private static final String URL_SHOW = "statuses/show.json";
	private static final String URL_DESTROY_STATUS = "statuses/destroy.json";
	private static final String URL_FAVORITES_CREATE = "favorites/create.json";
	private static final String URL_FAVORITES_DESTROY = "favorites/destroy.json";
	private static final String URL_COMMENTS_CREATE = "comments/create.json";
	private static final String URL_COMMENTS_DESTROY = "comments/destroy.json";
	private static final String URL_COMMENTS_REPLY = "comments/reply.json";
	private static final String URL_REPOST = "statuses/repost.json";
	/**
	 * Already absolute: unreadCount and setCount use these two as they are, with no WEIBO_SERVER
	 * prefix.
	 */
	private static final String URL_UNREAD_COUNT = REMIND_SERVER
			+ "remind/unread_count.json";
	private static final String URL_SET_COUNT = REMIND_SERVER
			+ "remind/set_count.json";
	private static final String URL_FRIENDSHIPS_DESTROY = "friendships/destroy.json";
	private static final String URL_FRIENDSHIPS_CREATE = "friendships/create.json";
	private static final String URL_FRIENDSHIPS_GROUPS = "friendships/groups.json";
	private static final String URL_EMOTIONS = "emotions.json";
	private static final String URL_GET_UID = "account/get_uid.json";
	private static final String URL_COMMENTS_TO_ME = "comments/to_me.json";
	private static final String URL_COMMENTS_BY_ME = "comments/by_me.json";
	private static final String URL_COMMENTS_MENTIONS = "comments/mentions.json";
	private static final String URL_MENTIONS = "statuses/mentions.json";
	// other
	private static String APP_KEY = "YOUR_APP_KEY";
	private static String REDIRECT_URL = "http://www.google.com.hk";

	/**
	 * Passed as the method argument of AsyncWeiboRunner.request; reads go as GET and changes as
	 * POST.
	 */
	private static final String HTTP_POST = "POST";
	private static final String HTTP_GET = "GET";
	/**
	 * Replaced by checkToken before almost every request, so a token saved by AccessTokenKeeper
	 * after construction is picked up on the next call.
	 */
	private Oauth2AccessToken accessToken;
	private Context context;

	private static final int WEIBO_REPOSTS_COUNT = 25;

	private static final int USER_FANS_COUNT = 25;
	private static final int USER_FOLLOWS_COUNT = 25;

	/**
	 * Holds the single helper; the Context passed on the first getInstance call is the one it
	 * keeps.
	 */
	private static WeiboAPIHelper instance;

	/**
	 * Creates the helper only when none exists; later calls return it and ignore the Context they
	 * pass.
	 */
	public static WeiboAPIHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WeiboAPIHelper(context);
		}
		return instance;
	}

	

	/**
	 * Loads the stored access token.
	 */
	private WeiboAPIHelper(Context context) {
		// Kept only for showing toasts in checkToken.
		this.context = context;
		accessToken = AccessTokenKeeper.readAccessToken();
	}

	/**
	 * Re-reads the token so each request uses the latest saved one; when the session is invalid it
	 * shows a long toast asking the user to authorize again, but it does not stop the caller, so
	 * the request still goes out with that token.
	 */
	private void checkToken(){
		accessToken = AccessTokenKeeper.readAccessToken();
		if(!accessToken.isSessionValid()){
			Toast.makeText(context,"授权过期,请重新授权", Toast.LENGTH_LONG).show();
		}
	}
	
	// *************************外部直接调用方法**************************

	public void getUID(RequestListener listener) {
		// Uses the shared request pattern, and also sends the app key as source.
		checkToken();
		String url = WEIBO_SERVER + URL_GET_UID;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("source", APP_KEY);

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Exchanges an authorization code for a token by POSTing client id, client secret, grant type,
	 * code and redirect URI; it does not call checkToken, and it does not store the returned token
	 * itself, which is left to the listener.
	 */
	public void getAccessToken(String code,
			RequestListener listener) {
		String url = URL_ACCESS_TOKEN;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("client_id", APP_KEY);
		bundle.add("client_secret", "YOUR_CLIENT_SECRET");
		bundle.add("grant_type", "authorization_code");
		bundle.add("code", code);
		bundle.add("redirect_uri", REDIRECT_URL);

		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Unlike the other timeline calls, the page size comes from the caller as a string; a null
	 * max_id omits the field and asks for the newest page, while a value asks for the page at or
	 * below that id.
	 */
	public void getHomeTimeline(String max_id, String count,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_HOME_TIMELINE;

		WeiboParameters bundle = new WeiboParameters();

		bundle.add("access_token", accessToken.getToken());
		bundle.add("count", count);
		if (max_id != null) {
			bundle.add("max_id", max_id);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * A null uid leaves out the uid field; trim_user is sent as "0" on every call.
	 */
	public void getUserTimeline(String uid, String max_id,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_USER_TIMELINE;

		WeiboParameters bundle = new WeiboParameters();

		bundle.add("access_token", accessToken.getToken());
		if (uid != null) {
			bundle.add("uid", uid);
		}
		bundle.add("count", USER_TIMELINE_COUNT + "");
		bundle.add("trim_user", "0");
		if (max_id != null) {
			bundle.add("max_id", max_id);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Comments for one post, where id is that post's id and is always added; max_id pages back the
	 * same way as in getHomeTimeline.
	 */
	public void getWeiboComments(String id, String max_id,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_WEIBO_COMMENTS;

		WeiboParameters bundle = new WeiboParameters();

		bundle.add("access_token", accessToken.getToken());
		bundle.add("count", COMMENTS_COUNT + "");
		bundle.add("id", id);
		if (max_id != null) {
			bundle.add("max_id", max_id);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Same shape as getWeiboComments, but on the repost timeline with its own page size.
	 */
	public void getWeiboReposts(String id, String max_id,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_WEIBO_REPOSTS;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("count", WEIBO_REPOSTS_COUNT + "");
		bundle.add("id", id);
		if (max_id != null) {
			bundle.add("max_id", max_id);
		}
		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Each non-null identifier is added, so both, one or neither may be sent; with both null only
	 * the token goes out.
	 */
	public void getUser(String uid, String screen_name,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_USER_DETAILS;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		if (uid != null) {
			bundle.add("uid", uid);
		}
		if (screen_name != null) {
			bundle.add("screen_name", screen_name);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Shortcut that fills in the default page size of 25.
	 */
	public void getFollows(String uid, String cursor,
			RequestListener listener) {
		getFollows(uid, cursor, USER_FOLLOWS_COUNT, listener);
	}

	/**
	 * A null or empty uid is left out; cursor is added unchecked, and count is passed as an int
	 * here, whereas getFans converts it to text first.
	 */
	public void getFollows(String uid, String cursor, int count,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_USER_FOLLOWS;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		if (!TextUtils.isEmpty(uid)) {
			bundle.add("uid", uid);
		}
		bundle.add("count", count);
		bundle.add("cursor", cursor);
		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Shortcut that fills in the default page size of 25.
	 */
	public void getFans(String uid, String cursor,
			RequestListener listener) {
		getFans(uid, cursor, USER_FANS_COUNT, listener);
	}

	/**
	 * Unlike getFollows, uid is always added, even when null or empty.
	 */
	public void getFans(String uid, String cursor, int count,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_USER_FANS;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("uid", uid);
		bundle.add("count", count + "");
		bundle.add("cursor", cursor);
		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Pages by page number rather than max_id, and always adds page.
	 */
	public void getFavorites(String page, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_USER_FAVORITES;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("count", USER_FAVORITES_COUNT + "");
		bundle.add("page", page);

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Comments received; pages with max_id like the timelines.
	 */
	public void getCommentsToMe(String max_id, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_COMMENTS_TO_ME;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("count", COMMENTS_COUNT + "");
		if (max_id != null) {
			bundle.add("max_id", max_id);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Comments written by the user; same paging as getCommentsToMe.
	 */
	public void getCommentsByMe(String max_id, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_COMMENTS_BY_ME;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("count", COMMENTS_COUNT + "");
		if (max_id != null) {
			bundle.add("max_id", max_id);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Comments that mention the user, paged with max_id.
	 */
	public void getCommentsMentions(String max_id,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_COMMENTS_MENTIONS;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("count", COMMENTS_COUNT + "");
		if (max_id != null) {
			bundle.add("max_id", max_id);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Posts that mention the user; the page size is COMMENTS_COUNT.
	 */
	public void getMentions(String max_id, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_MENTIONS;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("count", COMMENTS_COUNT + "");
		if (max_id != null) {
			bundle.add("max_id", max_id);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Posts text, and a location only when one is given: a null or empty lat or lon is skipped,
	 * and each is checked separately, so one can be sent without the other; longitude goes under
	 * the key "long".
	 */
	public void update(String status, String lat, String lon,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_UPDATE;

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("status", status);
		if (!TextUtils.isEmpty(lon)) {
			bundle.add("long", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}

		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Same as update plus pic, which is passed as a string value and added without a check.
	 */
	public void upload(String status, String pic, String lat, String lon,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_UPLOAD;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("status", status);
		bundle.add("pic", pic);
		if (!TextUtils.isEmpty(lon)) {
			bundle.add("long", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Deletes a post by id with POST.
	 */
	public void statusDestroy(String id, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_DESTROY_STATUS;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("id", id);
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Deletes a comment; the comment id goes under cid, not id.
	 */
	public void commentDestroy(String cid,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_COMMENTS_DESTROY;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("cid", cid);
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Adds a post to favorites by id.
	 */
	public void favoritesCreate(String id, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_FAVORITES_CREATE;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("id", id);
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Removes a post from favorites by id.
	 */
	public void favoritesDestroy(String id, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_FAVORITES_DESTROY;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("id", id);
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * id is the post being commented on; comment_ori is sent only when non-null.
	 */
	public void commentsCreate(String comment, String id,
			String comment_ori, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_COMMENTS_CREATE;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("id", id);
		bundle.add("comment", comment);
		if (comment_ori != null) {
			bundle.add("comment_ori", comment_ori);
		}
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Needs both the post id and the id of the comment being answered (cid); comment_ori is
	 * optional as in commentsCreate.
	 */
	public void commentsReply(String comment, String cid, String id,
			String comment_ori, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_COMMENTS_REPLY;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("id", id);
		bundle.add("cid", cid);
		bundle.add("comment", comment);
		if (comment_ori != null) {
			bundle.add("comment_ori", comment_ori);
		}
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * status is the repost text and id the original post; is_comment is left out when null.
	 */
	public void repost(String status, String id, String is_comment,
			RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_REPOST;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("status", status);
		bundle.add("id", id);
		if (is_comment != null) {
			bundle.add("is_comment", is_comment);
		}
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Goes to the remind server URL as it stands, with GET, and always adds uid.
	 */
	public void unreadCount(String uid, RequestListener listener) {
		checkToken();
		String url = URL_UNREAD_COUNT;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("uid", uid);
		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Resets the unread counter of the given type.
	 * 
	 * @param type
	 *            the kind of counter to reset
	 * @param listener
	 */
	public void setCount(String type, RequestListener listener) {
		// Same remind server base as unreadCount, but sent with POST.
		checkToken();
		String url = URL_SET_COUNT;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("type", type);
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Unfollows the user with this uid.
	 */
	public void friendshipsDestroy(String uid, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_FRIENDSHIPS_DESTROY;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("uid", uid);
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Follows the user with this uid.
	 */
	public void friendshipsCreate(String uid, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_FRIENDSHIPS_CREATE;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("uid", uid);
		AsyncWeiboRunner.request(url, bundle, HTTP_POST, listener);
	}

	/**
	 * Sends only the token; there are no paging or filter fields.
	 */
	public void friendshipsGroups(RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_FRIENDSHIPS_GROUPS;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * The type field is always "face"; nothing in this method varies it.
	 */
	public void emotions(RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_EMOTIONS;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("type", "face");
		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

	/**
	 * Fetches one post by id with GET.
	 */
	public void show(String id, RequestListener listener) {
		checkToken();
		String url = WEIBO_SERVER + URL_SHOW;
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", accessToken.getToken());
		bundle.add("id", id);
		AsyncWeiboRunner.request(url, bundle, HTTP_GET, listener);
	}

}
