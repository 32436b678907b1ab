// Stand-in of the platform for running this project.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((kd.bos.host.form.View) view).state(key).put("mustinput", mustInput);
    }
}
