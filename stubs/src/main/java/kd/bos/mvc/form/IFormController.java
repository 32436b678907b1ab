// Stand-in of the platform for running this project.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

public interface IFormController {
    void postData(List<Map<String, Object>> postData);

    void registerListener();
}
