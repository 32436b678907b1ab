// Stand-in of the platform for running this project.
package kd.bos.entity.plugin;

public class ImportLogger {
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
