// Stand-in of the platform for running this project.
package kd.bos.host.form;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormModel extends AbstractFormDataModel {
    public FormModel(String entity, Map<String, JSONObject> fields) {
        super(entity, fields);
    }
}
