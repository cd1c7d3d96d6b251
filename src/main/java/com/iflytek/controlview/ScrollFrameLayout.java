/*
 * Moves the frame horizontally by rewriting the leftMargin of its layout params, so the parent
 * must give it margin params or the casts in margin and setMargin fail. Drags, relative moves and
 * absolute positions all pass through setScrollPosition, which clamps the margin and notifies only
 * when the margin really changes. The static margin helpers are also used by ScrollImageView.
 */
package com.iflytek.controlview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// The voice track: a drag (onMoveStarted on DOWN), moveLeft/moveRight(px) and setScrollPosition move
// its leftMargin, clamped to [min, max] (max < min: min). Each change calls
// onLayoutChanged(margin - min, margin, max, getWidth()).
public class ScrollFrameLayout extends FrameLayout {

    public interface OnLayoutListener {
        void onMoveStarted();

        void onLayoutChanged(int moveLen, int roll, int maxRoll, int timeWidth);
    }

    private OnLayoutListener listener;
    /**
     * downMargin and downX are captured on ACTION_DOWN, so each move is measured from where the
     * drag began, not from the previous event.
     */
    private int minLeftMargin, maxLeftMargin, downMargin;
    private float downX;

    public ScrollFrameLayout(Context context) {
        super(context);
    }

    public ScrollFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        this.listener = listener;
    }

    public void setMinLeftMargin(int margin) {
        minLeftMargin = margin;
    }

    public void setMaxLeftMargin(int margin) {
        maxLeftMargin = margin;
    }

    public void moveLeft(int px) {
        setScrollPosition(margin(this) - px);
    }

    public void moveRight(int px) {
        setScrollPosition(margin(this) + px);
    }

    public void setScrollPosition(int leftMargin) {
        // Applies the max first, then the min: with min 0 and max 200, a request of 250 gives 200
        // and -30 gives 0.
        int margin = Math.max(minLeftMargin, Math.min(maxLeftMargin, leftMargin));
        // Gives no callback when the clamped margin equals the current one, as when pushing
        // further past a bound.
        if (setMargin(this, margin) && listener != null) {
            listener.onLayoutChanged(margin - minLeftMargin, margin, maxLeftMargin, getWidth());
        }
    }

    static int margin(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin;
    }

    // False if v is there already.
    static boolean setMargin(View v, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if (params.leftMargin == margin) {
            return false;
        }
        params.leftMargin = margin;
        // Setting the params back requests a new layout so the move is drawn.
        v.setLayoutParams(params);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw x: the view itself moves under the finger.
            downX = event.getRawX();
            downMargin = margin(this);
            if (listener != null) {
                listener.onMoveStarted();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Measures from the down point: with downMargin 40 and the finger 25 px to the right,
            // the request is 65 before clamping.
            setScrollPosition(downMargin + (int) (event.getRawX() - downX));
        }
        // Consuming every event, DOWN included, keeps the MOVE events coming to this view.
        return true;
    }
}
