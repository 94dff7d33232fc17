/*
 * Drives CalculatorActivity by clicking its key views under Robolectric, then checks the
 * expression line (upText) and the result line (downText). The keys test that multiplication is
 * taken before addition, and that an operator pressed after equals carries on from the last
 * result.
 */
package svs.meeting.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import svs.meeting.app.R;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    @Test
    public void keysComputeWithPrecedenceAndGoOnFromTheResult() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        int[] keys = {R.id.num_1, R.id.num_2, R.id.sum, R.id.num_3, R.id.multi, R.id.num_4, R.id.equl};
        for (int key : keys) {
            calc.findViewById(key).performClick();
        }
        // 12+3×4 gives 24, not 60, because 3×4 is worked out before the addition.
        assertEquals("12+3×4", calc.upText.getText().toString());
        assertEquals("24", calc.downText.getText().toString());

        // The first key is the operator, so the expression starts from the previous result 24, and
        // 24÷5 gives the non-integer 4.8.
        for (int key : new int[]{R.id.divider, R.id.num_5, R.id.equl}) {
            calc.findViewById(key).performClick();
        }
        assertEquals("24÷5", calc.upText.getText().toString());
        assertEquals("4.8", calc.downText.getText().toString());
    }
}
