// Stand-in of the platform for running this project.
package kd.bos.host.form;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.IFormController;

public class Controller implements IFormController {
    private final View view;

    public Controller(View view) {
        this.view = view;
    }

    /** Posted values: {k: field, v: value, r: row (optional)}. */
    @Override
    public void postData(List<Map<String, Object>> postData) {
        if (postData == null) {
            return;
        }
        for (Map<String, Object> d : postData) {
            Object r = d.get("r");
            view.getModel().setValue(String.valueOf(d.get("k")), d.get("v"), r instanceof Number ? ((Number) r).intValue() : -1);
        }
    }

    @Override
    public void registerListener() {
    }

    public void click(String key) {
        view.click(key);
    }
}
