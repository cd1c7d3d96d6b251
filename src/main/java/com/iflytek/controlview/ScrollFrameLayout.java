package com.iflytek.controlview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The voice track: its leftMargin (MarginLayoutParams, e.g. in a RelativeLayout) stays in
 * [minLeftMargin, maxLeftMargin] (max < min: min). A horizontal drag (onMoveStarted on ACTION_DOWN),
 * moveLeft/moveRight(px) and setScrollPosition(leftMargin) move it, clamped. Each move that changes
 * the margin calls onLayoutChanged(moveLen = leftMargin - minLeftMargin, roll = leftMargin,
 * maxRoll = maxLeftMargin, timeWidth = getWidth()). setMin/MaxLeftMargin only store the bounds.
 */
public class ScrollFrameLayout extends FrameLayout {

    public interface OnLayoutListener {
        void onMoveStarted();

        void onLayoutChanged(int moveLen, int roll, int maxRoll, int timeWidth);
    }

    private OnLayoutListener listener;
    private int minLeftMargin;
    private int maxLeftMargin;
    private float downX;
    private int downMargin;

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
        setScrollPosition(getLeftMargin() - px);
    }

    public void moveRight(int px) {
        setScrollPosition(getLeftMargin() + px);
    }

    public void setScrollPosition(int leftMargin) {
        int margin = Math.max(minLeftMargin, Math.min(maxLeftMargin, leftMargin));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (params == null || params.leftMargin == margin) {
            return;
        }
        params.leftMargin = margin;
        setLayoutParams(params);
        if (listener != null) {
            listener.onLayoutChanged(margin - minLeftMargin, margin, maxLeftMargin, getWidth());
        }
    }

    private int getLeftMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        return params == null ? 0 : params.leftMargin;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw x: the view itself moves under the finger.
                downX = event.getRawX();
                downMargin = getLeftMargin();
                if (listener != null) {
                    listener.onMoveStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                setScrollPosition(downMargin + (int) (event.getRawX() - downX));
                break;
            default:
                break;
        }
        return true;
    }
}
