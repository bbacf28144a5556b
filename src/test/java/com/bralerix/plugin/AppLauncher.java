package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs the app as Android starts it, under Robolectric. Builds the manifest's launcher
 * activity, lets it lay out and load its images, then clicks the views named in -Dclicks (id
 * names, comma separated), following the activities they start and finish. Prints the events
 * that the app logged, draws the top window to target/screen.png and prints the texts on it. The
 * launching intent takes the extras source, screenshot_url, logo_url and install_description
 * from system properties.
 * Its name keeps it out of the test run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Screens.realTimeFrames();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String extra : new String[] {"source", "screenshot_url", "logo_url", "install_description"}) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(launch(intent));
        Screens.settle();

        for (String id : System.getProperty("clicks", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            Activity top = screens.peek().get();
            System.out.println("click " + id + " on " + top.getClass().getSimpleName());
            top.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                screens.peek().pause().stop();
                screens.push(launch(started));
            } else if (top.isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            }
            Screens.settle();
        }

        Activity top = screens.peek().get();
        View window = top.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        finishAnimationsAndReadTexts(window, texts);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Screens.draw(window).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            System.out.println("event logged: " + item.msg);
        }
        System.out.println(top.getClass().getSimpleName() + " on screen, drawn to target/screen.png:");
        System.out.print(texts);
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    // A drawing outside the window's own frames never moves a view animation on, such as Glide's
    // fade-in, so each is brought to its end first.
    private static void finishAnimationsAndReadTexts(View view, StringBuilder texts) {
        view.clearAnimation();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishAnimationsAndReadTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
