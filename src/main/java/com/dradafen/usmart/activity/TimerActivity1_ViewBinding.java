/*
 * Butter Knife view binding for TimerActivity1: the constructor finds the status bar, the
 * right-hand button, the swipe refresh layout and the timer list in the given view tree and
 * assigns them to the activity's fields, and clicks on the button call target.add() through a
 * debouncing listener. unbind clears those fields and the listener, and can run only once.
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
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dradafen.usmart.R;

public class TimerActivity1_ViewBinding implements Unbinder {
  private TimerActivity1 target;

  private View rightView;

  @UiThread
  public TimerActivity1_ViewBinding(TimerActivity1 target) {
    // Binds against the window's decor view, so the activity's layout must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TimerActivity1_ViewBinding(final TimerActivity1 target, View source) {
    this.target = target;

    target.mStatusBar = Utils.findRequiredViewAsType(source, R.id.status_bar, "field 'mStatusBar'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.right, "field 'right' and method 'add'");
    target.right = Utils.castView(view, R.id.right, "field 'right'", LinearLayout.class);
    // The raw view is kept so unbind can detach the click listener after target.right has been
    // cleared.
    rightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.add();
      }
    });
    target.swiperefreshlayout = Utils.findRequiredViewAsType(source, R.id.timer_layout, "field 'swiperefreshlayout'", SwipeRefreshLayout.class);
    target.schedule_listview = Utils.findRequiredViewAsType(source, R.id.timer_listview, "field 'schedule_listview'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TimerActivity1 target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStatusBar = null;
    target.right = null;
    target.swiperefreshlayout = null;
    target.schedule_listview = null;

    rightView.setOnClickListener(null);
    rightView = null;
  }
}
