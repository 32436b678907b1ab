// Stand-in of the platform for running this project.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key, String fieldName) {
        super(key, fieldName);
    }
}
