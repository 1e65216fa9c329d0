/*
 * Launches the app's launcher activity and draws its window into a bitmap. It then starts the live
 * wallpaper through WallpaperHost, makes it visible and lets it run for 500 ms. Both pictures are
 * saved as PNG files under target, relative to the working directory, and their paths are printed.
 * The activity class comes from the launch intent, so the shot follows whatever the manifest marks
 * as the launcher.
 */
package com.jalletix.flowerslivewallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import host.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (see README): runs the app under Robolectric, saves the settings screen and a frame of
 * the live wallpaper as PNG files under target/ and prints where they are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by name from the launch intent; the cast to an Activity class is
        // unchecked, which is why the warning is suppressed.
        Activity settings = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // Posted work must run before drawing, or the shot can miss views that are set up late.
        ShadowLooper.idleMainLooper();
        View screen = settings.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, so this relies on setup() having laid out
        // the window.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        save(shot, "settings.png");

        WallpaperHost host = new WallpaperHost(context);
        host.engine.onVisibilityChanged(true);
        // About 500 ms of frames let the flowers move; host.screen keeps the last frame because
        // every canvas the engine locks draws into it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        save(host.screen, "wallpaper.png");
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist there.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
