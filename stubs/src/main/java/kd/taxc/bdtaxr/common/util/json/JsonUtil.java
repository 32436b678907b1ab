// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }

    /** Numbers come back as Integer or Long by size, as fastjson reads them. */
    public static <T> T fromJson(String text, Class<T> type) {
        return text == null ? null : JSON.parseObject(text, type);
    }
}
