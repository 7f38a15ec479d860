/*
 * Wraps one slf4j Logger per class and passes each level's message and arguments through
 * unchanged, so placeholder formatting and level checks are done by slf4j.
 */
package com.amazon.athena.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin wrapper over slf4j: messages take {@code {}} placeholders, and a trailing Throwable is
 * logged with its stack.
 */
public final class AthenaLogger {

    private final Logger logger;

    private AthenaLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Builds a new wrapper on each call around the slf4j logger for the given class.
     */
    public static AthenaLogger of(Class<?> type) {
        return new AthenaLogger(LoggerFactory.getLogger(type));
    }

    /**
     * The varargs array goes to slf4j's Object... overload, as in the other level methods.
     */
    public void trace(String message, Object... arguments) {
        logger.trace(message, arguments);
    }

    public void debug(String message, Object... arguments) {
        logger.debug(message, arguments);
    }

    public void info(String message, Object... arguments) {
        logger.info(message, arguments);
    }

    public void warn(String message, Object... arguments) {
        logger.warn(message, arguments);
    }

    public void error(String message, Object... arguments) {
        logger.error(message, arguments);
    }
}
