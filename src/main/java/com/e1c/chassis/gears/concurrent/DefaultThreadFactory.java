package com.e1c.chassis.gears.concurrent;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extends {@link ThreadFactory} with a posibility to control creating threads. The creating threads can be
 * named, provide custom exception handler, set virtual machine context {@link java.lang.ClassLoader} prioriy. The
 * instance of this thread factory can be created with help of {@link DefaultThreadFactory.Builder}
 */
@SuppressWarnings("ClassWithTooManyConstructors")
public final class DefaultThreadFactory implements ThreadFactory {

	/**
	 * Logs uncaught exceptions when no handler or logger name is given, for the constructors
	 * without one and for Builder.build().
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultThreadFactory.class);

	private final Supplier<String> nameGenerator;

	/**
	 * Null means created threads keep the context class loader they inherit from the thread that
	 * calls newThread.
	 */
	private final ClassLoader contextClassLoader;

	private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

	private final int priority;

	private final boolean daemon;

	/**
	 * When true, newThread returns DeferredInterruptionThread instances, which
	 * DeferredInterruptionThreads requires of any factory passed to it.
	 */
	private final boolean deferInterruption;

	/**
	 * Creates the thread factory builder with threads name given by {@link PrefixWithIncrementGenerator}
	 * @param prefix the prefix for evaluating name of threads
	 */
	@Nonnull
	public static Builder named(@Nonnull String prefix) {
		return new Builder(prefix);
	}

	/**
	 * Creates the thread factory builder with threads name given by {@link PrefixWithIncrementGenerator}
	 * @param prefix the prefix for evaluating name of threads
	 */
	@Nonnull
	public static Builder named(final int start, @Nonnull String prefix) {
		return new Builder(start, prefix);
	}

	/**
	 * Creates the thread factory builder with custom threads name generator.
	 * @param nameGenerator the thread name generator
	 */
	@Nonnull
	public static Builder named(@Nonnull Supplier<String> nameGenerator) {
		return new Builder(nameGenerator);
	}

	/**
	 * Constructor
	 * @param namePrefix the prefix for evaluating name of threads
	 */
	public DefaultThreadFactory(@Nonnull String namePrefix) {
		// The resulting threads are daemon threads with normal priority, because the chain passes
		// through the four-argument handler constructor.
		this(namePrefix, null);
	}

	/**
	 * Constructor
	 * @param namePrefix the prefix for evaluating name of threads
	 * @param daemon flag which controls daemonic nature of the threads
	 */
	public DefaultThreadFactory(@Nonnull String namePrefix, boolean daemon) {
		this(namePrefix, null, daemon);
	}

