package com.dradafen.usmart.timepicker;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel picker. Its children are the adapter's item views around the current item; the
 * current item is scrolled to the middle, and a drag moves the wheel one item per item height.
 * The view is visibleItems item heights tall (unless the layout fixes its height).
 */
public class WheelView extends LinearLayout {
    private WheelViewAdapter viewAdapter;
    private int visibleItems = 5;
    private int currentItem = 0;
    private int itemHeight = 0;
    // Drag distance in px not yet turned into an item change; positive moves the items down.
    private int offset = 0;
    private View currentView;
    // Item views by index; kept so the adapter refills the same views.
    private SparseArray<View> views = new SparseArray<View>();

    private float lastY;
    private float downY;
    private boolean scrolling;
    private int touchSlop;

    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild(false);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        views.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        setCurrentItem(currentItem);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Clamps index to the items and shows it in the middle. The changing listeners hear of a change.
     */
    public void setCurrentItem(int index) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        index = Math.max(0, Math.min(index, count - 1));
        int old = currentItem;
        currentItem = index;
        offset = 0;
        rebuild(false);
        if (old != index) {
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void refresh() {
        rebuild(true);
        setCurrentItem(currentItem);
    }

    /**
     * Puts the item views from currentItem-visibleItems/2-1 to currentItem+visibleItems/2+1 in as
     * children. Views already made are asked from the adapter again only when refreshing.
     */
    private void rebuild(boolean refreshViews) {
        removeAllViews();
        currentView = null;
        if (viewAdapter != null) {
            int half = visibleItems / 2 + 1;
            int count = viewAdapter.getItemsCount();
            for (int i = Math.max(0, currentItem - half); i <= currentItem + half && i < count; i++) {
                View view = views.get(i);
                if (view == null || refreshViews) {
                    view = viewAdapter.getItem(i, view, this);
                }
                if (view == null) {
                    continue;
                }
                views.put(i, view);
                addView(view);
                if (i == currentItem) {
                    currentView = view;
                }
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (currentView != null && currentView.getMeasuredHeight() > 0) {
            itemHeight = currentView.getMeasuredHeight();
        }
        setMeasuredDimension(getMeasuredWidth(), resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateScroll();
    }

    private void updateScroll() {
        if (currentView != null) {
            scrollTo(0, currentView.getTop() + currentView.getHeight() / 2 - getHeight() / 2 - offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewAdapter == null || itemHeight == 0) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.abs(event.getY() - downY) > touchSlop) {
                    scrolling = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                if (scrolling) {
                    offset += (int) (event.getY() - lastY);
                    lastY = event.getY();
                    scrollByOffset();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                updateScroll();
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Turns each half item height of drag into a step to the next item; at either end the drag
     * stops at half an item.
     */
    private void scrollByOffset() {
        int item = currentItem;
        int count = viewAdapter.getItemsCount();
        while (offset > itemHeight / 2 && item > 0) {
            offset -= itemHeight;
            item--;
        }
        while (offset < -itemHeight / 2 && item < count - 1) {
            offset += itemHeight;
            item++;
        }
        offset = Math.max(-itemHeight / 2, Math.min(offset, itemHeight / 2));
        if (item != currentItem) {
            int keep = offset;
            setCurrentItem(item);
            offset = keep;
        }
        updateScroll();
    }
}
