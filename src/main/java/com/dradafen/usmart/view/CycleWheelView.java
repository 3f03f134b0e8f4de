/*
 * Keeps two pieces of state, the selected index and a drag offset in pixels. onTouchEvent updates
 * them and onDraw reads them. Rows are drawn relative to the centred selection and shifted by the
 * offset. A drag trades half-row offsets for index steps. Release clears the offset and notifies
 * the listener. The measured height and the row height both come from wheelSize, so changing it
 * needs a new layout as well as a redraw.
 */
package com.dradafen.usmart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical label picker showing wheelSize rows; the middle row is the selection. A drag moves
 * the labels one row per row height; with cycling on, the list wraps around. The selection
 * starts at index 0.
 */
public class CycleWheelView extends View {
    private List<String> labels = new ArrayList<String>();
    /**
     * setWheelSize keeps this odd and at least 3, so a single middle row always exists.
     */
    private int wheelSize = 5;
    private boolean cycleEnable;
    private int selection = 0;
    // Drag distance in px not yet turned into a row change; positive moves the labels down.
    private int offset = 0;
    private float lastY;

    private int labelColor = Color.GRAY;
    private int labelSelectColor = Color.BLACK;
    private int solidColor = Color.TRANSPARENT;
    private int selectSolidColor = Color.TRANSPARENT;
    private int dividerColor = Color.LTGRAY;
    private int dividerHeight = 1;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelItemSelectedListener listener;

    public CycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
        // Going back to 0 keeps the index valid for a list that may be shorter than the last one.
        selection = 0;
        invalidate();
    }

    public void setCycleEnable(boolean cycleEnable) {
        this.cycleEnable = cycleEnable;
        invalidate();
    }

    /**
     * @param wheelSize number of rows shown, odd and at least 3
     */
    public void setWheelSize(int wheelSize) throws CycleWheelViewException {
        // Sizes such as 1 or 4 are refused, because they have no middle row with rows on both
        // sides.
        if (wheelSize < 3 || wheelSize % 2 == 0) {
            throw new CycleWheelViewException("Wheel size must be an odd number >= 3");
        }
        this.wheelSize = wheelSize;
        // Layout is requested because onMeasure derives the desired height from wheelSize.
        requestLayout();
        invalidate();
    }

    /**
     * Lines above and below the selected row.
     */
    public void setDivider(int color, int height) {
        dividerColor = color;
        dividerHeight = height;
        invalidate();
    }

    public void setLabelColor(int color) {
        labelColor = color;
        invalidate();
    }

    public void setLabelSelectColor(int color) {
        labelSelectColor = color;
        invalidate();
    }

    /**
     * Background of the unselected rows and of the selected row.
     */
    public void setSolid(int unselectedSolidColor, int selectedSolidColor) {
        solidColor = unselectedSolidColor;
        selectSolidColor = selectedSolidColor;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(WheelItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Index into the labels list.
     */
    public int getSelection() {
        return selection;
    }

    public String getSelectLabel() {
        // An empty list returns "" instead of calling get(0), which would throw.
        return labels.isEmpty() ? "" : labels.get(selection);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 80 dp of width and 40 dp per row. At density 2 with 5 rows that is 160×400 px,
        // and resolveSize lets an exact or smaller parent spec override it.
        setMeasuredDimension(resolveSize((int) (80 * density), widthMeasureSpec),
                resolveSize((int) (40 * density) * wheelSize, heightMeasureSpec));
    }

    private int rowHeight() {
        // The floor of 1 keeps the row height non-zero when the view has no size yet.
        return Math.max(1, getHeight() / wheelSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int rh = rowHeight();
        // The selected band sits in the vertical centre. With h 400 and rh 80, top is 160 and the
        // band spans 160..240.
        int top = h / 2 - rh / 2;
        paint.setColor(solidColor);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(selectSolidColor);
        canvas.drawRect(0, top, w, top + rh, paint);
        if (dividerHeight > 0) {
            paint.setColor(dividerColor);
            canvas.drawRect(0, top, w, top + dividerHeight, paint);
            // Both divider lines are drawn inside the selected band, at its top and bottom edges.
            canvas.drawRect(0, top + rh - dividerHeight, w, top + rh, paint);
        }
        int n = labels.size();
        paint.setTextSize(rh * 0.5f);
        // ascent is negative and descent positive, so this shift centres the glyphs on the row's
        // midline.
        float baseline = -(paint.descent() + paint.ascent()) / 2;
        // The loop covers one extra row past each edge, so a label sliding in during a drag is
        // already drawn. For 5 rows, k runs from -3 to 3. When the list is empty, n > 0 skips the
        // loop.
        for (int k = -wheelSize / 2 - 1; k <= wheelSize / 2 + 1 && n > 0; k++) {
            int index = selection + k;
            if (cycleEnable) {
                // The double modulo wraps negatives. With selection 0, k -2 and n 10, -2 % 10 is
                // -2, and adding 10 gives index 8.
                index = ((index % n) + n) % n;
            } else if (index < 0 || index >= n) {
                // Without cycling, rows past either end of the list stay empty.
                continue;
            }
            paint.setColor(k == 0 ? labelSelectColor : labelColor);
            canvas.drawText(labels.get(index), w / 2f, h / 2f + k * rh + offset + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int n = labels.size();
        int rh = rowHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move adds its delta truncated to whole pixels.
                offset += (int) (event.getY() - lastY);
                lastY = event.getY();
                // Past half a row downwards, the previous label becomes the selection and the
                // offset drops by one row. With rh 80 and offset 50, the offset becomes -30 and
                // the selection goes down by one. Without cycling it stops at index 0.
                while (offset > rh / 2 && n > 0 && (cycleEnable || selection > 0)) {
                    offset -= rh;
                    selection = (selection - 1 + n) % n;
                }
                while (offset < -rh / 2 && n > 0 && (cycleEnable || selection < n - 1)) {
                    offset += rh;
                    selection = (selection + 1) % n;
                }
                // The clamp keeps the labels within half a row of the rest position, also at a
                // non-cycling end of the list.
                offset = Math.max(-rh / 2, Math.min(offset, rh / 2));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release snaps straight back to the rest position, with no fling.
                offset = 0;
                invalidate();
                // Fires on every release or cancel, even when the selection did not change, but
                // only when there are labels.
                if (listener != null && n > 0) {
                    listener.onItemSelected(selection, labels.get(selection));
                }
                break;
        }
        // Returning true for every event claims the whole gesture from ACTION_DOWN on.
        return true;
    }

    public interface WheelItemSelectedListener {
        void onItemSelected(int position, String label);
    }

    public static class CycleWheelViewException extends Exception {
        public CycleWheelViewException(String detailMessage) {
            super(detailMessage);
        }
    }
}
