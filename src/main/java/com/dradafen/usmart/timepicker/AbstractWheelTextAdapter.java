package com.dradafen.usmart.timepicker;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Wheel adapter whose items are text. The item at currentIndex gets maxTextSize, the others
 * minTextSize (in sp). Every TextView handed out is recorded once for getTestViews().
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    private int currentIndex;
    private int maxTextSize;
    private int minTextSize;

    private ArrayList<View> arrayList = new ArrayList<View>();

    public ArrayList<View> getTestViews() {
        return arrayList;
    }

    /**
     * @param itemResource layout of one item
     * @param itemTextResource id of the TextView inside it, 0 when the layout is the TextView
     * @param currentIndex index shown with maxTextSize
     */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource,
                                       int currentIndex, int maxTextSize, int minTextSize) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.currentIndex = currentIndex;
        this.maxTextSize = maxTextSize;
        this.minTextSize = minTextSize;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * Text of the item at index.
     */
    protected abstract CharSequence getItemText(int index);

    /**
     * Returns null for an index outside 0 to getItemsCount()-1. A cached view is reused.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (cachedView == null) {
            cachedView = inflater.inflate(itemResourceId, parent, false);
        }
        TextView textView = itemTextResourceId == 0 ? (TextView) cachedView
                : (TextView) cachedView.findViewById(itemTextResourceId);
        if (textView != null) {
            if (!arrayList.contains(textView)) {
                arrayList.add(textView);
            }
            CharSequence text = getItemText(index);
            textView.setText(text == null ? "" : text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, index == currentIndex ? maxTextSize : minTextSize);
        }
        return cachedView;
    }
}
