package com.oblelix.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.AccountHelper;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.goweibosdk.Oauth2AccessToken;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.net.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.WeiboServer;

/**
 * The host's part of a start under Robolectric, shared by the tests and the start. On Android
 * every package of the framework and the libraries is defined before the app runs; on the JVM
 * HoloEverywhere's Package.getPackage() calls find them only once a class of each has been
 * loaded. The Weibo stand-in is started on loopback and the settings point the app at it,
 * before any app class that reads them is loaded.
 */
public final class Host {
    public static WeiboServer boot() {
        Class<?>[] preload = { android.webkit.WebView.class, android.support.v4.view.ViewPager.class,
                org.holoeverywhere.widget.TextView.class };
        // Android grants the manifest's install-time permissions before the app runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // The device: an empty mounted SD card with room to spare, on Wi-Fi.
        delete(Constants.CACHE_BASE_PATH.getParentFile());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                1 << 20, 1 << 19, 1 << 19);
        wifi(true);
        // Android's WebView allows CookieSyncManager.getInstance() once one is built; Robolectric's does not.
        android.webkit.CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        try {
            WeiboServer server = WeiboServer.start();
            System.setProperty("weibo.server", server.getBase());
            System.setProperty("umeng.server", server.getBase() + "umeng/");
            server.reset();
            return server;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
            files[i].delete();
        }
    }

    /** Turns Wi-Fi on or off; mobile data stays off. */
    public static void wifi(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                on ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                on ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("condition not met in time");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the activity that the given one asked for, as Android would; null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            return null;
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A frame as the display draws it, with the frame's time for the animations. */
    private static void drawFrame(View root, Bitmap bitmap) {
        try {
            java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(root);
            java.lang.reflect.Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, android.os.SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        dropEndedDisappearingChildren(root);
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
    }

    /**
     * Robolectric runs a view animation to its end at once and clears it; a view removed while
     * it animated then stays among its parent's disappearing children, which the display would
     * have let go when the animation ended.
     */
    private static void dropEndedDisappearingChildren(View view) {
        if (!(view instanceof android.view.ViewGroup))
            return;
        try {
            java.lang.reflect.Field field = android.view.ViewGroup.class.getDeclaredField("mDisappearingChildren");
            field.setAccessible(true);
            java.util.List<?> disappearing = (java.util.List<?>) field.get(view);
            if (disappearing != null)
                disappearing.removeIf(child -> ((View) child).getAnimation() == null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            dropEndedDisappearingChildren(((android.view.ViewGroup) view).getChildAt(i));
    }

    /** The first view of the given type in a view tree. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return (T) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The list of a pull-to-refresh list screen. */
    public static android.widget.ListView list(View root) {
        return (android.widget.ListView) root.findViewById(android.R.id.list);
    }

    /** The app's adapter behind that list's header and footer rows. */
    public static com.oblelix.go.widgets.AbsAdapter<?> adapter(View root) {
        return (com.oblelix.go.widgets.AbsAdapter<?>) ((android.widget.HeaderViewListAdapter) list(root).getAdapter())
                .getWrappedAdapter();
    }

    /** The view of a pager's page, as FragmentPagerAdapter tags its fragment. */
    public static View page(android.support.v4.app.FragmentActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    /** The list's scroll listener, its adapter, hears the scroll state change. */
    private static void scrollState(android.widget.ListView list, int state) {
        ((android.widget.AbsListView.OnScrollListener) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
                .onScrollStateChanged(list, state);
    }

    /** The list's scroll listener hears it flung. */
    public static void fling(android.widget.ListView list) {
        scrollState(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING);
    }

    /** A list whose rows came in while it was flung comes to rest at its top: its first row's picture loads. */
    public static void restAtTopLoadsFirstPicture(android.widget.ListView list) {
        android.widget.ImageView photo = (android.widget.ImageView) list.getChildAt(list.getHeaderViewsCount())
                .findViewById(R.id.imageView_photo);
        assertEquals(0, list.getFirstVisiblePosition());
        scrollState(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 400);
    }

    /** A long press on the list's "more" footer, the row after the items, opens no menu. */
    public static void longPressFooter(android.widget.ListView list) {
        int footer = list.getHeaderViewsCount()
                + ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
        list.setSelection(footer);
        waitFor(() -> list.getLastVisiblePosition() >= footer);
        assertFalse(list.showContextMenuForChild(list.getChildAt(footer - list.getFirstVisiblePosition())));
    }

    /** A long press on a row, then a tap on the menu item with this title. */
    public static void longPressAndPick(android.widget.ListView list, View row, String title) {
        assertTrue(list.showContextMenuForChild(row));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView items = find(dialog.getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).equals(title)) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** A finger pulling the list down from its top and letting go. */
    public static void pullDown(android.widget.ListView list) {
        View ptr = (View) list.getParent().getParent();
        long t = android.os.SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40)
            ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 700, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** The text of the latest toast; HoloEverywhere's toasts carry it in their own view. */
    public static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? null : ((android.widget.TextView) toast.getView()).getText().toString();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window (a dialog's, say) into target/screens/NAME.png. */
    public static void screenshot(View root, String name) {
        if (root.getWidth() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Animations move on as the display draws frames: one frame starts them, the next shows their end.
        drawFrame(root, bitmap);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawFrame(root, bitmap);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The browser's part of sign-in: the authorize page's redirect, for the given seed user. */
    public static String authorize(String authorizeUrl) {
        try (InputStream is = new URL(authorizeUrl).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(is.readAllBytes(), "UTF-8"));
            assertTrue(m.find());
            return m.group(1);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Signs a seed user in as GoLogin does: the token exchange, then users/show, then the
     * account kept by AccountHelper.
     */
    public static void signIn(long uid) {
        String base = System.getProperty("weibo.server");
        String redirect = authorize(base + "oauth2/authorize?uid=" + uid + "&redirect_uri=http://www.google.com.hk");
        Call call = new Call();
        WeiboAPIHelper.getInstance(KesoGoApp.getInstance()).getAccessToken(redirect.substring(redirect.indexOf("code=") + 5), call);
        com.alibaba.fastjson.JSONObject json = JSON.parseObject(call.await());
        Oauth2AccessToken token = new Oauth2AccessToken(json.getString("access_token"), json.getString("expires_in"));
        AccountHelper.login(token);
        Call user = new Call();
        WeiboAPIHelper.getInstance(KesoGoApp.getInstance()).getUser(String.valueOf(uid), null, user);
        AccountHelper.login(KesoGoApp.getInstance(), new User(JSON.parseObject(user.await())), token);
    }

    /** A request listener that a test waits on. */
    public static class Call implements RequestListener {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile String response;
        public volatile WeiboException error;
        public volatile IOException ioError;

        @Override
        public void onComplete(String response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onIOException(IOException e) {
            ioError = e;
            done.countDown();
        }

        @Override
        public void onError(WeiboException e) {
            error = e;
            done.countDown();
        }

        /** @return the response body; fails on an error */
        public String await() {
            awaitAny();
            if (response == null)
                throw new AssertionError("request failed: " + (error != null ? error.getStatusCode() + " " + error.getMessage() : ioError));
            return response;
        }

        public Call awaitAny() {
            try {
                assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return this;
        }
    }
}
