package svs.meeting.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;

import svs.meeting.app.R;

/**
 * Calculator ("计算器"): the expression is written in upText, "=" puts its value in downText
 * (× and ÷ before + and -). After "=" a digit starts a new expression and an operator goes on
 * from the result. Buttons, as bound: 0-9 the digits, 10 ".", 11 "+", 12 "-", 13 "×", 14 "÷",
 * 15 "=", 16 clear, 17 delete.
 */
public class CalculatorActivity extends BaseActivity {
    private static final String OPERATORS = "+-×÷";

    EditText downText;
    EditText upText;
    LinearLayout keyboardLayout;
    LinearLayout displayLayout;
    List<Button> buttons;

    private boolean calculated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        ButterKnife.bind(this);
        for (int i = 0; i < buttons.size(); i++) {
            final int key = i;
            buttons.get(i).setOnClickListener(v -> onKey(key));
        }
    }

    private void onKey(int key) {
        String expr = upText.getText().toString();
        String result = downText.getText().toString();
        if (key == 15) {
            downText.setText(calculate(expr));
            calculated = true;
            return;
        }
        if (key == 16) {
            upText.setText("");
            downText.setText("");
            calculated = false;
            return;
        }
        if (calculated && key <= 10) {
            expr = "";
        }
        if (calculated && key > 10 && key < 15 && !result.isEmpty() && !"错误".equals(result)) {
            expr = result;
        }
        calculated = false;
        if (key <= 9) {
            expr += key;
        } else if (key == 10) {
            String number = expr.substring(lastOperator(expr) + 1);
            if (number.contains(".")) {
                return;
            }
            expr += number.isEmpty() ? "0." : ".";
        } else if (key < 15) {
            if (expr.isEmpty()) {
                return;
            }
            if (OPERATORS.indexOf(expr.charAt(expr.length() - 1)) >= 0) {
                expr = expr.substring(0, expr.length() - 1);
            }
            expr += OPERATORS.charAt(key - 11);
        } else if (!expr.isEmpty()) {
            expr = expr.substring(0, expr.length() - 1);
        }
        upText.setText(expr);
    }

    /** Index of the last operator, -1 if none; a "-" in front is a sign, not an operator. */
    private static int lastOperator(String expr) {
        for (int i = expr.length() - 1; i > 0; i--) {
            if (OPERATORS.indexOf(expr.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** The value of an expression such as "12+3×4" ("24"); "错误" when it divides by zero. */
    static String calculate(String expr) {
        if (expr.isEmpty()) {
            return "";
        }
        if (OPERATORS.indexOf(expr.charAt(expr.length() - 1)) >= 0) {
            expr = expr.substring(0, expr.length() - 1);
        }
        List<BigDecimal> terms = new ArrayList<>();
        char op = '+';
        int start = 0;
        try {
            for (int i = 1; i <= expr.length(); i++) {
                if (i < expr.length() && OPERATORS.indexOf(expr.charAt(i)) < 0) {
                    continue;
                }
                BigDecimal number = new BigDecimal(expr.substring(start, i));
                if (op == '+') {
                    terms.add(number);
                } else if (op == '-') {
                    terms.add(number.negate());
                } else if (op == '×') {
                    terms.add(terms.remove(terms.size() - 1).multiply(number));
                } else {
                    terms.add(terms.remove(terms.size() - 1).divide(number, 10, RoundingMode.HALF_UP));
                }
                if (i < expr.length()) {
                    op = expr.charAt(i);
                }
                start = i + 1;
            }
        } catch (ArithmeticException e) {
            return "错误";
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal term : terms) {
            sum = sum.add(term);
        }
        return sum.stripTrailingZeros().toPlainString();
    }
}
