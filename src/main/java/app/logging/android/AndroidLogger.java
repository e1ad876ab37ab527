/*
 * Adapts the app's logging interface to Android's Log class, using the tag stored in the inherited
 * name field. Messages that take one or two arguments go through logFormatted, which formats them
 * with LogMessageFactory. Plain messages and messages with a throwable go through logThrowable.
 * Both paths first ask Log.isLoggable whether the level is enabled for the tag, then hand off to
 * printLog. printLog adds the stack trace, if any, and writes a single entry with Log.println.
 */
package app.logging.android;

import android.util.Log;

import app.logging.support.AbstractLogger;
import app.logging.support.LogMessage;
import app.logging.support.LogMessageFactory;

class AndroidLogger extends AbstractLogger {

    // formats the message with its arguments and writes it
    private void logFormatted(int logType, String message, Object... args) {
        // The level is checked before formatting, so no formatting work is done when the level is
        // disabled for this tag.
        if (isLoggable(logType)) {
            LogMessage logMessage = LogMessageFactory.format(message, args);
            // Uses the throwable that the factory reports in the formatted result; a null
            // throwable prints the message alone.
            printLog(logType, logMessage.getMessage(), logMessage.getThrowable());
        }
    }

    private boolean isLoggable(int logLevel) {
        return Log.isLoggable(name, logLevel);
    }

    // writes the log message
    private void logThrowable(int logType, String message, Throwable throwable) {
        if (isLoggable(logType)) {
            printLog(logType, message, throwable);
        }
    }

    private void printLog(int logType, String formattedMessage, Throwable throwable) {
        String printMessage = formattedMessage;
        if (throwable != null) {
            // The stack trace goes on the line after the message, so both land in the log as one
            // entry.
            printMessage = formattedMessage + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(logType, name, printMessage);
    }

    AndroidLogger(String tag) {
        // Sets the tag once; isLoggable and println both read it from name.
        this.name = tag;
    }

    @Override
    public void debug(String message) {
        // A null throwable makes printLog write only the message.
        logThrowable(Log.DEBUG, message, null);
    }

    @Override
    public void info(String message) {
        logThrowable(Log.INFO, message, null);
    }

    @Override
    public void warn(String message, Object arg1) {
        logFormatted(Log.WARN, message, arg1);
    }

    @Override
    public void warn(String message, Object arg1, Object arg2) {
        logFormatted(Log.WARN, message, arg1, arg2);
    }

    @Override
    public void warn(String message) {
        logThrowable(Log.WARN, message, null);
    }

    @Override
    public void error(String message) {
        logThrowable(Log.ERROR, message, null);
    }

    @Override
    public void error(String message, Throwable t) {
        logThrowable(Log.ERROR, message, t);
    }
}
