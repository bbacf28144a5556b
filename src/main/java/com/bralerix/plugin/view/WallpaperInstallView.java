/*
 * A RelativeLayout that previews the app's wallpaper. On inflate it decodes a drawable named
 * "wallpaper" from the app's package, or a bundled keyboard background, and saves it as
 * wallpaper.jpg in app-specific external storage. Glide then loads that file into the screenshot
 * view, and a blurred copy fills the background. On the first layout the view centers the preview
 * and animates a pointer beside the install button, whose listener starts a ripple on each
 * animator repeat. pause and resume cancel and restart that animation, and detaching drops the
 * listener and cancels the animator.
 */
package com.bralerix.plugin.view;

import common.graphics.utils.image.BitmapUtils;
import common.graphics.utils.image.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.cruel.night.wolf.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    /**
     * Makes startPreview run once, after the first layout has given real sizes.
     */
    private boolean laidOut;
    /**
     * True while attached; read by Glide callbacks and by the blur worker thread.
     */
    private boolean attached;

    private WallpaperFingerListener rippleListener;

    private ImageView blurBackground;
    private ImageView screenshot;
    private RelativeLayout previewLayout;
    private TextView description;
    private RippleTextView installButton;
    private ImageView finger;
    private ValueAnimator fingerAnimator;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs a non-null fingerAnimator for the first registration; later calls only swap the
     * target.
     */
    private void attachRipple(RippleTextView target) {
        if (rippleListener != null) {
            rippleListener.setTarget(target);
        } else {
            rippleListener = new WallpaperFingerListener(target, finger);
            fingerAnimator.addListener(rippleListener);
        }
    }

    // Blurs the screenshot off the main thread and shows it as the background.
    private void blurBackground(Bitmap thumbnail) {
        // Each call uses a new single-thread executor, shut down after submitting its one task;
        // blur errors are swallowed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurred = BlurUtils.blur(thumbnail, 25);
                    // Rechecked on the main thread, since detaching can happen between posting and
                    // running.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blurred);
                                }
                            }
                        });
                    }

                } catch (Exception ignored) {
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Loops forever from the origin to -offset on both axes, restarting each second when given
     * 1000; each restart fires onAnimationRepeat.
     */
    private ValueAnimator createFingerAnimator(View target, int offset, int duration) {
        PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -offset);
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -offset);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, translateX, translateY);

        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    // Falls back to the bundled keyboard background when no "wallpaper" drawable exists.
    private int getWallpaperResId(Resources resources, String pkgName) {
        try {
            // getIdentifier returns 0 when the package has no drawable with that name, which
            // selects the fallback.
            int id = resources.getIdentifier("wallpaper", "drawable", pkgName);
            return id == 0 ? R.drawable.keyboard_background : id;
        } catch (Exception ignored) {
            return R.drawable.keyboard_background;
        }
    }

    private File createWallpaperFile(Context context) {
        try {
            // Null when shared storage is unavailable; then no file is written and null is
            // returned.
            File wallpaperDir = context.getExternalFilesDir(null);
            if (wallpaperDir == null) {
                return null;
            }
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources,
                    getWallpaperResId(resources, context.getPackageName()));
            File wallpaper = new File(wallpaperDir, "wallpaper.jpg");
            // Uses the same fixed file name on every call; a failed save or any exception yields
            // null.
            if (BitmapUtils.saveToFile(bitmap, wallpaper)) {
                return wallpaper;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void showFinger() {
        // Unlike the theme preview, the pointer always targets the install button and is anchored
        // below the description.
        RelativeLayout.LayoutParams fingerLp = (RelativeLayout.LayoutParams) finger.getLayoutParams();

        fingerLp.addRule(RelativeLayout.BELOW, R.id.description);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();

        // Width 1080 and a 100 px button with a 10 px top margin place the pointer at margins
        // (810, 60).
        fingerLp.setMargins(getWidth() * 3 / 4, lp.height / 2 + lp.topMargin, 0, 0);

        finger.setLayoutParams(fingerLp);
        finger.setVisibility(VISIBLE);

        // Only the first call creates and starts the animator; later calls retarget the listener.
        if (fingerAnimator == null) {
            fingerAnimator = createFingerAnimator(finger, 8 * getResources().getDisplayMetrics().heightPixels / 1080, 1000);
            attachRipple(installButton);
            fingerAnimator.start();
        } else {
            attachRipple(installButton);
        }
    }

    // Centers the preview vertically, scrolling instead when it does not fit.
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Measured from the install button's bottom: height 1600 and bottom 1700 give -50, so the
        // scroll view moves by 100 and the margin becomes 0.
        int margin = (getHeight() - installButton.getBottom()) / 2;

        if (margin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            margin = 0;
        }

        lp.topMargin = margin;
        previewLayout.setLayoutParams(lp);
    }

    public void stopAnimation() {
        if (this.fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    /**
     * Margin first, then the pointer; both need measured sizes, so onLayout calls this once.
     */
    public void startPreview() {
        adjustPreviewMargin();
        showFinger();
    }

    public void pause() {
        stopAnimation();
    }

    /**
     * Places the pointer again and restarts the animator from the start, even if it was never
     * paused.
     */
    public void resume() {
        restartAnimation();
    }

    /**
     * The wallpaper file is decoded and written on the calling thread before Glide is asked to
     * load it.
     */
    public void loadScreenshot() {
        Glide.with(getContext())
                .load(createWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Blurs only while attached; returning false lets Glide still set the
                        // bitmap on the screenshot.
                        if (attached) {
                            blurBackground(resource);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(screenshot);
    }

    public void restartAnimation() {
        showFinger();
        if (this.fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (rippleListener != null) {
            // The listener exists only after the animator was created, so fingerAnimator is
            // non-null here; removing it keeps later repeats off the cleared listener.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setTarget(null);
            rippleListener = null;
        }

        if (finger != null) {
            finger.clearAnimation();
        }
        // The animator is kept, so resume can restart it after reattaching.
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        finger = findViewById(R.id.finger);
        // Runs after the lookups above, because the load and its callback use screenshot and
        // blurBackground.
        loadScreenshot();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            startPreview();
            laidOut = true;
        }
    }

    public void setInstallDescription(CharSequence installDescription) {
        // Null or empty text is ignored; once shown, the description stays visible.
        if (description != null && !TextUtils.isEmpty(installDescription)) {
            this.description.setText(installDescription);
            this.description.setVisibility(VISIBLE);
        }
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        // A null listener is ignored rather than clearing an existing one.
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }


    /**
     * Restarts the ripple on each animator repeat, where the finger points.
     */
    public static class WallpaperFingerListener extends AnimatorListenerAdapter {
        RippleTextView target;
        ImageView finger;

        public WallpaperFingerListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Stops the old target's ripple before switching, so passing null simply stops it.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.stopRipple();
            }
            this.target = target;
        }

        // Starts a ripple on the target where the finger points, relative to the target.
        @Override
        public void onAnimationRepeat(Animator animation) {
            // target and finger must be non-null. The offsets use layout positions and ignore
            // the finger's translation.
            target.startRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}
