// Stand-in of the platform for running this project.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    public String getStartDateFieldKey() {
        return desc.getString("start");
    }

    public String getEndDateFieldKey() {
        return desc.getString("end");
    }
}
