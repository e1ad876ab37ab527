/*
 * Declares the logging calls for each level; only warn and error take extra arguments or a
 * throwable.
 */
package app.logging;

/** A named logger; warn messages may hold "{}" placeholders for their arguments. */
public interface Logger {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void warn(String message, Object arg1);

    void warn(String message, Object arg1, Object arg2);

    void error(String message);

    void error(String message, Throwable t);
}
