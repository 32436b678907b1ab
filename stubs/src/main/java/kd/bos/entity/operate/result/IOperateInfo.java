// Stand-in of the platform for running this project.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    String getLevel();
}
