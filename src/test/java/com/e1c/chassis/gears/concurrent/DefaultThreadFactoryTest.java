/*
 * Checks the threads DefaultThreadFactory makes through its constructors and its builder: names
 * from a prefix and counter or from a caller's supplier, daemon flag, priority, context class
 * loader, uncaught exception handler, and whether each thread is a DeferredInterruptionThread. Bad
 * arguments are expected to throw IllegalArgumentException. The last test starts a throwing thread
 * and reads the error event that its logging handler records.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.slf4j.event.EventRecordingLogger;
import org.slf4j.event.Level;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.SubstituteLogger;

import com.e1c.chassis.gears.concurrent.DefaultThreadFactory.PrefixWithIncrementGenerator;

class DefaultThreadFactoryTest {

	private static final Runnable NOTHING = () -> {};

	/**
	 * Does nothing; it is only compared by identity to show that the factory installed it.
	 */
	private static final Thread.UncaughtExceptionHandler HANDLER = (thread, throwable) -> {};

	/**
	 * A loader with no URLs is a new object, so assertSame against it shows the factory set it
	 * rather than the thread inheriting one.
	 */
	private final ClassLoader loader = new URLClassLoader(new URL[0]);

	@Test
	void constructorsMakeNamedUnstartedThreads() {
		DefaultThreadFactory factory = new DefaultThreadFactory("prefix");
		Thread first = factory.newThread(NOTHING);
		assertEquals("prefix-0", first.getName());
		assertEquals("prefix-1", factory.newThread(NOTHING).getName());
		assertEquals(Thread.State.NEW, first.getState());
		// The one-argument constructor is expected to give daemon threads at normal priority with
		// a LoggingUncaughtExceptionHandler, counting up by one from 0.
		assertTrue(first.isDaemon());
		assertEquals(Thread.NORM_PRIORITY, first.getPriority());
		assertInstanceOf(LoggingUncaughtExceptionHandler.class, first.getUncaughtExceptionHandler());
		assertFalse(new DefaultThreadFactory("prefix", false).newThread(NOTHING).isDaemon());
	}

	@Test
	void constructorsApplyLoaderHandlerAndPriority() {
		Thread thread = new DefaultThreadFactory("prefix", this.loader, HANDLER, Thread.MAX_PRIORITY, false).newThread(NOTHING);
		assertSame(this.loader, thread.getContextClassLoader());
		assertSame(HANDLER, thread.getUncaughtExceptionHandler());
		assertEquals(Thread.MAX_PRIORITY, thread.getPriority());
		assertFalse(thread.isDaemon());
		// A factory made without deferring interruption makes plain threads, not
		// DeferredInterruptionThread.
		assertFalse(thread instanceof DeferredInterruptionThread);
	}

	@Test
	void constructorsRejectInvalidArguments() {
		// Priority must lie from MIN_PRIORITY to MAX_PRIORITY, so one step outside either end is
		// rejected, as are a null handler and a null name supplier.
		assertThrows(IllegalArgumentException.class, () -> new DefaultThreadFactory("prefix", null, HANDLER, Thread.MIN_PRIORITY - 1));
		assertThrows(IllegalArgumentException.class, () -> new DefaultThreadFactory("prefix", null, HANDLER, Thread.MAX_PRIORITY + 1));
		assertThrows(IllegalArgumentException.class, () -> new DefaultThreadFactory("prefix", null, (Thread.UncaughtExceptionHandler)null, Thread.NORM_PRIORITY));
		assertThrows(IllegalArgumentException.class, () -> new DefaultThreadFactory((Supplier<String>)null, null, HANDLER, Thread.NORM_PRIORITY, true));
	}

	@Test
	void builderAppliesSettingsAndKeepsCountingAcrossFactories() {
		// named(5, ...) starts the counter at 5, so the first thread is built-5.
		DefaultThreadFactory.Builder builder = DefaultThreadFactory.named(5, "built").priority(3).nonDaemon().contextClassLoader(this.loader).uncaughtExceptionHandler(HANDLER);
		Thread first = builder.build().newThread(NOTHING);
		assertEquals("built-5", first.getName());
		assertEquals(3, first.getPriority());
		assertFalse(first.isDaemon());
		assertSame(this.loader, first.getContextClassLoader());
		assertSame(HANDLER, first.getUncaughtExceptionHandler());
		assertFalse(first instanceof DeferredInterruptionThread);

		// The same builder is reused: its factories share one counter, so this thread gets
		// built-6, and the later minPriority, daemon and deferInterruption calls replace the
		// earlier settings.
		Thread second = builder.minPriority().daemon().deferInterruption().build().newThread(NOTHING);
		assertEquals("built-6", second.getName());
		assertEquals(Thread.MIN_PRIORITY, second.getPriority());
		assertTrue(second.isDaemon());
		assertInstanceOf(DeferredInterruptionThread.class, second);
	}

	@Test
	void builderRejectsInvalidArguments() {
		DefaultThreadFactory.Builder builder = DefaultThreadFactory.named("built");
		// An empty logger name, a priority above MAX_PRIORITY and a null handler are each
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> builder.logUncaughtExceptions(""));
		assertThrows(IllegalArgumentException.class, () -> builder.priority(Thread.MAX_PRIORITY + 1));
		assertThrows(IllegalArgumentException.class, () -> builder.uncaughtExceptionHandler(null));
		assertThrows(IllegalArgumentException.class, () -> DefaultThreadFactory.named((Supplier<String>)null));
	}

	@Test
	void namesComeFromGeneratorOrCallersSupplier() {
		assertEquals("custom", DefaultThreadFactory.named(() -> "custom").build().newThread(NOTHING).getName());
		// The generator first returns prefix-start, then counts up by one on each get; a negative
		// start or a blank prefix is refused.
		PrefixWithIncrementGenerator generator = new PrefixWithIncrementGenerator(7, "worker");
		assertEquals("worker-7", generator.get());
		assertEquals("worker-8", generator.get());
		assertThrows(IllegalArgumentException.class, () -> new PrefixWithIncrementGenerator(-1, "worker"));
		assertThrows(IllegalArgumentException.class, () -> DefaultThreadFactory.named("  "));
	}

	@Test
	void uncaughtExceptionIsLoggedAsErrorWithThreadName() throws InterruptedException {
		Queue<SubstituteLoggingEvent> events = new ConcurrentLinkedQueue<>();
		// The logger appends every event to the shared queue, so the test can read back the level,
		// throwable and arguments.
		EventRecordingLogger logger = new EventRecordingLogger(new SubstituteLogger("uncaught", events, false), events);
		RuntimeException failure = new RuntimeException("failure");
		Thread thread = DefaultThreadFactory.named("failing").uncaughtExceptionHandler(new LoggingUncaughtExceptionHandler(logger)).build().newThread(() -> {
			throw failure;
		});
		thread.start();
		// The handler runs on the failing thread before that thread ends, so after join the single
		// event is already queued.
		thread.join();

		assertEquals(1, events.size());
		SubstituteLoggingEvent event = events.remove();
		assertEquals(Level.ERROR, event.getLevel());
		assertSame(failure, event.getThrowable());
		// The thread name is passed as a message argument, so the message is formatted with its
		// arguments before failing-0 is searched for.
		assertTrue(MessageFormatter.basicArrayFormat(event.getMessage(), event.getArgumentArray()).contains("failing-0"));
	}
}
