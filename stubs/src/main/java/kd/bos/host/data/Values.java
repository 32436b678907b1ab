// Stand-in of the platform for running this project.
package kd.bos.host.data;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** Conversions and comparisons shared by getters, filters and queries. */
public final class Values {
    private Values() {
    }

    /** A reference's id, else the value. */
    public static Object plain(Object v) {
        if (v instanceof Store.Ref) {
            return ((Store.Ref) v).id();
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static String text(Object v) {
        v = plain(v);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public static BigDecimal decimal(Object v) {
        v = plain(v);
        if (v == null || v instanceof Boolean || (v instanceof String && ((String) v).isBlank())) {
            return v == Boolean.TRUE ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return new BigDecimal(v.toString().trim());
    }

    public static long toLong(Object v) {
        return decimal(v).longValue();
    }

    public static boolean bool(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static Date date(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static boolean isNumber(Object v) {
        if (v instanceof Number) {
            return true;
        }
        return v instanceof String && ((String) v).trim().matches("[-+]?\\d+(\\.\\d+)?");
    }

    /** Numbers as numbers whatever their types, dates as dates, booleans as booleans, else text; null first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return decimal(a).compareTo(decimal(b));
        }
        return text(a).compareTo(text(b));
    }

    public static boolean same(Object a, Object b) {
        try {
            return plain(a) != null && plain(b) != null && compare(a, b) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
