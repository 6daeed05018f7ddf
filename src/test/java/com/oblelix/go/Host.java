package com.oblelix.go;

/**
 * The host's part of a start under Robolectric. On Android every package of the framework and
 * the libraries is defined before the app runs; on the JVM HoloEverywhere's
 * Package.getPackage() calls find them only once a class of each has been loaded.
 */
public final class Host {
    public static void preload() {
        Class<?>[] preload = { android.webkit.WebView.class, android.support.v4.view.ViewPager.class,
                org.holoeverywhere.widget.TextView.class };
    }
}
