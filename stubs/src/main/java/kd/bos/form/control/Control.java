// Stand-in of the platform for running this project.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected IFormView view;
    protected String key;
    protected JSONObject desc = new JSONObject();
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void init(IFormView view, String key, JSONObject desc) {
        this.view = view;
        this.key = key;
        this.desc = desc == null ? new JSONObject() : desc;
    }

    public String getKey() {
        return key;
    }

    public JSONObject getDescription() {
        return desc;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }
}
