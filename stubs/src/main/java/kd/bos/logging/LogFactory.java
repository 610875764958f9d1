// Stand-in for the host platform: loggers writing to standard error.
package kd.bos.logging;

/**
 * Every message is printed to standard error in this stub, rather than going to the platform's
 * log.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message + " " + e);
            }
        };
    }
}
