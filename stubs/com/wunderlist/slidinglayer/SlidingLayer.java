// Replacement for SlidingLayer (com.wunderlist:sliding-layer): a layer stuck to the bottom, closed (only its top
// 48dp, the handle, shows) or opened (all of it); while sliding is enabled a drag up or down on it, or a tap on
// the closed handle, opens or closes it.
package com.wunderlist.slidinglayer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
    private final int previewHeight;
    private final int touchSlop;
    private boolean opened;
    private boolean slidingEnabled = true;
    private float downY;
    private ObjectAnimator animator;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewHeight = (int) (48 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smooth) {
        opened = true;
        scrollContent(0, smooth);
    }

    public void closeLayer(boolean smooth) {
        opened = false;
        scrollContent(closedScroll(), smooth);
    }

    /** Closed, the content is moved down so that only its top previewHeight pixels stay inside the layer. */
    private int closedScroll() {
        return -Math.max(0, getHeight() - previewHeight);
    }

    private void scrollContent(int y, boolean smooth) {
        if (animator != null) animator.cancel();
        if (smooth) {
            animator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y).setDuration(250);
            animator.start();
        } else {
            setScrollY(y);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrollContent(opened ? 0 : closedScroll(), false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY = event.getY();
        return slidingEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touches above the content (the empty part of a closed layer) go to the views behind
                if (!slidingEnabled || event.getY() < -getScrollY()) return false;
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - downY;
                if (dy < -touchSlop || (!opened && dy <= touchSlop)) openLayer(true);
                else if (dy > touchSlop) closeLayer(true);
                return true;
            default:
                return slidingEnabled;
        }
    }
}
