package com.iflytek.controlview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The playhead: its leftMargin (MarginLayoutParams) stays in [minLeftMargin, maxLeftMargin]
 * (max < min: min). A drag moves it: onSeekStart on ACTION_DOWN, onSeekChanged(leftMargin,
 * isToTop = leftMargin >= maxLeftMargin) on ACTION_UP or ACTION_CANCEL. setProgress(px) puts it at
 * minLeftMargin + px, clamped, without a callback. isTouching(): between DOWN and UP/CANCEL.
 * setMin/MaxLeftMargin only store the bounds.
 */
public class ScrollImageView extends ImageView {

    public interface OnSeekChangeListener {
        void onSeekStart();

        void onSeekChanged(int leftMargin, boolean isToTop);
    }

    private OnSeekChangeListener listener;
    private int minLeftMargin;
    private int maxLeftMargin;
    private boolean touching;
    private float downX;
    private int downMargin;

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
        setLeftMargin(minLeftMargin + px);
    }

    public boolean isTouching() {
        return touching;
    }

    private int setLeftMargin(int leftMargin) {
        int margin = Math.max(minLeftMargin, Math.min(maxLeftMargin, leftMargin));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (params != null && params.leftMargin != margin) {
            params.leftMargin = margin;
            setLayoutParams(params);
        }
        return margin;
    }

    private int getLeftMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        return params == null ? 0 : params.leftMargin;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                downX = event.getRawX();
                downMargin = getLeftMargin();
                if (listener != null) {
                    listener.onSeekStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                setLeftMargin(downMargin + (int) (event.getRawX() - downX));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                int margin = getLeftMargin();
                if (listener != null) {
                    listener.onSeekChanged(margin, margin >= maxLeftMargin);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
