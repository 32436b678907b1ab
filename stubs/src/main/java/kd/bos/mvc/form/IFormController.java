// Stand-in of the platform for running this project.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public interface IFormController {
    IFormView getView();

    void postData(List<Map<String, Object>> postData);

    void registerListener();
}
