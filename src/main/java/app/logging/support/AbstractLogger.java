/*
 * Base Logger that keeps a name for getName; nothing here assigns it.
 */
package app.logging.support;

import app.logging.Logger;

public abstract class AbstractLogger implements Logger {
    protected String name;

    public String getName() {
        return name;
    }
}
