/*
 * A ListView measured with a very large AT_MOST height, so that every row is laid out and the list
 * takes its full content height. Any exception thrown while measuring is logged and swallowed.
 */
package com.dradafen.usmart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

public class MyListView extends ListView {


    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 以 AT_MOST 和极大的高度测量，使列表完整展开
        int mExpandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Shifting right by 2 keeps the size below the two top bits, which a MeasureSpec uses for
        // the mode.
        Log.i("MyListView","mExpandSpec = " + mExpandSpec +
                " Integer.MAX_VALUE >> 2 = " + (Integer.MAX_VALUE >> 2) +
                " " + (Integer.MIN_VALUE ));
        try {
            // A dimension is recorded first so that a measured size still exists if
            // super.onMeasure throws.
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, mExpandSpec);
        } catch (Exception e) {
            Log.e("MyListView","又是数组越界~，以后要解决 mExpandSpec = " + mExpandSpec +
                    " " + e.toString() +
                    " Integer.MAX_VALUE >> 2 = " + (Integer.MAX_VALUE >> 2) +
                    " " + (Integer.MIN_VALUE ));
        }
    }
}
