/*
 * Robolectric tests that run MainActivity through its controller and check the preview from
 * outside: images shown, pressed keys, where the finger points, ripples, layout margins, stored
 * flags, logged events and lifecycle effects. Before each test setUp switches Screens to real-time
 * frames, and start() settles the activity so that image loads and layout have finished before any
 * assertion. The helpers find views by id in the activity. preview() takes the first child of the
 * content frame, which is the view MainActivity set as its content.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bralerix.plugin.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.PreviewThemeView;
import com.bralerix.plugin.view.RippleTextView;
import com.ikeyboard.theme.cruel.night.wolf.R;

import config.app.data.prefs.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Screens.realTimeFrames();
    }

    /**
     * setup() runs create, start and resume; settle() then waits for loading and layout to finish.
     */
    private ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Screens.settle();
        return controller;
    }

    private static <T extends View> T view(ActivityController<MainActivity> controller, int id) {
        return controller.get().findViewById(id);
    }

    private static PreviewThemeView preview(ActivityController<MainActivity> controller) {
        return (PreviewThemeView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int fingerBelow(ActivityController<MainActivity> controller) {
        return Screens.fingerBelow(controller.get());
    }

    private static int pressedKey(ActivityController<MainActivity> controller) {
        return Screens.pressedKey(view(controller, R.id.theme_preview));
    }

    /**
     * Samples translationX over 250 ms of idle time; 0 means the finger's animation is not
     * running.
     */
    private static float fingerMoves(View finger) {
        float before = finger.getTranslationX();
        idle(250);
        return finger.getTranslationX() - before;
    }

    @Test
    public void startShowsThePreviewWithItsKeyboardAndARipplingFinger() throws Exception {
        // An empty intent carries no extras, so the bundled screenshot and logo are used.
        ActivityController<MainActivity> main = start(new Intent());

        assertNotNull(Screens.shown(view(main, R.id.keyboard_screenshot)));
        assertNotNull(Screens.shown(view(main, R.id.iv_bg_blur)));
        assertNotNull(((ImageView) view(main, R.id.ic_icon)).getDrawable());
        assertEquals(app.getString(R.string.cta), ((TextView) view(main, R.id.ctaBtn)).getText().toString());
        int key = pressedKey(main);
        assertNotEquals(-1, key);
        idle(300);
        // 300 ms is the key delay, so one idle step must move the pressed key on.
        assertNotEquals(key, pressedKey(main));
        assertEquals(View.VISIBLE, view(main, R.id.finger).getVisibility());
        // With no source and no stored flags the finger points at the icon.
        assertEquals(R.id.ic_icon, fingerBelow(main));
        assertTrue(Screens.ripples(view(main, R.id.install)));
        View container = view(main, R.id.install_container);
        int top = ((ViewGroup.MarginLayoutParams) view(main, R.id.rlPreview).getLayoutParams()).topMargin;
        // The margin centres the content in the space left below it: a preview 800 px tall and a
        // container bottom at 600 expect a top margin of 100.
        assertEquals((preview(main).getHeight() - container.getBottom()) / 2, top);
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void previewTooTallForTheScreenScrollsInstead() throws Exception {
        ActivityController<MainActivity> main = start(new Intent());

        assertEquals(0, ((ViewGroup.MarginLayoutParams) view(main, R.id.rlPreview).getLayoutParams()).topMargin);
        // The scroll shows the container's bottom at the preview's bottom edge: scrollY =
        // container bottom minus preview height.
        assertEquals(view(main, R.id.install_container).getBottom() - preview(main).getHeight(),
                view(main, R.id.scrollView).getScrollY());
    }

    @Test
    public void remoteScreenshotAndLogoLoadFromTheirUrls() throws Exception {
        File picture = new File(app.getCacheDir(), "remote.png");
        Bitmap green = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<MainActivity> main = start(new Intent()
                .putExtra("screenshot_url", picture.getPath())
                .putExtra("logo_url", "file://" + picture.getPath()));

        for (int id : new int[] {R.id.keyboard_screenshot, R.id.iv_bg_blur}) {
            Bitmap shown = ((BitmapDrawable) Screens.shown(view(main, id))).getBitmap();
            // A box blur of uniform green is still green, so the blurred background passes the
            // same centre check.
            assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
        ImageView logo = view(main, R.id.ic_icon);
        assertNotNull(Screens.shown(logo));
        // A logo loaded from a URL gets push_icon_padding as its top padding.
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding), logo.getPaddingTop());
    }

    @Test
    public void installDescriptionShowsAndTheFingerMovesBelowIt() throws Exception {
        ActivityController<MainActivity> main = start(new Intent().putExtra("install_description", "Tap to install"));
        TextView description = view(main, R.id.description);

        assertEquals(View.VISIBLE, description.getVisibility());
        // With a description shown, the finger moves below the description instead of the icon.
        assertEquals(R.id.description, fingerBelow(main));
        assertTrue(Screens.ripples(view(main, R.id.install)));
        preview(main).setInstallDescription("");
        preview(main).setInstallDescription(null);
        // Setting "" and then null afterwards both leave the earlier text in place.
        assertEquals("Tap to install", description.getText().toString());
    }

    @Test
    public void fingerTargetFollowsSourceAndStoredFlags() throws Exception {
        // apply_kb is stored before start; the "splash" source still keeps the finger at the icon.
        PreferenceStore.putBoolean(app, "apply_kb", true);
        ActivityController<MainActivity> splash = start(new Intent().putExtra("source", "splash"));
        assertEquals(R.id.ic_icon, fingerBelow(splash));
        assertTrue(Screens.ripples(view(splash, R.id.install)));

        ActivityController<MainActivity> main = start(new Intent());
        // Without a source, the stored keyboard flag sends the finger to the install container and
        // makes the wallpaper button ripple.
        assertEquals(R.id.install_container, fingerBelow(main));
        RippleTextView wallpaperButton = view(main, R.id.setAsWallpaperTV);
        assertTrue(Screens.ripples(wallpaperButton));

        PreferenceStore.putBoolean(app, "apply_wallpaper", true);
        // The restart makes the view read apply_wallpaper: the finger goes back to the icon, the
        // flag is cleared and the wallpaper ripple goes.
        main.pause().stop().restart().resume();
        assertEquals(R.id.ic_icon, fingerBelow(main));
        assertFalse(PreferenceStore.getBoolean(app, "apply_wallpaper"));
        assertFalse(Screens.rippleShows(wallpaperButton));
        assertTrue(Screens.ripples(view(main, R.id.install)));
    }

    @Test
    public void installClicksStoreTheKeyboardFlagAndMoveTheFinger() throws Exception {
        ActivityController<MainActivity> main = start(new Intent());
        // The flag is still stored after the click, so a null listener leaves the activity's
        // listener in place.
        preview(main).setOnInstallListener(null);
        view(main, R.id.install).performClick();

        assertTrue(PreferenceStore.getBoolean(app, "apply_kb"));
        assertEquals(R.id.install_container, fingerBelow(main));
        // A fresh activity reads the stored flag and starts with the finger at the container.
        assertEquals(R.id.install_container, fingerBelow(start(new Intent())));

        PreferenceStore.putBoolean(app, "apply_kb", false);
        // The preview area is wired to the same install listener.
        view(main, R.id.rlPreview).performClick();
        assertTrue(PreferenceStore.getBoolean(app, "apply_kb"));
    }

    @Test
    public void setAsWallpaperLogsAndOpensTheWallpaperScreenOnlyWhileShown() throws Exception {
        ActivityController<MainActivity> main = start(new Intent().putExtra("source", "splash"));
        view(main, R.id.setAsWallpaperTV).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("splash", started.getStringExtra("source"));
        // The click logs category "set_wallpaper_button" and action "set_click", and the source is
        // passed on to WallpaperActivity.
        assertEquals("set_wallpaper_button: set_click", ShadowLog.getLogsForTag("EventTracker").get(0).msg);

        preview(main).setVisibility(View.GONE);
        view(main, R.id.setAsWallpaperTV).performClick();
        // With the preview hidden the click is still logged, bringing the count to 2, but no
        // activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, ShadowLog.getLogsForTag("EventTracker").size());
    }

    @Test
    public void lifecycleCallbacksPauseStopAndRestartTheAnimations() throws Exception {
        ActivityController<MainActivity> main = start(new Intent());
        View finger = view(main, R.id.finger);
        ViewGroup keyboard = view(main, R.id.theme_preview);

        main.pause();
        // Pausing holds the pressed key through a second of idle time; resuming moves it on after
        // one key delay.
        int held = pressedKey(main);
        idle(1000);
        assertEquals(held, pressedKey(main));
        main.resume();
        idle(300);
        assertNotEquals(held, pressedKey(main));

        main.pause().stop();
        // Stopping clears the pressed key and freezes the finger.
        assertEquals(-1, pressedKey(main));
        assertEquals(0f, fingerMoves(finger), 0f);
        main.restart().resume();
        // 50 ms is enough for the first press posted by the restart to run.
        idle(50);
        assertNotEquals(-1, pressedKey(main));
        assertNotEquals(0f, fingerMoves(finger), 0f);

        PreviewThemeView preview = preview(main);
        ViewGroup content = (ViewGroup) preview.getParent();
        content.removeView(preview);
        // Detaching the view stops both the finger and the key loop.
        assertEquals(0f, fingerMoves(finger), 0f);
        assertEquals(-1, Screens.pressedKey(keyboard));

        content.addView(preview);
        // After reattaching, restartAnimation brings the install ripple back.
        preview.restartAnimation();
        assertTrue(Screens.ripples(view(main, R.id.install)));
    }

    @Test
    public void blurThatLandsAfterDetachingIsNotApplied() throws Exception {
        // No settle here, so the main looper's tasks can be stepped one by one.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView screenshot = view(main, R.id.keyboard_screenshot);
        // One task at a time, up to the one that delivers the screenshot and starts its blur. The
        // blur then finishes and posts its result; the view detaches before that result runs.
        for (int i = 0; i < 500 && screenshot.getDrawable() == null; i++) {
            // An idle looper waits 10 ms of real time for background work and advances the clock
            // one 16 ms frame; otherwise it runs the next task, up to 500 steps.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Gives the blur time to finish and post its result while the view is still attached.
        Thread.sleep(500);
        ImageView blur = view(main, R.id.iv_bg_blur);
        ((ViewGroup) preview(main).getParent()).removeView(preview(main));
        // The posted result runs only now, after the preview has left the window.
        Screens.settle();

        assertNotNull(screenshot.getDrawable());
        // The screenshot was applied before the detach, but the late blur was dropped.
        assertNull(blur.getDrawable());
    }
}
