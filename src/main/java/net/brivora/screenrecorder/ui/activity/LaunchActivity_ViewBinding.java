/*
 * Binds LaunchActivity's two record buttons from a source view into the target's fields and sends
 * clicks on either to target.onViewClicked through debouncing listeners. The constructor does all
 * the binding, and unbind clears the fields, listeners and stored views. unbind can run once,
 * because a second call finds target null and throws IllegalStateException.
 */
package net.brivora.screenrecorder.ui.activity;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import svs.meeting.app.R;

public class LaunchActivity_ViewBinding<T extends LaunchActivity> implements Unbinder {
  protected T target;

  /**
   * Each bound view is kept so that unbind can remove its click listener.
   */
  private View view2131230824;

  private View view2131230798;

  public LaunchActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method, and it is used in the error raised when
    // the id is missing from source.
    view = Utils.findRequiredView(source, R.id.btn_screen_record, "field 'btnScreenRecord' and method 'onViewClicked'");
    target.btnScreenRecord = Utils.castView(view, R.id.btn_screen_record, "field 'btnScreenRecord'", Button.class);
    view2131230824 = view;
    // Debouncing filters rapid repeat clicks before they reach onViewClicked, which receives the
    // clicked view so it can tell the two buttons apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_camera_record, "field 'btnCameraRecord' and method 'onViewClicked'");
    target.btnCameraRecord = Utils.castView(view, R.id.btn_camera_record, "field 'btnCameraRecord'", Button.class);
    view2131230798 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnScreenRecord = null;
    target.btnCameraRecord = null;

    view2131230824.setOnClickListener(null);
    view2131230824 = null;
    view2131230798.setOnClickListener(null);
    view2131230798 = null;

    // Clearing target marks the bindings as released for the check at the top of unbind.
    this.target = null;
  }
}
