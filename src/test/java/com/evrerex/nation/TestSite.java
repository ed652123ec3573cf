/*
 * Helpers the Robolectric tests share: start brings up SiteStub and routes the JVM's HTTP through
 * it, insert writes posts straight into NationProvider, and waitFor polls while letting the main
 * looper run. Callers stop the returned server themselves.
 */
package com.evrerex.nation;

import static org.junit.Assert.fail;

import stubs.SiteStub;

import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Test helpers: the site's stand-in, posts stored through the provider, and waiting for work that
 * the app hands to its own threads.
 */
public final class TestSite {

    /** Starts the stand-in and points the JVM's HTTP proxy at it, as a device's network would. */
    public static SiteStub start() throws IOException {
        // Port 0 lets the OS choose a free port, which getPort then reports for the proxy setting.
        SiteStub stub = new SiteStub(new File("stubs/articles.txt"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
        return stub;
    }

    /** A picture the stand-in serves. */
    public static String picture(int article) {
        return SiteStub.image("http://pictures.invalid", article);
    }

    public static Uri insert(Uri category, String title, long date, String content) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("description", "About " + title);
        // Spaces become hyphens to keep the title usable as a URL path.
        cv.put("link", "http://example.invalid/" + title.replace(' ', '-'));
        cv.put("date", date);
        cv.put("content", content);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(category, cv);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 25 ms sleep make the ten seconds; idling each round runs callbacks that
        // other threads posted.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        fail("condition not met in time");
    }
}
