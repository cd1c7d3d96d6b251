/*
 * Draws bars from a SoundFile's frame gains, tiling the frames repeatCount times across the padded
 * width, with the selection painted behind and the playback line on top. Each column's bar is the
 * loudest gain among the frames mapped to it, scaled against the file's loudest frame so a peak
 * spans the full height about the centre. timeToPixel and pixelToTime share the same span and
 * total time, so each undoes the other up to integer rounding. The display range and shift default
 * to the whole width with no offset.
 */
package com.iflytek.controlview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.iflytek.controlview.audio.SoundFile;

// A SoundFile's frame gains, repeated setRepeatCount times (min 1), between the paddings
// ([getWaveStart(), getWaveEnd()) px); time <-> px is linear over duration x repeats (unclamped).
// setSelection(start, end px): highlighted span; setPlayback(px): red line (< 0: none).
// Listener.onScrollEnd: a touch on it ended.
public class WaveformView extends View {

    public interface Listener {
        void onScrollEnd();
    }

    public static class ListenerAdapter implements Listener {
        public void onScrollEnd() {
        }
    }

    private final Paint wavePaint = new Paint();
    private final Paint selectionPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private SoundFile soundFile;
    private int repeatCount = 1;
    private int selectionStart, selectionEnd;
    /**
     * -1 means no playback line; onDraw draws it only at 0 or more.
     */
    private int playback = -1;
    private Listener listener;
    // NoTouchWaveformView's range and shift.
    int displayStart, displayEnd = Integer.MAX_VALUE, interval;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(0xFF3D8BFF);
        selectionPaint.setColor(0x553D8BFF);
        playbackPaint.setColor(0xFFFF3030);
        playbackPaint.setStrokeWidth(2);
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        invalidate();
    }

    public void setRepeatCount(int count) {
        // Counts below 1 become 1, so the repeat never zeroes totalTime or the frame total.
        repeatCount = Math.max(1, count);
        invalidate();
    }

    public void setSelection(int startPx, int endPx) {
        selectionStart = startPx;
        selectionEnd = endPx;
        invalidate();
    }

    public void setPlayback(int px) {
        playback = px;
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getWaveStart() {
        return getPaddingLeft();
    }

    public int getWaveEnd() {
        return getWidth() - getPaddingRight();
    }

    private long totalTime() {
        // One pass's duration in ms times the repeats; with no file it is 0, which timeToPixel
        // maps to the wave start.
        return soundFile == null ? 0 : soundFile.getDuration() * repeatCount;
    }

    public int timeToPixel(int ms) {
        long total = totalTime();
        // The long cast keeps ms times span from overflowing int; with a total of 120000 ms and a
        // span of 600 px, 30000 ms maps to getWaveStart() + 150.
        return getWaveStart() + (total <= 0 ? 0 : (int) (ms * (long) span() / total));
    }

    public int pixelToTime(int px) {
        // Not clamped, so pixels left of the wave give negative times; with a span of 600 and a
        // total of 120000, getWaveStart() + 150 maps back to 30000.
        return span() <= 0 ? 0 : (int) ((px - getWaveStart()) * totalTime() / span());
    }

    private int span() {
        return getWaveEnd() - getWaveStart();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int span = span();
        // Columns are limited to both the view width and the display range.
        int from = Math.max(0, displayStart);
        int to = Math.min(getWidth(), displayEnd);
        // Drawn before the bars so the wave paints over the selection.
        if (selectionEnd > selectionStart) {
            canvas.drawRect(Math.max(from, selectionStart), 0, Math.min(to, selectionEnd), height,
                    selectionPaint);
        }
        if (soundFile != null && soundFile.getNumFrames() > 0) {
            int[] gains = soundFile.getFrameGains();
            int frames = gains.length;
            // Starting at 1 avoids dividing by zero when every frame is silent.
            int max = 1;
            for (int g : gains) {
                max = Math.max(max, g);
            }
            // Counts frames across all repeats; the index modulo frames wraps to the first frame
            // for each repeat.
            long total = (long) frames * repeatCount;
            float middle = height / 2f;
            for (int x = from; x < to; x++) {
                // Position within the wave, offset by interval so a positive interval shifts the
                // content left.
                int pos = x + interval - getWaveStart();
                if (pos < 0 || pos >= span) {
                    continue;
                }
                // The loudest of the frames on this column.
                long f0 = pos * total / span;
                // Takes at least one frame per column even when columns outnumber frames: 100
                // frames over a 400 px span give column 3 the range 0 to 1, i.e. frame 0.
                long f1 = Math.max(f0 + 1, (pos + 1) * total / span);
                int gain = 0;
                for (long f = f0; f < f1; f++) {
                    gain = Math.max(gain, gains[(int) (f % frames)]);
                }
                // At least 0.5 so silent columns still show a thin line; a gain equal to max
                // reaches the top and bottom edges.
                float half = Math.max(0.5f, middle * gain / max);
                canvas.drawLine(x, middle - half, x, middle + half, wavePaint);
            }
        }
        if (playback >= 0) {
            canvas.drawLine(playback, 0, playback, height, playbackPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onScrollEnd();
        }
        // Consumes DOWN so that the later ACTION_UP is delivered and onScrollEnd can fire.
        return true;
    }
}
