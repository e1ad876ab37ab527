/*
 * Holds an immutable pair: the formatted text and the optional throwable that
 * LogMessageFactory.format builds.
 */
package app.logging.support;

/** A formatted message and the throwable that came with its arguments, if any. */
public class LogMessage {
    private final String message;
    /**
     * Null when no leftover Throwable argument was passed.
     */
    private final Throwable throwable;

    public LogMessage(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
