/*
 * Hosts the wallpaper's settings screen. The activity swaps in a preference fragment that inflates
 * a custom layout, loads the preference XML and shows the current bubble, speed and direction
 * choices as summaries. Each list then keeps its summary in step with later picks through its own
 * change listener. The fragment listens for shared preference changes only between resume and
 * pause. A button opens the system live wallpaper picker aimed at LiveWallpaperService, and
 * onResume shows a preview picked by the stored WALLPAPER index into that service's wallpapers
 * array.
 */
package com.jalletix.flowerslivewallpaper;

import android.app.FragmentManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SettingActivity extends PreferenceActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        // Replacing android.R.id.content puts the fragment in place of the activity's own content
        // view, so the fragment's layout fills the whole screen.
        fm.beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Public with a View parameter so it can serve as an onClick handler named in a layout; it
     * opens the Gallery activity.
     */
    public void onSelectBackground(View view) {
        Intent intent = new Intent(this, Gallery.class);
        startActivity(intent);
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        public static final String TAG = SettingsFragment.class.getSimpleName();
        public ListPreference bubblePreference;
        public ListPreference speedPreference;
        public ListPreference directionPreference;
        public ImageView previewImage;
        /**
         * Default shared preferences, set in onCreateView and used again by onResume and onPause
         * to register and unregister this fragment as a listener.
         */
        public SharedPreferences preferences;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View rootView = inflater.inflate(R.layout.settings_layout, container, false);

            // Adds the preferences from the XML to the fragment's screen; the findPreference calls
            // below depend on this having run first.
            addPreferencesFromResource(R.xml.settings);
            rootView.findViewById(R.id.setWallpaper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    // The extra names LiveWallpaperService so the system picker opens on this
                    // wallpaper; the settings activity then finishes.
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getActivity(), LiveWallpaperService.class));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            bubblePreference = (ListPreference) findPreference(getResources().getString(R.string.key_lp_bubble));

            // Values are stored as strings, so they are parsed; a missing key reads as "10", the
            // middle entry. Only 6, 10 and 14 get a summary here, and any other value leaves it
            // unset.
            int bubblePrefSelection = Integer.parseInt(preferences.getString(getString(R.string.key_lp_bubble), "10"));
            String[] bubbleList = getResources().getStringArray(R.array.bubbleName);
            switch (bubblePrefSelection) {
                case 6:
                    bubblePreference.setSummary(bubbleList[0]);
                    break;
                case 10:
                    bubblePreference.setSummary(bubbleList[1]);
                    break;
                case 14:
                    bubblePreference.setSummary(bubbleList[2]);
                    break;
            }
            speedPreference = (ListPreference) findPreference(getResources().getString(R.string.key_lp_speed));

            // Same pattern for speed: the default "3" maps to speedList[1], and values other than
            // 1, 3 or 6 set no summary.
            int speedPrefSelection = Integer.parseInt(preferences.getString(getString(R.string.key_lp_speed), "3"));
            String[] speedList = getResources().getStringArray(R.array.speedName);
            switch (speedPrefSelection) {
                case 1:
                    speedPreference.setSummary(speedList[0]);
                    break;
                case 3:
                    speedPreference.setSummary(speedList[1]);
                    break;
                case 6:
                    speedPreference.setSummary(speedList[2]);
                    break;
            }
            directionPreference = (ListPreference) findPreference(getResources().getString(R.string.key_lp_direction));


            String direction = preferences.getString(getString(R.string.key_lp_direction), "left");
            String[] directionList = getResources().getStringArray(R.array.directionName);
            // Maps the stored direction to its display name: left, right, top and bottom take
            // entries 0 to 3, and any other string falls through to entry 4.
            String name = direction.equals("left") ? directionList[0] : direction.equals("right") ? directionList[1] : direction.equals("top") ? directionList[2] : direction.equals("bottom") ? directionList[3] : directionList[4];
            directionPreference.setSummary(name);


            bubblePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Looks up the new value among the list's values and uses its matching entry
                    // label as the summary; returning true lets the new value be saved.
                    bubblePreference.setSummary(bubblePreference.getEntries()[bubblePreference.findIndexOfValue(o.toString())]);
                    return true;
                }
            });
            speedPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    speedPreference.setSummary(speedPreference.getEntries()[speedPreference.findIndexOfValue(o.toString())]);
                    return true;
                }
            });
            directionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    directionPreference.setSummary(directionPreference.getEntries()[directionPreference.findIndexOfValue(o.toString())]);
                    return true;
                }
            });
            // Clicking the more-apps preference opens a store developer page through an
            // ACTION_VIEW intent.
            Preference preference = findPreference(getString(R.string.more_apps));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/developer?id=Sample Studio"));
                    startActivity(intent);
                    return true;
                }
            });
            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so the listener only runs while the
            // fragment is in the foreground.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            preferences.registerOnSharedPreferenceChangeListener(this);

            // Show the preview of the selected wallpaper
            int wallpaperIndex = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getInt("WALLPAPER", 0);
            // previewImage was found in onViewCreated, which runs before onResume. The stored
            // index (default 0) picks a resource from LiveWallpaperService.wallpapers.
            previewImage.setImageResource(LiveWallpaperService.wallpapers[wallpaperIndex]);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only logs the changed key, at error level; the per-preference listeners are what
            // update the summaries.
            Log.e(TAG, "Changed " + key);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Cached for onResume, which sets the preview image each time the fragment returns to
            // view.
            previewImage = view.findViewById(R.id.imgPreview);
        }
    }

}
