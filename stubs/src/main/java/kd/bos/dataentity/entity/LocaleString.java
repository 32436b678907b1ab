// Stand-in of the platform for running this project.
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** A text per language; the stand-in has one language. */
public class LocaleString extends HashMap<String, String> {
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        return get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
