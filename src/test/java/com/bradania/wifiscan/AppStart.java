/*
 * Walks through at most ten screens. Each pass builds the activity named by the previous start
 * intent. It then idles the main looper until that screen starts another activity or 10 s pass,
 * and prints the visible text tree. Finally it draws the decor view into a PNG named with the
 * screen's number and class.
 */
package com.bradania.wifiscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start command (README): runs the app from its launcher activity under Robolectric, the app's host,
 * with the stub server up; follows each screen the app opens, prints its visible text and writes a PNG
 * of it to target/screens/. Not part of the test suite (run by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The stub server comes up before any screen, so the app's first requests find it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // what the merged manifest's startup provider does on a device
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        File dir = new File("target/screens");
        // Creates target/screens and any missing parents; if the folder already exists, files in
        // it are overwritten by name.
        dir.mkdirs();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Stops when a screen starts nothing or after the tenth screen, so screens that keep
        // opening each other cannot loop forever.
        for (int n = 1; next != null && n <= 10; n++) {
            // The class comes from the intent's component, and setup() takes the activity through
            // create, start, resume and visible.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Cleared, so the inner loop notices only a start made by this screen.
            next = null;
            // the main looper runs until the screen opens another one, or for 10 s
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app).getNextStartedActivity();
                Thread.sleep(100);
            }
            // One more idle lets pending main-looper work finish before the screen is printed and
            // drawn.
            shadowOf(Looper.getMainLooper()).idle();
            String name = n + "-" + screen.getClass().getSimpleName();
            System.out.println("== " + name);
            View root = screen.getWindow().getDecorView();
            print(root);
            // Width and height are at least 1, because createBitmap rejects zero sizes, as with a
            // view that was never laid out.
            Bitmap png = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(png));
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                // Quality 100 has no effect, since PNG is lossless.
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Disabled text views are marked, so inactive controls show in the dump.
            System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
