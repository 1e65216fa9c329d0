/*
 * Starts the live wallpaper through WallpaperHost after writing its settings into the default
 * shared preferences. The tests then drive the engine's visibility, touch, offset and surface
 * callbacks and check flower positions, engine fields, frame counts and pixels. start must run
 * before anything touches host or engine. Time moves only when the main looper is idled, and
 * host.frames counts each canvas the engine posts. Pixel checks count how much of the screen
 * bitmap matches a wallpaper's top-left colour.
 */
package com.jalletix.flowerslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import flowers.bubbles.model.Bubble;
import host.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Native graphics gives Bitmaps real pixels, which share() needs in order to count colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private WallpaperHost host;
    private LiveWallpaperService.LiveWallpaperEngine engine;

    // stores the settings as the settings screen does, then lets the host start the wallpaper
    private void start(String count, String speed, String direction, int wallpaper) throws Exception {
        // The settings are written before the host is built, so they are already in place when the
        // host creates and starts the engine.
        store(count, speed, direction, wallpaper);
        host = new WallpaperHost(context);
        engine = (LiveWallpaperService.LiveWallpaperEngine) host.engine;
    }

    private void store(String count, String speed, String direction, int wallpaper) {
        // The count, speed and direction are strings under the settings screen's keys, and the
        // background is an int under "WALLPAPER", as Gallery stores it. commit() keeps the write
        // synchronous, which the settings-change test relies on when it reads the engine's fields
        // right after storing.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_lp_bubble), count)
                .putString(context.getString(R.string.key_lp_speed), speed)
                .putString(context.getString(R.string.key_lp_direction), direction)
                .putInt("WALLPAPER", wallpaper).commit();
    }

    private static void nextFrame() {
        // Moves the looper clock 10 ms and runs what falls due; the tests count this as exactly
        // one more frame.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    // the share of the frame's pixels that have the colour of the given wallpaper
    private double share(int wallpaper) {
        // The colour looked for is the drawable's top-left pixel, and only exact ARGB matches
        // count.
        int colour = BitmapFactory.decodeResource(context.getResources(), wallpaper).getPixel(0, 0);
        Bitmap frame = host.screen;
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int count = 0;
        for (int pixel : pixels) {
            count += pixel == colour ? 1 : 0;
        }
        // The result is a fraction from 0 to 1: for example, 900 matching pixels out of 1000 gives
        // 0.9.
        return count / (double) pixels.length;
    }

    @Test
    public void drawsTheBackgroundAndTheFlowersMovingInTheChosenDirectionUntilHiddenOrDestroyed() throws Exception {
        // Six moving flowers, speed 3, moving right, on background index 2, which is drawn as w03.
        start("6", "3", "right", 2);
        assertEquals(SettingActivity.class.getName(), host.info.getSettingsActivity());
        engine.onVisibilityChanged(true);
        // Idling with no time runs only what is due now, which is the first frame.
        ShadowLooper.idleMainLooper();
        assertEquals(1, host.frames);
        // The list holds 14 flowers although 6 were chosen; only the first six are expected to
        // move.
        int[] x = new int[14];
        int[] y = new int[14];
        for (int i = 0; i < 14; i++) {
            x[i] = engine.Bubbles.get(i).x;
            y[i] = engine.Bubbles.get(i).y;
        }
        nextFrame();
        assertEquals(2, host.frames);
        for (int i = 0; i < 14; i++) {
            Bubble bubble = engine.Bubbles.get(i);
            if (i < 6) {
                // A moving flower is either 3 pixels further right at the same height, or it has
                // crossed the edge and wrapped to just off the left.
                assertTrue(bubble.x == x[i] + 3 && bubble.y == y[i] || bubble.x == bubble.offLeft());
            } else {
                assertTrue(bubble.x == x[i] && bubble.y == y[i]);
            }
        }
        double background = share(R.drawable.w03);
        // The background must cover most of the screen, but not all of it, because the flowers
        // hide part of it.
        assertTrue("background " + background, background > 0.8 && background < 1);

        engine.onVisibilityChanged(false);
        // While hidden, 100 ms of idling must post no frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, host.frames);
        engine.onVisibilityChanged(true);
        // Showing the wallpaper again draws one frame at once (frames becomes 3); after the
        // surface is destroyed, no more frames follow.
        ShadowLooper.idleMainLooper();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(3, host.frames);
    }

    @Test
    public void randomDirectionMovesAsManyFlowersAsChosen() throws Exception {
        // With "random", the count alone decides how many flowers move: the first ten move and the
        // last four stay still.
        start("10", "1", "random", 0);
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        long[] places = new long[14];
        for (int i = 0; i < 14; i++) {
            // x and y are packed into one number, so a change in either one shows; this holds
            // while y stays below 100000.
            places[i] = engine.Bubbles.get(i).x * 100000L + engine.Bubbles.get(i).y;
        }
        nextFrame();
        for (int i = 0; i < 14; i++) {
            assertEquals(i < 10, engine.Bubbles.get(i).x * 100000L + engine.Bubbles.get(i).y != places[i]);
        }
    }

    @Test
    public void changedSettingsReachTheRunningWallpaper() throws Exception {
        start("6", "1", "left", 0);
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();

        // Changing the settings while the wallpaper runs must reach the engine's fields at once,
        // without a restart.
        store("14", "6", "bottom", 7);
        assertEquals(14, engine.bubbleCount);
        assertEquals(6, engine.speed);
        assertEquals("bottom", engine.direction);
        nextFrame();
        // Background index 7 shows as w08 after the next frame.
        assertTrue(share(R.drawable.w08) > 0.8);
    }

    @Test
    public void aTouchPushesTheFlowersByTheSpeed() throws Exception {
        start("14", "3", "left", 0);
        // The flowers are held by reference, so their fields show the push without reading the
        // list again.
        Bubble second = engine.Bubbles.get(1);
        Bubble last = engine.Bubbles.get(13);
        int secondX = second.x, secondY = second.y, lastX = last.x, lastY = last.y;

        // The touch moves the flowers at once, with no frame and without first making the
        // wallpaper visible.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(secondX + 7, second.x);
        assertEquals(secondY + 3, second.y);
        assertEquals(lastX + 3, last.x);
        assertEquals(lastY + 2, last.y);
    }

    @Test
    public void scrollingTheHomeScreenDrawsAFrameAtOnce() throws Exception {
        start("10", "3", "top", 0);
        // A home-screen scroll draws a frame at once, so one frame is counted before the looper is
        // idled at all.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -200, 0);
        assertEquals(1, host.frames);
    }

    @Test
    public void aFlowerLeavingAnEdgeComesBackInFromTheOtherSideInsideTheScreen() throws Exception {
        // Each step below puts the flower one pixel past an edge, moves it once, and expects it to
        // wrap to the far edge just off screen, with its other coordinate picked again inside the
        // screen.
        start("10", "3", "left", 0);
        Canvas canvas = new Canvas(host.screen);
        Bubble bubble = engine.Bubbles.get(0);
        int lowest = 0;
        // A hundred rounds sample the new random coordinate often enough to reach the lower part
        // of a tall screen.
        for (int i = 0; i < 100; i++) {
            bubble.x = -1;
            engine.MoveLeft(canvas, bubble);
            assertEquals(bubble.offRight(), bubble.x);
            assertTrue(bubble.y >= 0 && bubble.y < Bubble.screenHeight);
            lowest = Math.max(lowest, bubble.y);

            bubble.x = Bubble.screenWidth + 1;
            engine.MoveRight(canvas, bubble);
            assertEquals(bubble.offLeft(), bubble.x);
            assertTrue(bubble.y >= 0 && bubble.y < Bubble.screenHeight);

            bubble.y = -1;
            engine.MoveUp(canvas, bubble);
            assertEquals(bubble.offBottom(), bubble.y);
            assertTrue(bubble.x >= 0 && bubble.x < Bubble.screenWidth);

            bubble.y = Bubble.screenHeight + 1;
            engine.MoveDown(canvas, bubble);
            assertEquals(bubble.offTop(), bubble.y);
            assertTrue(bubble.x >= 0 && bubble.x < Bubble.screenWidth);
        }
        // on a tall screen the flowers come back in below the screen's width too
        assertTrue(lowest >= Bubble.screenWidth);
        // offLeft() plus the width, and offTop() plus the height, are at most 0, so a flower
        // placed there is wholly off screen.
        assertTrue(bubble.offLeft() + bubble.bitmap.getWidth() <= 0 && bubble.offTop() + bubble.bitmap.getHeight() <= 0);
    }
}
