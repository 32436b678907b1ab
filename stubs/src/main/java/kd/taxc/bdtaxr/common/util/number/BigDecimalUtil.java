// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;

public final class BigDecimalUtil {
    private BigDecimalUtil() {
    }

    /** The value as a BigDecimal; null or blank gives zero. */
    public static BigDecimal toBigDecimal(Object o) {
        if (o == null || o.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        return new BigDecimal(o.toString().trim());
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }
}
