// Stand-in of the platform for running this project.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;
    private final String level;

    /**
     * The primary key is dropped, unlike the platform's info, which keeps it.
     */
    public OperateInfo(String message, String level, Object pkValue) {
        this.message = message;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
