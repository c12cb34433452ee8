package com.e1c.chassis.gears.concurrent;

import com.e1c.annotations.Nonnull;

import org.slf4j.Logger;

/**
 * This {@link Thread.UncaughtExceptionHandler} logs uncaught exceptions to the given
 * [SLF4J](https://www.slf4j.org/) logger at error level, with their stack traces.
 */
public final class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Logger logger;

	/**
	 * Constructor
	 * @param logger the logger that records uncaught exceptions
	 */
	public LoggingUncaughtExceptionHandler(@Nonnull Logger logger) {
		if (logger == null) {
			throw new IllegalArgumentException("logger must not be null");
		}

		this.logger = logger;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The throwable as the last argument makes SLF4J write its stack trace.
		this.logger.error("Thread {} ended with an uncaught exception", thread.getName(), throwable);
	}
}
