// Stand-in of the platform for running this project.
package kd.bos.form;

/** How a form opens: the stand-in opens every form alike and keeps none of it. */
public class OpenStyle {
    public void setShowType(ShowType showType) {
    }

    public void setTargetKey(String targetKey) {
    }
}
