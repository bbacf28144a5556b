/*
 * A RelativeLayout that shows a keyboard theme preview. Glide loads a screenshot, and a blurred
 * copy of it becomes the background; a KeyboardPreview is added only if inflateKeyboard is called.
 * There are install and set-as-wallpaper buttons and an animated pointer image. On the first
 * layout pass the view centers the preview and places the pointer beside one button, chosen from
 * the description's visibility, the source string and two stored preference flags. One infinitely
 * repeating animator nudges the pointer, and a shared listener starts a ripple on the chosen
 * button at each repeat. The attached flag gates background work and UI updates, and detaching
 * cancels the animator, drops the listener and releases the keyboard preview.
 */
package com.bralerix.plugin.view;

import common.base.tracking.EventTracker;
import common.graphics.utils.image.BlurUtils;
import config.app.data.prefs.PreferenceStore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.cruel.night.wolf.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {
    private RippleTextView setAsWallpaperButton;

    /**
     * Set after the first layout so that startPreview runs once, when sizes are known; it is never
     * reset, so a reattached view does not replay it.
     */
    private boolean laidOut;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; read on the main thread and also
     * from the blur worker thread.
     */
    private boolean attached;

    private PreviewFingerListener rippleListener;

    /**
     * Sent to WallpaperActivity as the "source" extra; the value "splash" keeps the pointer on the
     * install button.
     */
    private String source;

    private KeyboardPreview keyboardView;

    private ImageView blurBackground;
    private ImageView screenshot;
    private RelativeLayout previewLayout;
    private TextView description;
    private RippleTextView installButton;
    private TextView ctaButton;
    private ImageView logo;
    private ImageView finger;
    private View installContainer;
    /**
     * Created once by placeFinger and kept across detach; it is only cancelled, so
     * restartAnimation can start it again.
     */
    private ValueAnimator fingerAnimator;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires fingerAnimator to be non-null, because the first call registers the new listener on
     * it; later calls reuse the listener and only swap its target.
     */
    private void attachRipple(RippleTextView target) {
        if (rippleListener != null) {
            rippleListener.setTarget(target);
        } else {
            rippleListener = new PreviewFingerListener(target, finger);
            fingerAnimator.addListener(rippleListener);
        }
    }

    // Blurs the screenshot off the main thread and shows it as the background.
    private void blurBackground(Bitmap thumbnail) {
        // A new single-thread executor for each call; shutdown right after submitting lets its
        // thread finish the one task and exit, and a failed blur leaves the background unchanged.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurred = BlurUtils.blur(thumbnail, 25);
                    // Checked twice: here to skip posting when already detached, and again on the
                    // main thread because the view may detach before the posted runnable runs.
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
     * Moves the target up and to the left by the same offset on both axes, then jumps back and
     * repeats forever. Each restart fires onAnimationRepeat, which drives the ripple.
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

    /**
     * The click is always logged, but the activity is launched and the pointer moved only while
     * the view is attached and shown.
     */
    private void onSetWallpaperClick(View v) {
        EventTracker.logEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception ignore) {
            }

            // Runs even if the launch threw, so the pointer is re-chosen from the current
            // preference flags.
            placeFinger();
        }
    }

    // Points the finger at the install button or, once the keyboard is applied, at the wallpaper button.
    private void placeFinger() {
        // Branches are checked in order: a visible description, the "splash" source or an unset
        // "apply_kb" all point at the install button. An unset "apply_wallpaper" points at the
        // wallpaper button. When both flags are set, "apply_wallpaper" is reset, so the next call
        // points at the wallpaper button again.
        RippleTextView target = installButton;
        // The same LayoutParams object is changed and reassigned; addRule replaces any earlier
        // BELOW anchor, so only the latest one applies.
        RelativeLayout.LayoutParams fingerLp = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        ViewGroup.MarginLayoutParams targetLp;

        if (description.getVisibility() == View.VISIBLE) {
            fingerLp.addRule(RelativeLayout.BELOW, R.id.description);
            targetLp = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if ("splash".equals(source)) {
            target = installButton;
            fingerLp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            targetLp = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PreferenceStore.getBoolean(App.getAppContext(), "apply_kb")) {
            target = installButton;
            fingerLp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            targetLp = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PreferenceStore.getBoolean(App.getAppContext(), "apply_wallpaper")) {
            target = setAsWallpaperButton;
            targetLp = (ViewGroup.MarginLayoutParams) setAsWallpaperButton.getLayoutParams();
            fingerLp.addRule(RelativeLayout.BELOW, R.id.install_container);
        } else {
            PreferenceStore.putBoolean(App.getAppContext(), "apply_wallpaper", false);
            target = installButton;
            fingerLp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            targetLp = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        }

        // Left margin is three quarters of this view's width; top margin is half the target's
        // height plus its top margin, read from layout params. For example, width 1080 and a 120
        // px button with a 20 px top margin give margins (810, 80).
        fingerLp.setMargins(getWidth() * 3 / 4, targetLp.height / 2 + targetLp.topMargin, 0, 0);

        finger.setLayoutParams(fingerLp);
        finger.setVisibility(VISIBLE);

        // Only the first call creates and starts the animator; later calls just retarget the
        // listener and leave the running animation alone.
        if (fingerAnimator == null) {
            // The offset scales 8 px by screen height over 1080 with integer division: 1920 px
            // gives 14 and 720 px gives 5; each cycle lasts 1000 ms.
            fingerAnimator = createFingerAnimator(finger, 8 * getResources().getDisplayMetrics().heightPixels / 1080, 1000);
            attachRipple(target);
            fingerAnimator.start();
        } else {
            attachRipple(target);
        }
    }

    // Centers the preview vertically, scrolling instead when it does not fit.
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Half of the height left below the install container. With height 1800 and bottom 1400
        // the margin is 200; with bottom 2000 it is -100, so the scroll view moves by 200 and the
        // margin becomes 0.
        int margin = (getHeight() - installContainer.getBottom()) / 2;

        if (margin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            margin = 0;
        }

        lp.topMargin = margin;
        previewLayout.setLayoutParams(lp);
    }

    /**
     * Cancel stops the pointer where it is and leaves the ripple listener registered.
     */
    public void stopAnimation() {
        if (this.fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardView != null) {
            keyboardView.stopAnimation();
        }
    }

    /**
     * A ViewStub can inflate only once, so the null check makes repeat calls no-ops; call it
     * before the first layout for startPreview to use the keyboard.
     */
    public void inflateKeyboard() {
        if (keyboardView == null) {
            ViewStub keyboard = findViewById(R.id.theme_preview);
            keyboardView = new KeyboardPreview(keyboard.inflate());
        }
    }

    /**
     * Prepares the keyboard first, then does the layout-dependent margin and pointer placement,
     * and starts the keyboard animation last.
     */
    public void startPreview() {
        if (keyboardView != null) {
            keyboardView.prepare();
        }

        adjustPreviewMargin();
        placeFinger();

        if (keyboardView != null) {
            keyboardView.startAnimation();
        }
    }

    public void pauseKeyboard() {
        if (keyboardView != null) {
            keyboardView.pause();
        }
    }

    public void resumeKeyboard() {
        if (keyboardView != null) {
            keyboardView.resume();
        }
    }

    /**
     * placeFinger may itself create and start the animator; cancel followed by start then restarts
     * it from the beginning in every case.
     */
    public void restartAnimation() {
        placeFinger();
        if (this.fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }

        if (keyboardView != null) {
            keyboardView.startAnimation();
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
        // rippleListener is set only by attachRipple after the animator exists, so fingerAnimator
        // is non-null inside this branch.
        if (rippleListener != null) {
            // Drops the listener's view references and takes it off the animator, so no repeat
            // callback reaches the cleared listener once the animator is started again.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setTarget(null);
            rippleListener = null;
        }

        if (finger != null) {
            finger.clearAnimation();
        }
        // The animator is kept; after reattaching, placeFinger registers a new listener on it, but
        // only restartAnimation starts it again.
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardView != null) {
            keyboardView.stopAnimation();
            keyboardView.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only from this point, and every other method relies on the fields
        // filled here.
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        logo = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);
        // Swallows clicks so they do not reach the views below.
        findViewById(R.id.blockView).setOnClickListener(v -> { });
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(v -> onSetWallpaperClick(v));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            startPreview();
            laidOut = true;
        }
    }

    public void setCta(int resId) {
        if (ctaButton != null) {
            ctaButton.setText(resId);
        }
    }

    public void setInstallDescription(CharSequence installDescription) {
        // Null or empty text leaves the description as it was; once shown, it stays visible in
        // this class and anchors the pointer to the install button.
        if (description != null && !TextUtils.isEmpty(installDescription)) {
            this.description.setText(installDescription);
            this.description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String imageUrl) {
        // Loads the URL as a bitmap into the screenshot and blurs the same bitmap for the
        // background while attached; returning false in both callbacks keeps Glide's default
        // handling, so the image is still set.
        Glide.with(getContext())
                .load(imageUrl)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap thumbnail, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurBackground(thumbnail);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    /**
     * Same flow as the URL variant, for a drawable resource id.
     */
    public void setKeyboardScreenshotRes(int res) {
        Glide.with(getContext())
                .load(res)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap thumbnail, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurBackground(thumbnail);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    public void setLogo(int resId) {
        logo.setImageResource(resId);
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        // A null listener is ignored rather than clearing one already set.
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

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String logoUrl) {
        // Padding is added only for URL logos; the resource overload does not reset it.
        final int iconPadding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        logo.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        Glide.with(getContext())
                .load(logoUrl)
                .into(logo);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    /**
     * Restarts the target's ripple on every animator repeat, where the finger points.
     */
    public static class PreviewFingerListener extends AnimatorListenerAdapter {
        RippleTextView target;
        ImageView finger;

        public PreviewFingerListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Stops the old target's ripple before switching, so only one button ripples; passing null
         * just stops it.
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
            // Both target and finger must be non-null here. The ripple origin is the finger's
            // layout position relative to the target; translation is not included.
            target.startRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}
