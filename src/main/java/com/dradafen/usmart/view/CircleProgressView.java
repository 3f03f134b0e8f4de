/*
 * Draws a background bitmap across the whole view with a progress arc on top, either as a stroked
 * ring or as a filled pie slice. onMeasure caches the size and radius. onDraw reads those cached
 * values to draw the background and then the arc. setValue stores the progress and triggers a
 * redraw.
 */
package com.dradafen.usmart.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dradafen.usmart.R;

// 自定义进度显示
public class CircleProgressView extends View {
    // 圆形背景色
    private int circleBackgroundColor = Color.WHITE;
    // 圆环颜色
    private int circleRingColor = Color.parseColor("#3A91FF");
    // 圆形背景的透明度
    private int circleBackgroundAlpha = 128;// 0-255
    // 圆环的宽度
    private int circleRingWidth = 12;
    /**
     * Shared paint for the arc. Its style is switched between STROKE and FILL on each draw,
     * depending on the mode.
     */
    private Paint mPaint = new Paint();
    private int width;
    private int height;
    // 显示模式
    private boolean isRingStyle;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * One quarter of the smaller view dimension, set in onMeasure. For a 400x300 view it is 300 /
     * 2 * 0.5 = 75.
     */
    private float radius;
    private float pointX;
    private float pointY;
    private Paint mBitPaint;
    private Rect mSrcRect;
    private Rect mDestRect;
    private Bitmap bm;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The drawing methods read these cached fields rather than querying the view, so they stay
        // zero until the first measure.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // 取宽和高中比较小的值作为直径
        radius = Math.min(width, height) / 2F * 0.5f;
        pointX = width / 2F;
        pointY = height / 2F;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        initPaint();
        drawBackground(canvas);
        drawCircleRing(canvas);
    }

    /**
     * Runs at the start of every onDraw, so the bitmap paint is rebuilt each frame.
     */
    private void initPaint() {
        mBitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBitPaint.setFilterBitmap(true);
        mBitPaint.setDither(true);
    }

    private void drawBackground(Canvas canvas) {
        // 画圆形背景
        mPaint.setColor(circleBackgroundColor);
        mPaint.setAlpha(circleBackgroundAlpha);// 设置背景环透明程度
        // The cast requires the resource to be a BitmapDrawable. A null source rect draws the
        // whole bitmap, scaled into the full measured area.
        Drawable drawable = getResources().getDrawable(R.mipmap.u14_03);
        BitmapDrawable bd=(BitmapDrawable) drawable;
        //获取Bitmap对象
        Bitmap bm = bd.getBitmap();
        mSrcRect = new Rect(0,0, width,height );
        mDestRect = new Rect(0,0, width,height );
        canvas.drawBitmap(bm,null, mDestRect, mBitPaint);
    }

    private int progress;
    private void drawCircleRing(Canvas canvas) {
        mPaint.setColor(circleRingColor);
        RectF oval = new RectF();
        if (isRingStyle) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(circleRingWidth);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // 左，上，右，下，这四个参数决定一个弧所存在的矩形
            oval.left = width / 2F -radius + (circleRingWidth/2f);
            oval.top = height / 2F - radius+ (circleRingWidth/2f)-2f;
            oval.right = width / 2F + radius - (circleRingWidth/2f);
            oval.bottom = height / 2F + radius - (circleRingWidth/2f)-2f;
            // The sweep is integer math starting at 3 o'clock: progress 25 gives 90 degrees, and
            // progress 33 gives 11880 / 100 = 118.
            canvas.drawArc(oval,0, 0 + progress * 360 / 100, false, mPaint);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            // In fan mode the slice's box is flush with the left edge, 2 × radius wide and
            // vertically centred. useCenter closes the arc into a pie slice.
            oval.left = 0;
            oval.top = height / 2F - radius;
            oval.right = radius * 2;
            oval.bottom = height / 2F + radius;
            canvas.drawArc(oval,0, 0 + progress * 360 / 100, true, mPaint);
        }
    }

    // 设置进度值
    public void setValue(int value) {
        progress = value;
        invalidate(); // 重绘
    }

    // 设置样式：圆环/扇形
    public void setCircleRingStyle(boolean isRingStyle) {
        // No redraw is requested, so the new style shows at the next onDraw.
        this.isRingStyle = isRingStyle;
    }
    // 设置圆形背景色透明度
    public void setCircleBackgroundAlpha(int alpha){
        this.circleBackgroundAlpha = alpha;
    }
}
