package com.oblelix.go;

import android.app.Activity;

import com.oblelix.go.activities.LetUsGo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as Android would. It starts the Weibo stand-in,
 * boots KesoGoApp and the launcher LetUsGo, follows each activity that the last one opens, and
 * writes a screenshot of every screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() {
        Host.boot();
        Activity screen = Robolectric.buildActivity(LetUsGo.class).setup().get();
        while (screen != null) {
            Host.screenshot(screen, screen.getClass().getSimpleName());
            System.out.println("Start reached " + screen.getClass().getName());
            screen = Host.follow(screen);
        }
    }
}
