/*
 * Resolves both the launcher activity and the refresh service from the intents the app itself
 * produces and loads them by reflection. So the run follows what the manifest and the menu really
 * start. The refresh runs synchronously, and the test then waits for the first row's picture
 * before drawing the window into a bitmap.
 */
package com.evrerex.nation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import stubs.SiteStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would: the manifest's launcher activity opens with the site's
 * stand-in up, the shown category is refreshed from its menu, and the window is saved as
 * target/start.png. Not part of the test run: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SiteStub site = TestSite.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The service start is polled for, as the menu may post it rather than start it at once.
        TestSite.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent refresh = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Class.forName(refresh.getComponent().getClassName())
                .asSubclass(android.app.IntentService.class), refresh).create().handleIntent();
        final ListView list = ((ListFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0")).getListView();
        // Rows can appear before their pictures are set, so the wait is on the first row's
        // drawable, not just on the row count.
        TestSite.waitFor(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(0).findViewById(R.id.imageViewRow)).getDrawable() != null);

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, where Maven keeps target; quality 100 is
        // ignored for lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main screen is in target/start.png");
        site.stop();
    }
}
