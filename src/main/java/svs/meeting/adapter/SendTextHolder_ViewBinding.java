/*
 * The constructor assigns target's three fields straight from source. unbind nulls them and drops
 * target, so a second unbind throws IllegalStateException. The generic T lets subclasses of
 * SendTextHolder use this same binding.
 */
package svs.meeting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import svs.meeting.app.R;

/**
 * Binds SendTextHolder's avatar, time and message views by id. If any of these views is missing
 * from source, the constructor throws.
 */
public class SendTextHolder_ViewBinding<T extends SendTextHolder> implements Unbinder {
  protected T target;

  public SendTextHolder_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field description names the field in the exception when the id is missing or its
    // view has the wrong type.
    target.iv_avatar = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'iv_avatar'", ImageView.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
    target.tv_message = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tv_message'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.iv_avatar = null;
    target.tv_time = null;
    target.tv_message = null;

    this.target = null;
  }
}
