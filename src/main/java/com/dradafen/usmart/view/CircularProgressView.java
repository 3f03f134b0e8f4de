/*
 * Draws an indeterminate spinner by recomputing the ring's geometry from the view's current size
 * on every frame, reusing one Paint and one RectF. Each onDraw call schedules the next frame
 * itself, so the animation needs no Animator or timer and its phase follows the system uptime
 * clock.
 */
package com.dradafen.usmart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate progress ring: a quarter arc that turns once a second while the view is drawn.
 */
public class CircularProgressView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#3A91FF"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the shorter side and at least 2 px; a 48 px view gets a 4.8 px
        // stroke.
        float stroke = Math.max(2, size / 10);
        paint.setStrokeWidth(stroke);
        // Insetting by half the stroke keeps the stroke inside the view. For a 100×60 view: size
        // 60, stroke 6, left 23, top 3, oval 23..77 by 3..57.
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        // At 250 ms past a whole second the arc starts at 90°, so every instance on screen turns
        // in step.
        float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000;
        canvas.drawArc(oval, start, 90, false, paint);
        // Drawing stops by itself once the view is hidden.
        postInvalidateOnAnimation();
    }
}
