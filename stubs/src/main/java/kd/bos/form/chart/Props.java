// Stand-in of the platform for running this project.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a chart part was given, kept for reading back. */
public class Props {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public Map<String, Object> getProps() {
        return props;
    }
}
