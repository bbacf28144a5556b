package com.bralerix.plugin.keyboard;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard preview inflated from the theme_preview stub. Its keys (the leaf views) are
 * pressed one after another, in a loop, while the animation runs.
 */
public class KeyboardPreview {
    private static final long KEY_DELAY = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> keys = new ArrayList<>();
    private View keyboard;
    private int pressedKey = -1;
    private boolean running;
    private boolean paused;

    private final Runnable pressNextKey = new Runnable() {
        @Override
        public void run() {
            if (pressedKey >= 0) {
                keys.get(pressedKey).setPressed(false);
            }
            pressedKey = (pressedKey + 1) % keys.size();
            keys.get(pressedKey).setPressed(true);
            handler.postDelayed(this, KEY_DELAY);
        }
    };

    public KeyboardPreview(View keyboard) {
        this.keyboard = keyboard;
    }

    // Collects the keys of the inflated keyboard.
    public void prepare() {
        keys.clear();
        if (keyboard != null) {
            collectKeys(keyboard);
        }
    }

    private void collectKeys(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectKeys(group.getChildAt(i));
            }
        } else {
            keys.add(view);
        }
    }

    // Starts again from the first key; a running loop is stopped first, so loops never stack.
    public void startAnimation() {
        stopAnimation();
        if (!keys.isEmpty()) {
            running = true;
            handler.post(pressNextKey);
        }
    }

    public void stopAnimation() {
        handler.removeCallbacks(pressNextKey);
        if (pressedKey >= 0) {
            keys.get(pressedKey).setPressed(false);
            pressedKey = -1;
        }
        running = false;
        paused = false;
    }

    // Holds the pressed key where it is until resume().
    public void pause() {
        if (running && !paused) {
            handler.removeCallbacks(pressNextKey);
            paused = true;
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            handler.postDelayed(pressNextKey, KEY_DELAY);
        }
    }

    public void release() {
        stopAnimation();
        keys.clear();
        keyboard = null;
    }
}
