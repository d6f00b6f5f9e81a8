/*
 * Static entry points for reporting errors, where a plain message is first wrapped in an
 * exception.
 */
package net.zalneza.commonlib;

public final class ErrorLogger {

    public static final ErrorLogger instance = new ErrorLogger();

    private static final String TAG = ErrorLogger.class.getSimpleName();

    private ErrorLogger() {
    }

    public static final void logError(String message) {
        // Making the exception records the caller's stack trace, and the throw and catch hand it
        // on to logException.
        try {
            throw new RuntimeException(message);
        } catch (RuntimeException e) {
            logException(e);
        }
    }

    public static final void logException(Exception e) {
        // No-op
    }
}
