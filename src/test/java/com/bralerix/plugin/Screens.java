package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bralerix.plugin.view.RippleTextView;

import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Helpers for the start and the tests: waiting for the app, and reading what a view draws. */
public final class Screens {
    private Screens() {
    }

    // Animation frames come only as the clock is moved on, as on a device, not all at once.
    public static void realTimeFrames() {
        ShadowChoreographer.setPaused(true);
    }

    // Gives Glide's and the blur's threads time, running what they post to the main thread.
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(50);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The index of the keyboard preview's pressed key, or -1.
    public static int pressedKey(ViewGroup keyboard) {
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            if (keyboard.getChildAt(i).isPressed()) {
                return i;
            }
        }
        return -1;
    }

    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Whether a ripple shows on the button within one finger cycle: its top middle pixel, clear of
    // the text, then differs from the button's colour. The clock is left where it showed.
    public static boolean ripples(RippleTextView button) {
        int plain = ((ColorDrawable) button.getBackground().getCurrent()).getColor();
        for (int i = 0; i < 25; i++) {
            if (draw(button).getPixel(button.getWidth() / 2, 2) != plain) {
                return true;
            }
            idle(50);
        }
        return false;
    }
}