	/**
	 * Constructor
	 * @param namePrefix the prefix for evaluating name of threads
	 * @param contextClassLoader the virtual machine context {@link java.lang.ClassLoader} for created thread
	 */
	public DefaultThreadFactory(@Nonnull String namePrefix, @Nullable ClassLoader contextClassLoader) {
		this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LOGGER), Thread.NORM_PRIORITY);
	}

	/**
	 * Constructor
	 * @param namePrefix the prefix for evaluating name of threads
	 * @param contextClassLoader the virtual machine context {@link java.lang.ClassLoader} for created thread
	 * @param daemon flag which controls daemonic nature of the threads
	 */
	public DefaultThreadFactory(@Nonnull String namePrefix, @Nullable ClassLoader contextClassLoader, boolean daemon) {
		this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LOGGER), Thread.NORM_PRIORITY, daemon);
	}


	/**
	 * Constructor
	 * @param namePrefix the prefix for evaluating name of threads
	 * @param contextClassLoader the virtual machine context {@link java.lang.ClassLoader} for created thread
	 * @param uncaughtExceptionLoggerName the name of slf4j logger for logging uncaught exceptions
	 * @param priority thread priority. This argument must be in range: [{@link Thread#MIN_PRIORITY}, {@link Thread#MAX_PRIORITY}]
	 */
	public DefaultThreadFactory(@Nonnull String namePrefix, @Nullable ClassLoader contextClassLoader, @Nonnull String uncaughtExceptionLoggerName, int priority) {
		// An empty logger name is passed on to LoggerFactory here; only
		// Builder.logUncaughtExceptions rejects it.
		this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(uncaughtExceptionLoggerName)), priority);
	}

	/**
	 * Constructor
	 * @param namePrefix the prefix for evaluating name of threads
	 * @param contextClassLoader the virtual machine context {@link java.lang.ClassLoader} for created thread
	 * @param uncaughtExceptionLoggerName the name of slf4j logger for logging uncaught exceptions
	 * @param priority thread priority. This argument must be in range: [{@link Thread#MIN_PRIORITY}, {@link Thread#MAX_PRIORITY}]
	 * @param daemon flag which controls daemonic nature of the threads
	 */
	public DefaultThreadFactory(@Nonnull String namePrefix, @Nullable ClassLoader contextClassLoader, @Nonnull String uncaughtExceptionLoggerName, int priority, boolean daemon) {
		this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(uncaughtExceptionLoggerName)), priority, daemon);
	}

	/**
	 * Constructor
	 * @param namePrefix the prefix for evaluating name of threads
	 * @param contextClassLoader the virtual machine context {@link java.lang.ClassLoader} for created thread
	 * @param uncaughtExceptionHandler the uncaught exception handler
	 * @param priority thread priority. This argument must be in range: [{@link Thread#MIN_PRIORITY}, {@link Thread#MAX_PRIORITY}]
	 */
	public DefaultThreadFactory(@Nonnull String namePrefix, @Nullable ClassLoader contextClassLoader, @Nonnull Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int priority) {
		// Every constructor without a daemon argument ends here, so such factories always create
		// daemon threads.
		this(namePrefix, contextClassLoader, uncaughtExceptionHandler, priority, true);
	}

	/**
	 * Constructor
	 * @param namePrefix the prefix for evaluating name of threads
	 * @param contextClassLoader the virtual machine context {@link java.lang.ClassLoader} for created thread
	 * @param uncaughtExceptionHandler the uncaught exception handler
	 * @param priority thread priority. This argument must be in range: [{@link Thread#MIN_PRIORITY}, {@link Thread#MAX_PRIORITY}]
	 * @param daemon flag which controls daemonic nature of the threads
	 */
	public DefaultThreadFactory(@Nonnull String namePrefix, @Nullable ClassLoader contextClassLoader, @Nonnull Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int priority, boolean daemon) {
		// Each factory gets its own counter, so two factories with the same prefix repeat names;
		// both start with "pool-0" for prefix "pool".
		this(new PrefixWithIncrementGenerator(namePrefix), contextClassLoader, uncaughtExceptionHandler, priority, daemon);
	}

	/**
	 * Constructor
	 * @param nameGenerator the custom thread name generator
	 * @param contextClassLoader the virtual machine context {@link java.lang.ClassLoader} for created thread
	 * @param uncaughtExceptionHandler the uncaught exception handler
	 * @param priority thread priority. This argument must be in range: [{@link Thread#MIN_PRIORITY}, {@link Thread#MAX_PRIORITY}]
	 * @param daemon flag which controls daemonic nature of the threads
	 */
	public DefaultThreadFactory(@Nonnull Supplier<String> nameGenerator, @Nullable ClassLoader contextClassLoader, @Nonnull Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int priority, boolean daemon) {
		// Deferred interruption is off unless requested through the six-argument constructor or
		// Builder.deferInterruption().
		this(nameGenerator, contextClassLoader, uncaughtExceptionHandler, priority, daemon, false);
	}

	/**
	 * Constructor
	 * @param nameGenerator the custom thread name generator
	 * @param contextClassLoader the virtual machine context {@link java.lang.ClassLoader} for created thread
	 * @param uncaughtExceptionHandler the uncaught exception handler
	 * @param priority thread priority. This argument must be in range: [{@link Thread#MIN_PRIORITY}, {@link Thread#MAX_PRIORITY}]
	 * @param daemon flag which controls daemonic nature of the threads
	 * @param deferInterruption flag which controls the thread interruption mechanics. If set to <b>true</b>,
	 *                          then the factory creates {@link DeferredInterruptionThread}s, whose interruption is deferred
	 *                          while they run an uninterruptible block. If set to false, then the usual approach applies.
	 */
	public DefaultThreadFactory(@Nonnull Supplier<String> nameGenerator, @Nullable ClassLoader contextClassLoader, @Nonnull Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int priority, boolean daemon, boolean deferInterruption) {

		// Every other constructor and Builder.build() end here, so these checks apply to every
		// factory. A null class loader is allowed and means no override.
		if (nameGenerator == null) {
			throw new IllegalArgumentException("nameGenerator must not be null");
		}

		if (uncaughtExceptionHandler == null) {
			throw new IllegalArgumentException("uncaughtExceptionHandler must not be null");
		}

		// Checked here so that Thread.setPriority in newThread never throws
		// IllegalArgumentException.
		if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) {
			throw new IllegalArgumentException("priority = " + priority + " must be in range: [" + Thread.MIN_PRIORITY + "," + Thread.MAX_PRIORITY + "]");
		}

		this.nameGenerator = nameGenerator;
		this.contextClassLoader = contextClassLoader;
		this.uncaughtExceptionHandler = uncaughtExceptionHandler;
		this.priority = priority;
		this.daemon = daemon;
		this.deferInterruption = deferInterruption;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// The generator is called once per thread, in whichever branch runs, so each created
		// thread consumes exactly one name.
		Thread thread = this.deferInterruption ?
				new DeferredInterruptionThread(runnable, this.nameGenerator.get()) :
				new Thread(runnable, this.nameGenerator.get());
		if (this.contextClassLoader != null) {
			thread.setContextClassLoader(this.contextClassLoader);
		}
		thread.setUncaughtExceptionHandler(this.uncaughtExceptionHandler);
		// Thread.setPriority caps the value at the maximum of the thread's group, so the effective
		// priority can be lower than configured.
		thread.setPriority(this.priority);
		// Allowed only because the thread is not started yet; it is returned unstarted, and the
		// caller calls start().
		thread.setDaemon(this.daemon);
		return thread;
	}

	/**
	 * This class is the builder for the thread factory. They factory can be obtained with help of {@link #build()} method
	 */
	public static final class Builder {

		@Nonnull
		private Supplier<String> nameGenerator;

		@Nullable
		private ClassLoader contextClassLoader;

		/**
		 * Null until set; build() then falls back to the class logger. The last call of
		 * uncaughtExceptionHandler or logUncaughtExceptions wins.
		 */
		@Nullable
		private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

		private int priority = Thread.NORM_PRIORITY;

		/**
		 * Builder threads are daemon by default, like those from the constructors without a daemon
		 * argument.
		 */
		private boolean daemon = true;

		private boolean deferInterruption = false;

		/**
		 * Creates the builder with threads name given by {@link PrefixWithIncrementGenerator}
		 * @param prefix the prefix for evaluating name of threads
		 */
		@Nonnull
		public Builder(@Nonnull String prefix) {
			// Prefix and start are validated by the generator, so invalid input fails here rather
			// than in build().
			this.nameGenerator = new PrefixWithIncrementGenerator(prefix);
		}

		/**
		 * Creates the builder with threads name given by {@link PrefixWithIncrementGenerator}
		 * @param prefix the prefix for evaluating name of threads
		 */
		@Nonnull
		public Builder(final int start, @Nonnull String prefix) {
			this.nameGenerator = new PrefixWithIncrementGenerator(start, prefix);
		}

		/**
		 * Creates the builder with custom threads name generator.
		 * @param nameGenerator the thread name generator
		 */
		@Nonnull
		public Builder(@Nonnull Supplier<String> nameGenerator) {
			if (nameGenerator == null) {
				throw new IllegalArgumentException("nameGenerator must not be null");
			}

			this.nameGenerator = nameGenerator;
		}

		/**
		 * Sets the virtual machine context {@link ClassLoader} for created thread
		 * @param loader the `class` loader
		 * @return this builder instance
		 */
		@Nonnull
		public Builder contextClassLoader(@Nullable ClassLoader loader) {
			// Null is accepted and clears a previously set loader.
			this.contextClassLoader = loader;
			return this;
		}

		/**
		 * Sets the uncaught exception handler.
		 * @param uncaughtExceptionHandler the uncaught exception handler
		 * @return this builder instance
		 */
		@Nonnull
		public Builder uncaughtExceptionHandler(@Nonnull Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
			if (uncaughtExceptionHandler == null) {
				throw new IllegalArgumentException("handler must not be null");
			}

			this.uncaughtExceptionHandler = uncaughtExceptionHandler;
			return this;
		}

		/**
		 * Sets the handler which logs uncaught exception to [SLF4J](https://www.slf4j.org/) framework.
		 * @param uncaughtExceptionLoggerName the name of logger that will be used to log uncaught exception
		 * @return this builder instance
		 * @see LoggingUncaughtExceptionHandler
		 */
		@Nonnull
		public Builder logUncaughtExceptions(@Nonnull String uncaughtExceptionLoggerName) {
			// Stricter than the constructors taking a logger name: an empty name is rejected here.
			if (uncaughtExceptionLoggerName == null || uncaughtExceptionLoggerName.isEmpty()) {
				throw new IllegalArgumentException("loggerName must not be null or empty");
			}

			this.uncaughtExceptionHandler = new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(uncaughtExceptionLoggerName));
			return this;
		}

		/**
		 * Sets the handler which logs uncaught exception to [SLF4J](https://www.slf4j.org/) framework.
		 * @param uncaughtExceptionLoggerClass the `class` that is used as logger name for logging uncaught exceptions
		 * @return this builder instance
		 * @see LoggingUncaughtExceptionHandler
		 */
		@Nonnull
		public Builder logUncaughtExceptions(@Nonnull Class<?> uncaughtExceptionLoggerClass) {
			if (uncaughtExceptionLoggerClass == null) {
				throw new IllegalArgumentException("clazz must not be null");
			}

			this.uncaughtExceptionHandler = new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(uncaughtExceptionLoggerClass));
			return this;
		}

		/**
		 * Sets the threads priority. This argument must be in range: [{@link Thread#MIN_PRIORITY}, {@link Thread#MAX_PRIORITY}]
		 * @param priority the threads priority
		 * @return this builder instance
		 */
		@Nonnull
		public Builder priority(int priority) {
			if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) {
				throw new IllegalArgumentException("priority = " + priority + " must be in range: [" + Thread.MIN_PRIORITY + "," + Thread.MAX_PRIORITY + "]");
			}

			this.priority = priority;
			return this;
		}

		/**
		 * Sets the threads priority to {@link Thread#MIN_PRIORITY}
		 * @return this builder instance
		 */
		@Nonnull
		public Builder minPriority() {
			this.priority = Thread.MIN_PRIORITY;
			return this;
		}

		/**
		 * Sets the threads priority to {@link Thread#NORM_PRIORITY}
		 * @return this builder instance
		 */
		@Nonnull
		public Builder normPriority() {
			this.priority = Thread.NORM_PRIORITY;
			return this;
		}

		/**
		 * Sets the threads priority to {@link Thread#MAX_PRIORITY}
		 * @return this builder instance
		 */
		@Nonnull
		public Builder maxPriority() {
			this.priority = Thread.MAX_PRIORITY;
			return this;
		}

		/**
		 * Controls daemonic nature of the threads
		 * @param daemon the daemonic flag
		 * @return this builder instance
		 */
		@Nonnull
		public Builder daemon(boolean daemon) {
			this.daemon = daemon;
			return this;
		}

		/**
		 * Sets daemonic of the threads to <b>true</b>
		 * @return this builder instance
		 */
		@Nonnull
		public Builder daemon() {
			this.daemon = true;
			return this;
		}

		/**
		 * Sets daemonic of the threads to <b>false</b>
		 * @return this builder instance
		 */
		@Nonnull
		public Builder nonDaemon() {
			this.daemon = false;
			return this;
		}

		/**
		 * Makes the created threads {@link DeferredInterruptionThread}s. An interruption requested while such a thread runs
		 * an uninterruptible block (see {@link DeferredInterruptionThreads#runUninterruptedly(java.util.concurrent.Callable)})
		 * is deferred until the block ends.
		 *
		 * @return this builder instance
		 */
		@Nonnull
		public Builder deferInterruption() {
			// Deferral cannot be switched off again on this builder.
			this.deferInterruption = true;
			return this;
		}

		/**
		 * Creates a new thread factory instance with configured parameters
		 * @return a created thread factory instance
		 */
		@Nonnull
		public DefaultThreadFactory build() {
			// Resolved at build time, so one builder can produce several factories. They all share
			// the same name generator, so names keep counting across those factories.
			Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.uncaughtExceptionHandler != null ? this.uncaughtExceptionHandler : new LoggingUncaughtExceptionHandler(LOGGER);
			// The constructor checks the priority again; minPriority, normPriority and maxPriority
			// set it without the builder's own check.
			return new DefaultThreadFactory(this.nameGenerator, this.contextClassLoader, uncaughtExceptionHandler, this.priority, this.daemon, this.deferInterruption);
		}
	}

	/**
	 * This implementation of the supplier represents thread name generator. It builds names of threads as concatenation
	 * string: [Prefix]-[Count]. The count increments every time when the name has been requested. This guarantee of
	 * uniequeness of thread names unless it has been created less ones 2<sup>31</sup> threads.
	 */
	public static final class PrefixWithIncrementGenerator implements Supplier<String> {

		private final String prefix;

		/**
		 * Holds the last number handed out; it starts at start - 1 so the first get() returns
		 * start.
		 */
		private final AtomicInteger count;

		/**
		 * Creates new instance of the thread name generator
		 * @param prefix prefix of the name generator
		 * @throws IllegalArgumentException if the prefix is null or blank
		 */
		public PrefixWithIncrementGenerator(@Nonnull String prefix) {
			this(0, prefix);
		}

		/**
		 * Creates new instance of the thread name generator
		 * @param start the number of the first generated name
		 * @param prefix prefix of the name generator
		 * @throws IllegalArgumentException if the start is negative or the prefix is null or blank
		 */
		public PrefixWithIncrementGenerator(final int start, @Nonnull String prefix) {
			// Zero is accepted; only negative starts are rejected.
			if (start < 0) {
				throw new IllegalArgumentException("start must be positive");
			}
			// isBlank rejects whitespace-only prefixes such as "  " as well as "".
			if (prefix == null || prefix.isBlank()) {
				throw new IllegalArgumentException("prefix must not be null or empty");
			}

			// Example: start 5 and prefix "worker" give "worker-5", then "worker-6"; with the
			// default start 0 the first name is "worker-0".
			this.count = new AtomicInteger(start - 1);
			this.prefix = prefix;
		}


		@Nonnull
		@Override
		public String get() {
			// The atomic increment keeps names distinct when threads are created concurrently.
			// After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE, so names then carry
			// negative numbers and after a full cycle repeat.
			return this.prefix + '-' + this.count.incrementAndGet();
		}

		@Nonnull
		@Override
		public String toString() {
			// Shows the last number issued, which is start - 1 before any get().
			return "PrefixWithIncrementGenerator{" + "prefix='" + prefix + '\'' + ", count=" + count.get() + '}';
		}
	}
}
