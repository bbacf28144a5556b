package com.bralerix.plugin.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a ripple: a translucent circle spreading from a point until it covers
 * the whole view, then gone.
 */
public class RippleTextView extends TextView {
    private static final long RIPPLE_DURATION = 800;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(0x80FFFFFF);
    }

    /**
     * Starts a new ripple at (x, y), in this view's coordinates; a running one is stopped first.
     * The point may lie outside the view: the ripple still grows until it reaches every corner.
     */
    public void startRipple(float x, float y) {
        stopRipple();
        rippleX = x;
        rippleY = y;
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        rippleAnimator = ValueAnimator.ofFloat(0, maxRadius);
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(animation -> {
            rippleRadius = (float) animation.getAnimatedValue();
            invalidate();
        });
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rippleRadius = 0;
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        rippleRadius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
