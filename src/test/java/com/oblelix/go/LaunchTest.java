/*
 * Checks where the launch activity sends the user, depending on whether a token was saved before
 * it starts. Both tests boot the host first and then follow the activity that LetUsGo starts. One
 * test covers the case with no sign-in: it also checks the stored display width and the login
 * button. The other signs in as user 1001 and waits for timeline rows.
 */
package com.oblelix.go;

import static org.junit.Assert.*;

import android.view.View;

import com.oblelix.go.activities.GoLogin;
import com.oblelix.go.activities.LetUsGo;
import com.oblelix.go.activities.falls.GoFalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the launcher routes by the saved token. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Before
    public void setUp() {
        Host.boot();
    }

    @Test
    public void withoutTokenOpensSignIn() {
        // Starting LetUsGo with no sign-in must finish it and hand over to GoLogin, which is the
        // activity Host.follow returns.
        LetUsGo letUsGo = Robolectric.buildActivity(LetUsGo.class).setup().get();
        GoLogin login = Host.follow(letUsGo);
        assertNotNull(login);
        assertTrue(letUsGo.isFinishing());
        // The launcher also records the screen width, and it must equal the width Android reports.
        assertEquals(letUsGo.getResources().getDisplayMetrics().widthPixels,
                com.oblelix.go.engine.keeper.DeviceParametersKeeper.readDisplayWidth());
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_login).getVisibility());
    }

    @Test
    public void withTokenOpensTimelineFromStandIn() {
        Host.signIn(1001);
        LetUsGo letUsGo = Robolectric.buildActivity(LetUsGo.class).setup().get();
        GoFalls falls = Host.follow(letUsGo);
        assertNotNull(falls);
        android.widget.ListView list = (android.widget.ListView) falls.findViewById(android.R.id.list);
        // The list's adapter counts more than two entries only once statuses have arrived, so the
        // wait gives the timeline time to load before the screenshot.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        Host.screenshot(falls, "GoFalls");
    }
}
