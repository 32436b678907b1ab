// Stand-in of the platform for running this project.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}
