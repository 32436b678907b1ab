// Stand-in of the platform for running this project.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo info);
}
