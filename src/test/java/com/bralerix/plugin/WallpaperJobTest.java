/*
 * Runs the wallpaper flow end to end on one clock and one preference store. It starts
 * MainActivity, taps its wallpaper button and builds WallpaperActivity from the intent that tap
 * started. It checks the saved picture, the loaded images, the finger hint and the install ripple.
 * It then checks that the ripple returns after the view is detached and re-added. Last, it taps
 * install, checks the system wallpaper and the flag, and returns to the main screen.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.cruel.night.wolf.R;

import config.app.data.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Native graphics mode makes view drawing produce real pixels, which the ripple check reads back
 * from a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wallpaperScreenSetsItsPictureAsTheSystemWallpaper() throws Exception {
        // The clock only moves when the test idles it, so the ripple checks below see animation
        // frames step by step.
        Screens.realTimeFrames();
        // The flag is stored before setup, so it is already in place when MainActivity is created.
        PreferenceStore.putBoolean(app, "apply_kb", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.settle();
        main.get().findViewById(R.id.setAsWallpaperTV).performClick();
        main.pause().stop();
        // The screen is built from the very intent the click started, so it gets whatever extras
        // MainActivity put there.
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Screens.settle();

        File picture = new File(app.getExternalFilesDir(null), "wallpaper.jpg");
        // decodeFile returns null if the file is missing or can't be decoded, so the assertion
        // below also proves the picture was written.
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        assertNotNull(saved);
        assertNotNull(Screens.shown(wallpaper.findViewById(R.id.keyboard_screenshot)));
        assertNotNull(Screens.shown(wallpaper.findViewById(R.id.iv_bg_blur)));
        assertEquals(View.VISIBLE, wallpaper.findViewById(R.id.finger).getVisibility());
        assertEquals(R.id.description, Screens.fingerBelow(wallpaper));
        assertTrue(Screens.ripples(wallpaper.findViewById(R.id.install)));
        // The view is removed, re-added and resumed to check that the ripple starts again after it
        // leaves and rejoins the window.
        ViewGroup content = wallpaper.findViewById(android.R.id.content);
        WallpaperInstallView view = (WallpaperInstallView) content.getChildAt(0);
        content.removeView(view);
        content.addView(view);
        view.resume();
        assertTrue(Screens.ripples(wallpaper.findViewById(R.id.install)));

        wallpaper.findViewById(R.id.install).performClick();
        // The shadow keeps the bitmap set for the system wallpaper, and its width must match the
        // saved picture.
        Bitmap system = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(saved.getWidth(), system.getWidth());
        assertTrue(PreferenceStore.getBoolean(app, "apply_wallpaper"));
        assertTrue(wallpaper.isFinishing());

        // Going back to the main screen should move the finger hint below the icon and read the
        // flag as false.
        main.restart().resume();
        assertEquals(R.id.ic_icon, Screens.fingerBelow(main.get()));
        assertFalse(PreferenceStore.getBoolean(app, "apply_wallpaper"));
    }
}
