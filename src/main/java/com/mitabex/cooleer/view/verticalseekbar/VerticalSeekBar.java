package com.mitabex.cooleer.view.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar standing upright: the bar is laid out and drawn turned by -90 degrees, so progress 0
 * is at the bottom and the maximum at the top, and a touch sets the progress from its height.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    private SeekBar.OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        // The listener is kept here because onTouchEvent reports start and stop of tracking itself
        // and never passes touches to the superclass.
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are passed swapped, so the superclass lays the track out along the
        // view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures with the specs swapped, as if the bar lay flat. The result is
        // then swapped back, so the view is as tall as the flat bar is wide.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 makes the bar's x axis point up the screen. Translating by -getHeight()
        // brings the drawing back into the view, so the bar's x = 0 lands at the bottom edge.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) mListener.onStartTrackingTouch(this);
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromY(event.getY());
                if (mListener != null) mListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed while enabled, so the moves and the up of the gesture keep
        // coming to this view.
        return true;
    }

    /**
     * The turned bar's left and right paddings lie along the height: the track runs from
     * getHeight() - paddingLeft (0) up to paddingRight (the maximum). setProgress clamps the
     * value and calls the listener's onProgressChanged when it changes.
     */
    private void setProgressFromY(float y) {
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        // A bar no taller than its paddings has no track, and dividing by it would give infinity
        // or a flipped sign.
        if (track <= 0) return;
        // For example, with height 200 and both paddings 10, the track is 180 and y = 100 gives
        // (190 - 100) / 180 = 0.5, which is 50 of a max of 100. Touches on the paddings give
        // fractions below 0 or above 1.
        float fraction = (getHeight() - getPaddingLeft() - y) / track;
        setProgress(Math.round(fraction * getMax()));
        // The thumb is placed in onSizeChanged; call it again with the turned size.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
