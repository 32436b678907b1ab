// Stand-in of the platform for running this project.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.host.form.View;

public class FormRoot extends Container {
    @Override
    public List<Control> getItems() {
        return ((View) view).topControls();
    }
}
