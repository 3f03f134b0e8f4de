package com.dradafen.usmart.timepicker;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * Base wheel adapter: keeps the data set observers (the WheelView registers one) and gives no
 * empty item by default.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {
    private List<DataSetObserver> observers = new LinkedList<DataSetObserver>();

    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells the observers that the items changed.
     */
    protected void notifyDataChangedEvent() {
        for (DataSetObserver observer : new LinkedList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }

    /**
     * Tells the observers that the items are no longer valid.
     */
    protected void notifyDataInvalidatedEvent() {
        for (DataSetObserver observer : new LinkedList<DataSetObserver>(observers)) {
            observer.onInvalidated();
        }
    }
}
