/*
 * Drives sign-in on the GoLogin screen under Robolectric. setUp starts the screen, taps the login
 * button and waits for the WebView inside the GoWeiboFragment, which every test needs. Each test
 * then plays the browser's part by handing a redirect URL to the WebView's client, and checks what
 * the screen does with it: stores the account and token and moves on, or shows a toast. The first
 * test recreates the screen midway, so findWebView runs again there.
 */
package com.oblelix.go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.oblelix.go.activities.GoLogin;
import com.oblelix.go.activities.falls.GoFalls;
import com.oblelix.go.engine.AccountHelper;
import com.oblelix.go.engine.keeper.AccessTokenKeeper;
import com.oblelix.go.engine.keeper.AccountKeeper;
import com.oblelix.go.goweibosdk.GoWeiboFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 2: sign-in from the button, through the authorize page, to the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
    /**
     * Kept so the first test can recreate the screen; login and webView are reassigned after that.
     */
    private org.robolectric.android.controller.ActivityController<GoLogin> screen;
    private GoLogin login;
    private WebView webView;

    @Before
    public void setUp() {
        Host.boot();
        screen = Robolectric.buildActivity(GoLogin.class).setup();
        login = screen.get();
        login.findViewById(R.id.button_login).performClick();
        findWebView();
        // The button hides while the authorize page is up; the cancel test expects it visible
        // again afterwards.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.button_login).getVisibility());
    }

    private void findWebView() {
        // Both checks are needed: the fragment can be added before its view exists, and getView()
        // is null until then.
        Host.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag(GoWeiboFragment.TAG) != null
                && login.getSupportFragmentManager().findFragmentByTag(GoWeiboFragment.TAG).getView() != null);
        webView = Host.find(login.getSupportFragmentManager().findFragmentByTag(GoWeiboFragment.TAG).getView(), WebView.class);
    }

    /** The browser's part: the page the WebView was told to load, and the redirect it leads to. */
    private void browse(String redirect) {
        // Robolectric's WebView loads no pages, so the test calls the client directly with the URL
        // a browser would have started on.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
    }

    @Test
    public void signInStoresAccountAndOpensMainScreen() {
        String page = shadowOf(webView).getLastLoadedUrl();
        // The WebView must have been pointed at the authorize endpoint of the server named by the
        // weibo.server property.
        assertTrue(page.startsWith(System.getProperty("weibo.server") + "oauth2/authorize?"));
        // the screen is made anew from its saved state, and loads the same page
        login = screen.recreate().get();
        findWebView();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        browse(Host.authorize(page));
        // GoLogin finishes itself once sign-in completes, so the checks below wait for that first.
        Host.waitFor(() -> login.isFinishing());

        assertEquals(1001, AccountKeeper.readUID(login));
        assertEquals("小明", AccountHelper.getLoginAccount(login).getScreen_name());
        assertTrue(AccessTokenKeeper.readAccessToken().isSessionValid());
        GoFalls falls = Host.follow(login);
        assertNotNull(falls);
        Host.screenshot(falls, "SignedIn");
    }

    @Test
    public void cancelledRedirectShowsToastAndButtonAgain() {
        browse("http://www.google.com.hk?error=access_denied&error_code=21330");
        // Runs the main-thread work the redirect posted, so the toast and the button are in place
        // before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("取消登陆", Host.toast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_login).getVisibility());
        assertFalse(AccessTokenKeeper.readAccessToken().isSessionValid());
    }

    @Test
    public void failedRedirectShowsErrorToast() {
        browse("http://www.google.com.hk?error=invalid_request&error_code=21323");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("登陆异常 : invalid_request", Host.toast());
    }

}
