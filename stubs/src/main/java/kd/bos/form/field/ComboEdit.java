// Stand-in of the platform for running this project.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items;

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
    }

    public List<ComboItem> getComboItems() {
        if (items == null) {
            items = new ArrayList<>();
            JSONArray d = desc.getJSONArray("items");
            for (int i = 0; d != null && i < d.size(); i++) {
                JSONObject o = d.getJSONObject(i);
                items.add(new ComboItem(new LocaleString(o.getString("caption")), o.getString("value")));
            }
        }
        return items;
    }
}
