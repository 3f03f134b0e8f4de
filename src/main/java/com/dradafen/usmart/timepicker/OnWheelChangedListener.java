/*
 * Called when a WheelView's value changes, with both old and new values.
 */
package com.dradafen.usmart.timepicker;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
