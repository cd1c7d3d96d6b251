package com.iflytek.controlview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

// A WaveformView that ignores touches; setDisplayRange(start, end px): only those columns drawn;
// setInterval(px): the wave shifted left by px.
public class NoTouchWaveformView extends WaveformView {

    public NoTouchWaveformView(Context context) {
        super(context);
    }

    public NoTouchWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayRange(int start, int end) {
        displayStart = start;
        displayEnd = end;
        invalidate();
    }

    public void setInterval(int px) {
        interval = px;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
