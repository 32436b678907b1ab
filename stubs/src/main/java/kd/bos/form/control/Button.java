// Stand-in of the platform for running this project.
package kd.bos.form.control;

public class Button extends Control {
    public String getOperationKey() {
        return desc.getString("operation");
    }
}
