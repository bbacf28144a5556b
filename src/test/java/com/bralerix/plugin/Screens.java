package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralerix.plugin.view.RippleTextView;
import com.ikeyboard.theme.cruel.night.wolf.R;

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

    // Gives Glide's and the blur's threads a second, running what they post to the main thread,
    // while the app's clock moves on by a few frames.
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(16);
        }
    }

    // The image's drawable, once loaded; null if none comes within five seconds.
    public static Drawable shown(ImageView image) throws InterruptedException {
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle(0);
        }
        return image.getDrawable();
    }

    public static int fingerBelow(Activity activity) {
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.finger).getLayoutParams()).getRules()[RelativeLayout.BELOW];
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

    // Whether a ripple shows on the button now: its top middle pixel, clear of the text, differs
    // from the button's colour.
    public static boolean rippleShows(RippleTextView button) {
        int plain = ((ColorDrawable) button.getBackground().getCurrent()).getColor();
        return draw(button).getPixel(button.getWidth() / 2, 2) != plain;
    }

    // Whether a ripple shows within the next two seconds; the clock is left where it showed.
    public static boolean ripples(RippleTextView button) {
        for (int i = 0; i < 40; i++) {
            if (rippleShows(button)) {
                return true;
            }
            idle(50);
        }
        return false;
    }
}
