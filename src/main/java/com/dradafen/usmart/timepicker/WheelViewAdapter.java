package com.dradafen.usmart.timepicker;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies item views to a WheelView. getItem may return null, and valid indexes run from 0 to
 * getItemsCount()-1. Views passed back in may be reused instead of creating new ones.
 */
public interface WheelViewAdapter {
    /**
     * Returns the view for item with specified index in the wheel.
     * @param index the item index
     * @param currentView the old view to be reused. It can be null if there are no old views exist.
     * @param parent the parent view for creating a new view.
     * @return the item view or null
     */
    View getItem(int index, View currentView, ViewGroup parent);

    /**
     * Returns the count of items in wheel
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Replace existing parent view.
     * @param observer the observer that will be used.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister currently existing parent view
     * @param observer the observer currently being used.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Create and return an empty view
     * @param convertView the old view to be reused. It can be null if there are no old views exist.
     * @param parent the parent view for creating a new view.
     */
    View getEmptyItem(View convertView, ViewGroup parent);
}
