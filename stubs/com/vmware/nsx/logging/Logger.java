// Stand-in for the logging library's Logger, which no registry serves: hands on to SLF4J.
package com.vmware.nsx.logging;

import org.slf4j.LoggerFactory;

public class Logger {
    private final org.slf4j.Logger delegate;

    private Logger(LogMessageId id) {
        this.delegate = LoggerFactory.getLogger(id.name());
    }

    public static Logger getLogger(LogMessageId id) {
        return new Logger(id);
    }

    public void debug(String format, Object... args) {
        delegate.debug(format, args);
    }

    public void info(String format, Object... args) {
        delegate.info(format, args);
    }

    public void warn(String format, Object... args) {
        delegate.warn(format, args);
    }

    public void error(int errorId, String format, Object... args) {
        delegate.error(errorId + ": " + format, args);
    }

    public void error(int errorId, Throwable t, String format, Object... args) {
        delegate.atError().setCause(t).log(errorId + ": " + format, args);
    }
}
