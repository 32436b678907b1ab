// Stand-in of the platform for running this project.
package kd.bos.logging;

import java.util.List;

/** Writes to stderr from the level in the system property standin.log (debug, info, warn, error; warn by default). */
public final class LogFactory {
    private static final List<String> LEVELS = List.of("debug", "info", "warn", "error");

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return getLog(owner.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void info(String message, Object... args) {
                write("info", message, args, null);
            }

            public void error(String message, Object... args) {
                write("error", message, args, null);
            }

            public void error(String message, Throwable t) {
                write("error", message, null, t);
            }

            public void error(Throwable t) {
                write("error", String.valueOf(t), null, t);
            }

            private void write(String level, String message, Object[] args, Throwable t) {
                if (LEVELS.indexOf(level) < LEVELS.indexOf(System.getProperty("standin.log", "warn"))) {
                    return;
                }
                String m = String.valueOf(message);
                for (int i = 0, at = m.indexOf("{}"); at >= 0 && args != null && i < args.length; i++) {
                    String arg = String.valueOf(args[i]);
                    m = m.substring(0, at) + arg + m.substring(at + 2);
                    at = m.indexOf("{}", at + arg.length());
                }
                System.err.println(level.toUpperCase() + " " + name + " " + m);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        };
    }
}
