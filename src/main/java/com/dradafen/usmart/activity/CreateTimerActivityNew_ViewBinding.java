/*
 * Connects CreateTimerActivityNew's annotated fields and click methods to its layout. The
 * constructor looks up each view by ID, casts it into the matching field, and routes clicks on the
 * type, cancel and save buttons to selectType, cancel and save. It keeps the three button views so
 * that unbind can remove their listeners. unbind then nulls every field and may be called only
 * once per binding.
 */
package com.dradafen.usmart.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dradafen.usmart.R;
import com.dradafen.usmart.view.CycleWheelView;

public class CreateTimerActivityNew_ViewBinding implements Unbinder {
  private CreateTimerActivityNew target;

  private View typeBtnView;

  private View cancelBtnView;

  private View saveBtnView;

  @UiThread
  public CreateTimerActivityNew_ViewBinding(CreateTimerActivityNew target) {
    // Uses the window's decor view as the search root, so every view in the activity's content
    // layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateTimerActivityNew_ViewBinding(final CreateTimerActivityNew target, View source) {
    this.target = target;

    View view;
    // The description string is only used in the error ButterKnife throws when the ID is missing
    // or the view has another type.
    target.mStatusBar = Utils.findRequiredViewAsType(source, R.id.status_bar, "field 'mStatusBar'", TextView.class);
    view = Utils.findRequiredView(source, R.id.type_btn, "field 'type_btn' and method 'selectType'");
    target.type_btn = Utils.castView(view, R.id.type_btn, "field 'type_btn'", Button.class);
    // Kept so that unbind can detach this listener later.
    typeBtnView = view;
    // DebouncingOnClickListener ignores clicks that follow too closely on a previous one, so a
    // quick double tap on save does not send the command twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectType();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_btn, "field 'cancel_btn' and method 'cancel'");
    target.cancel_btn = Utils.castView(view, R.id.cancel_btn, "field 'cancel_btn'", Button.class);
    cancelBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.save_btn, "field 'save_btn' and method 'save'");
    target.save_btn = Utils.castView(view, R.id.save_btn, "field 'save_btn'", Button.class);
    saveBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save();
      }
    });
    target.hour_view = Utils.findRequiredViewAsType(source, R.id.hour_wheelview, "field 'hour_view'", CycleWheelView.class);
    target.minute_view = Utils.findRequiredViewAsType(source, R.id.minute_wheelview, "field 'minute_view'", CycleWheelView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateTimerActivityNew target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStatusBar = null;
    target.type_btn = null;
    target.cancel_btn = null;
    target.save_btn = null;
    target.hour_view = null;
    target.minute_view = null;

    // Removing the listeners drops the closures that hold the activity, so the views no longer
    // reference it.
    typeBtnView.setOnClickListener(null);
    typeBtnView = null;
    cancelBtnView.setOnClickListener(null);
    cancelBtnView = null;
    saveBtnView.setOnClickListener(null);
    saveBtnView = null;
  }
}
