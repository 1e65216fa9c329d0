package host;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system's wallpaper host and its screen, which Robolectric does not have. It
 * finds the wallpaper service that the manifest offers, binds it, takes its engine from
 * onCreateEngine(), hands the engine a screen-sized surface over a Bitmap and creates it. It
 * counts the frames that the engine posts.
 */
public class WallpaperHost extends Surface {

    public final WallpaperInfo info;
    public final WallpaperService.Engine engine;
    public final Bitmap screen;
    public int frames;

    @SuppressWarnings("unchecked")
    public WallpaperHost(Context context) throws Exception {
        ResolveInfo service = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        if (!android.Manifest.permission.BIND_WALLPAPER.equals(service.serviceInfo.permission)) {
            throw new SecurityException(service.serviceInfo.name + " does not require BIND_WALLPAPER");
        }
        info = new WallpaperInfo(context, service);
        WallpaperService wallpaper = Robolectric.setupService(
                (Class<? extends WallpaperService>) Class.forName(service.serviceInfo.name));
        DisplayMetrics metrics = wallpaper.getResources().getDisplayMetrics();
        screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        engine = wallpaper.onCreateEngine();
        ((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = this;
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onCreate(engine.getSurfaceHolder());
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return new Canvas(screen);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frames++;
    }
}
