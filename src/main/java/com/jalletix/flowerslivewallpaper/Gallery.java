/*
 * Shows every image in LiveWallpaperService.wallpapers as a cell of a grid and, when one is
 * tapped, saves the tapped position under "WALLPAPER" in the default shared preferences and closes
 * itself. The adapter reads the static array directly, so the number of cells and their order
 * always follow that array. The saved value is therefore an index into that array; the settings
 * tests show it coming back as the preview once the settings screen resumes.
 */
package com.jalletix.flowerslivewallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Shows the wallpapers of LiveWallpaperService; picking one stores its index as "WALLPAPER" and
 * goes back to the settings.
 */
public class Gallery extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        GridView grid = findViewById(R.id.gallery);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return LiveWallpaperService.wallpapers.length;
            }

            @Override
            public Object getItem(int position) {
                return LiveWallpaperService.wallpapers[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The grid hands back an old cell for reuse when it has one; the cast holds
                // because this adapter only ever returns ImageViews.
                ImageView image = convertView == null ? new ImageView(Gallery.this) : (ImageView) convertView;
                // Every cell is as wide as its column and 200 pixels tall; CENTER_CROP then fills
                // that box by trimming the image rather than stretching it.
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageResource(LiveWallpaperService.wallpapers[position]);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemId returns the position, so tapping the sixth cell stores 5, the sixth
                // entry of wallpapers; apply() updates the in-memory preferences at once, so the
                // value can be read straight away.
                PreferenceManager.getDefaultSharedPreferences(Gallery.this).edit().putInt("WALLPAPER", position).apply();
                // Closing returns to whichever activity started the gallery.
                finish();
            }
        });
    }
}
