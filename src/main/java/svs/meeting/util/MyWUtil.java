package svs.meeting.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MyWUtil {

    /** A number written with this many decimals, rounded half up: ("1.25", 1) gives "1.3", ("2", 1) "2.0". */
    public static String retainDecimal(String number, int decimals) {
        return new BigDecimal(number).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
