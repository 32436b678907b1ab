// Stand-in of the platform for running this project.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key, String fieldName) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
