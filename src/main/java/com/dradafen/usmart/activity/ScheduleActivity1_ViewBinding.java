/*
 * Looks up four views by id under a root view and assigns them to ScheduleActivity1's fields,
 * failing at once if any is missing or of the wrong type. The single-argument constructor uses the
 * activity window's decor view as that root. unbind() clears the fields, and a second call throws.
 */
package com.dradafen.usmart.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dradafen.usmart.R;

public class ScheduleActivity1_ViewBinding implements Unbinder {
    private ScheduleActivity1 target;

    @UiThread
    public ScheduleActivity1_ViewBinding(ScheduleActivity1 target) {
        // The decor view is the top of the window's hierarchy, so every id in the activity's
        // layout can be found under it.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ScheduleActivity1_ViewBinding(ScheduleActivity1 target, View source) {
        this.target = target;

        // findRequiredViewAsType throws, naming the field in its message, if the id is absent or
        // the view is not of the given class.
        target.mStatusBar = Utils.findRequiredViewAsType(source, R.id.status_bar, "field 'mStatusBar'", TextView.class);
        target.right = Utils.findRequiredViewAsType(source, R.id.right, "field 'right'", LinearLayout.class);
        target.swiperefreshlayout = Utils.findRequiredViewAsType(source, R.id.schedule_layout, "field 'swiperefreshlayout'", SwipeRefreshLayout.class);
        target.schedule_listview = Utils.findRequiredViewAsType(source, R.id.schedule_listview, "field 'schedule_listview'", ListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ScheduleActivity1 target = this.target;
        // A second unbind() fails here because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields are reset, so even a partial unbind counts as done.
        this.target = null;

        target.mStatusBar = null;
        target.right = null;
        target.swiperefreshlayout = null;
        target.schedule_listview = null;
    }
}
