/*
 * Formats a numeric string with thousands separators and exactly as many decimals as the input
 * carries.
 */
package kd.taxc.til.formplugin.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DataFormat {

    /**
     * 千分位格式化，保留原有小数位
     */
    public static String formatMicrometer(String number) {
        BigDecimal value = new BigDecimal(number);
        StringBuilder pattern = new StringBuilder("#,##0");
        // Example: 1234567.50 has scale 2, which gives the pattern #,##0.00 and the output
        // 1,234,567.50; a scale of zero or below prints no decimals.
        if (value.scale() > 0) {
            pattern.append('.').append("0".repeat(value.scale()));
        }
        return new DecimalFormat(pattern.toString()).format(value);
    }
}
