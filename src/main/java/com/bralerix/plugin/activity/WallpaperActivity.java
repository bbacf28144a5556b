/*
 * Shows a WallpaperInstallView and, on its install click, decodes wallpaper.jpg from the app's
 * external files directory and sets it as the system wallpaper. The "apply_wallpaper" flag is
 * stored only when setBitmap returns without an IOException. The screen finishes either way, which
 * brings the previous activity back through onRestart. Pause and resume are passed on to the view.
 */
package com.bralerix.plugin.activity;

import config.app.data.prefs.PreferenceStore;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.ikeyboard.theme.cruel.night.wolf.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the theme's wallpaper; install sets it as the system wallpaper and closes the screen.
 */
public class WallpaperActivity extends Activity {
    private static final String TAG = "WallpaperActivity";

    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.wallpaper_install_view, null);
        setContentView(wallpaperView);
        wallpaperView.setOnInstallListener(v -> installWallpaper());
    }

    // The picture is the wallpaper.jpg that the view wrote and shows.
    private void installWallpaper() {
        File wallpaper = new File(getExternalFilesDir(null), "wallpaper.jpg");
        try {
            // The flag line comes after setBitmap, so a thrown IOException skips it and jumps to
            // the log.
            WallpaperManager.getInstance(this).setBitmap(BitmapFactory.decodeFile(wallpaper.getPath()));
            PreferenceStore.putBoolean(this, "apply_wallpaper", true);
        } catch (IOException e) {
            Log.w(TAG, "The wallpaper was not set", e);
        }
        // Sits outside the try, so a failed wallpaper still closes the screen.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view's pause and resume mirror the activity's own, so its work stops while the
        // screen is hidden.
        wallpaperView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resume();
    }
}
