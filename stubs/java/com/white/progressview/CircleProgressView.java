package com.white.progressview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for com.white:progressview's CircleProgressView, whose repository is gone: a determinate
 * ProgressBar drawn as a plain ring, with an animated setProgressInTime.
 */
public class CircleProgressView extends ProgressBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        // The horizontal style is the determinate one; this view draws its own ring.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
    }

    /** Animates the progress from start to end over duration milliseconds. */
    public void setProgressInTime(int start, int end, long duration) {
        ObjectAnimator.ofInt(this, "progress", start, end).setDuration(duration).start();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        paint.setColor(Color.rgb(0xF5, 0xB7, 0x00));
        canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, paint);
    }
}
