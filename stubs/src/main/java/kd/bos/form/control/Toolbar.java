// Stand-in of the platform for running this project.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The operation an item runs, "" for a plain item, null when the item is not on this toolbar. */
    public String operationOf(String itemKey) {
        JSONArray items = desc.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof JSONObject && itemKey.equals(((JSONObject) item).getString("key"))) {
                String op = ((JSONObject) item).getString("operation");
                return op == null ? "" : op;
            }
            if (itemKey.equals(item)) {
                return "";
            }
        }
        return null;
    }

    /** Fires beforeItemClick then itemClick; false when cancelled. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(e);
        }
        return true;
    }
}
