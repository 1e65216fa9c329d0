/*
 * Application subclass that only runs the default startup, adding nothing.
 */
package com.jalletix.flowerslivewallpaper;

import android.app.Application;

public class Wallpaper extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
