/*
 * Opens the settings screen through the package's launch intent, as the launcher would, and checks
 * it against the default shared preferences. The tests seed or read stored values, click rows of
 * the preference list, entries of a dialog and buttons, and then check summaries, the preview
 * drawable and the intents started. open() idles the main looper after setup() so that posted work
 * has finished before a test looks at the SettingsFragment. The gallery test builds Gallery from
 * the very intent the settings started. It then pauses and resumes the settings so that the
 * preview is read again.
 */
package com.jalletix.flowerslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences that Gallery and the wallpaper tests write.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    // opens the settings as the launcher does
    private ActivityController<SettingActivity> open() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This also checks that the manifest's launcher entry is SettingActivity.
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static SettingActivity.SettingsFragment fragment(SettingActivity activity) {
        // The fragment is looked up by android.R.id.content, the container it is expected in.
        return (SettingActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static ListView list(SettingActivity activity) {
        return fragment(activity).getView().findViewById(android.R.id.list);
    }

    private static int preview(SettingActivity activity) {
        // The shadow reports the resource id the preview drawable was made from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(fragment(activity).previewImage.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTheStoredChoicesAndBackground() {
        // The count, speed and direction are stored as strings and the background as an int, in
        // the same form the settings screen itself writes.
        preferences.edit().putString(context.getString(R.string.key_lp_bubble), "14")
                .putString(context.getString(R.string.key_lp_speed), "1")
                .putString(context.getString(R.string.key_lp_direction), "random")
                .putInt("WALLPAPER", 3).commit();
        SettingActivity activity = open().get();
        SettingActivity.SettingsFragment fragment = fragment(activity);

        // The application object must be the app's Wallpaper class, as the manifest declares.
        assertTrue(context instanceof Wallpaper);
        assertEquals("14 flowers", fragment.bubblePreference.getSummary());
        // The stored value and the summary differ: the speed "1" shows as "Slow", and "random"
        // shows as "Random".
        assertEquals("Slow", fragment.speedPreference.getSummary());
        assertEquals("Random", fragment.directionPreference.getSummary());
        // The stored index 3 shows as w04 in the preview.
        assertEquals(R.drawable.w04, preview(activity));
        assertTrue(activity.findViewById(R.id.setWallpaper).isShown());
        // The list has four rows; row 2 opens the direction choice and row 3 opens the developer
        // page.
        assertEquals(4, list(activity).getAdapter().getCount());
    }

    @Test
    public void choosingAnEntryStoresItAndShowsItsLabel() {
        SettingActivity activity = open().get();
        // Row 2 opens a dialog, which only exists after the looper runs.
        list(activity).performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The fourth option stores "bottom" but is labelled "Down".
        dialog.getListView().performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();

        assertEquals("bottom", preferences.getString(context.getString(R.string.key_lp_direction), null));
        assertEquals("Down", fragment(activity).directionPreference.getSummary());
    }

    @Test
    public void pickingABackgroundInGalleryStoresItAndShowsItInThePreview() {
        ActivityController<SettingActivity> settings = open();
        // Tapping the preview must start Gallery.
        fragment(settings.get()).previewImage.performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), intent.getComponent().getClassName());

        Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
        GridView grid = gallery.findViewById(R.id.gallery);
        // The grid has one cell per wallpaper, 22 in all.
        assertEquals(22, grid.getAdapter().getCount());
        grid.performItemClick(null, 5, 5);
        // The value is readable at once because apply() updates the in-memory preferences before
        // writing them out.
        assertEquals(5, preferences.getInt("WALLPAPER", 0));
        assertTrue(gallery.isFinishing());

        // Pausing and resuming makes the settings read the stored index again; index 5 shows as
        // w06.
        settings.pause().resume();
        assertEquals(R.drawable.w06, preview(settings.get()));
    }

    @Test
    public void setWallpaperOpensTheLiveWallpaperPickerAndCloses() {
        SettingActivity activity = open().get();
        activity.findViewById(R.id.setWallpaper).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent opens the system's live wallpaper picker and names this app's service as the
        // wallpaper to offer.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(activity, LiveWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsOpensTheDevelopersStorePage() {
        SettingActivity activity = open().get();
        // Row 3 must open a web page with ACTION_VIEW.
        list(activity).performItemClick(null, 3, 3);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Sample Studio", intent.getDataString());
    }
}
