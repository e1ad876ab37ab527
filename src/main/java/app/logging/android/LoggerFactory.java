/*
 * Eagerly created singleton that always hands out the same LoggerRegistry as its LoggerProvider
 * and reports that registry's class name.
 */
package app.logging.android;

import app.logging.LoggerProvider;

public class LoggerFactory {

    public static String version = "1.6.99";

    private LoggerFactory() {
    }

    private static final LoggerFactory instance = new LoggerFactory();

    public static LoggerFactory getInstance() {
        return instance;
    }

    private final LoggerProvider registry = new LoggerRegistry();

    private static final String loggerClassName = LoggerRegistry.class.getName();

    public LoggerProvider getLogger() {
        return registry;
    }

    public String getLoggerClassName() {
        return loggerClassName;
    }
}
