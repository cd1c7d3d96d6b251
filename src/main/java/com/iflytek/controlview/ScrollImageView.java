/*
 * Lets the user drag an image horizontally by its leftMargin, using ScrollFrameLayout's margin
 * helpers, so its layout params must be margin params. Unlike the frame, it reports nothing while
 * moving: only the drag's start and final position reach the listener. setProgress places it
 * silently, and isTouching tells callers whether a drag is under way.
 */
package com.iflytek.controlview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

// The playhead: a drag moves its leftMargin, clamped to [min, max] (max < min: min); onSeekStart on
// DOWN, onSeekChanged(margin, margin >= max) on UP/CANCEL. setProgress(px): margin min + px, clamped,
// no callback. isTouching(): between DOWN and UP/CANCEL.
public class ScrollImageView extends ImageView {

    public interface OnSeekChangeListener {
        void onSeekStart();

        void onSeekChanged(int leftMargin, boolean isToTop);
    }

    private OnSeekChangeListener listener;
    private int minLeftMargin, maxLeftMargin, downMargin;
    private boolean touching;
    private float downX;

    public ScrollImageView(Context context) {
        super(context);
    }

    public ScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public void setMinLeftMargin(int margin) {
        minLeftMargin = margin;
    }

    public void setMaxLeftMargin(int margin) {
        maxLeftMargin = margin;
    }

    public void setProgress(int px) {
        // px counts from the minimum: with min 30, px 100 gives margin 130 unless that exceeds
        // max.
        moveTo(minLeftMargin + px);
    }

    public boolean isTouching() {
        return touching;
    }

    private void moveTo(int leftMargin) {
        // Ignores the result of setMargin, so an unchanged position is just a no-op.
        ScrollFrameLayout.setMargin(this, Math.max(minLeftMargin, Math.min(maxLeftMargin, leftMargin)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            downX = event.getRawX();
            downMargin = ScrollFrameLayout.margin(this);
            if (listener != null) {
                listener.onSeekStart();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Moves without any callback; listeners learn the position only when the touch ends.
            moveTo(downMargin + (int) (event.getRawX() - downX));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            int margin = ScrollFrameLayout.margin(this);
            if (listener != null) {
                // Reported on CANCEL as well, so a drag cut off by a parent still delivers its
                // last position.
                listener.onSeekChanged(margin, margin >= maxLeftMargin);
            }
        }
        // Consumes every event, so the MOVE and UP events that follow DOWN reach this view.
        return true;
    }
}
