// Stand-in of the platform for running this project.
package kd.bos.dataentity.resource;

/** One language: the default text, formatted only when arguments are given. */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 || text == null ? text : String.format(text, args);
    }
}
