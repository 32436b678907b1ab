// Stand-in of the platform for running this project.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.control.Control;
import kd.bos.host.form.View;

public class Container extends Control {
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        JSONArray keys = desc.getJSONArray("items");
        JSONArray fields = desc.getJSONArray("fields");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            Control c = ((View) view).control(keys.getString(i), false);
            if (c != null) {
                items.add(c);
            }
        }
        for (int i = 0; fields != null && i < fields.size(); i++) {
            items.add(((View) view).control(fields.getJSONObject(i).getString("key"), true));
        }
        return items;
    }
}
