/*
 * Connects a CalculatorActivity's fields to the views of its inflated layout and later releases
 * them. The constructor looks up each view by id under source and writes it straight into the
 * target's fields, failing if a required view is missing or of the wrong type. unbind nulls those
 * same fields so the activity stops holding the views.
 */
package svs.meeting.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import svs.meeting.app.R;

public class CalculatorActivity_ViewBinding<T extends CalculatorActivity> implements Unbinder {
  protected T target;

  /**
   * The lookups run at once, so source must already contain the calculator layout.
   */
  public CalculatorActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field name appears only in the error raised when the id is absent; editText2
    // feeds downText and editText1 feeds upText.
    target.downText = Utils.findRequiredViewAsType(source, R.id.editText2, "field 'downText'", EditText.class);
    target.upText = Utils.findRequiredViewAsType(source, R.id.editText1, "field 'upText'", EditText.class);
    target.keyboardLayout = Utils.findRequiredViewAsType(source, R.id.keyboard_area, "field 'keyboardLayout'", LinearLayout.class);
    target.displayLayout = Utils.findRequiredViewAsType(source, R.id.layout_display, "field 'displayLayout'", LinearLayout.class);
    // The list keeps the argument order: indexes 0 to 9 are the digit keys, 10 is num_dot, 11 to
    // 15 are sum, sub, multi, divider and equl, 16 is clear and 17 is delete, 18 buttons in all.
    target.buttons = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.num_0, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_1, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_2, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_3, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_4, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_5, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_6, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_7, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_8, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_9, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.num_dot, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.sum, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.sub, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.multi, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.divider, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.equl, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.clear, "field 'buttons'", Button.class), 
        Utils.findRequiredViewAsType(source, R.id.delete, "field 'buttons'", Button.class));
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.downText = null;
    target.upText = null;
    target.keyboardLayout = null;
    target.displayLayout = null;
    target.buttons = null;

    // Clearing target last is what makes the guard above fire on any later call.
    this.target = null;
  }
}
