/*
 * Builds one thread factory, runs a plain thread and a throwing thread from it, then runs work
 * through the deferred interruption helpers and prints what each call gave back. Both factory
 * threads are joined before the helpers run, so their output and the logged failure come first.
 * The last block has a second thread interrupt the worker inside runUninterruptedly, then prints
 * whether the flag shows inside the block and what is reported once the block ends.
 */
package com.e1c.chassis.gears.example;

import static com.e1c.chassis.gears.concurrent.DeferredInterruptionThreads.inDeferredInterruptionThreadSync;
import static com.e1c.chassis.gears.concurrent.DeferredInterruptionThreads.runUninterruptedly;

import java.util.concurrent.atomic.AtomicReference;

import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;

/**
 * Shows what a caller gets back from the thread factory and from the deferred interruption helpers.
 */
public final class Example {

	private Example() {
	}

	/**
	 * Runs the example.
	 * @param args not used
	 * @throws Exception if a step fails
	 */
	public static void main(String[] args) throws Exception {
		DefaultThreadFactory factory = DefaultThreadFactory.named("worker").nonDaemon().maxPriority().logUncaughtExceptions("example.uncaught").build();
		Thread quiet = factory.newThread(() -> System.out.println(Thread.currentThread().getName() + " ran"));
		Thread failing = factory.newThread(() -> {
			throw new IllegalStateException("thrown on purpose");
		});
		// Names come from the worker prefix and a counter starting at zero, so this prints
		// worker-0, worker-1.
		System.out.println("Factory threads: " + quiet.getName() + ", " + failing.getName());
		quiet.start();
		failing.start();
		quiet.join();
		failing.join();

		AtomicReference<String> ranOn = new AtomicReference<>();
		// The lambda runs on a separate worker thread while this thread waits, so ranOn names that
		// worker and result is 42.
		int result = inDeferredInterruptionThreadSync(() -> {
			ranOn.set(Thread.currentThread().getName());
			return 6 * 7;
		});
		System.out.println("inDeferredInterruptionThreadSync returned " + result + ", computed on " + ranOn.get());

		inDeferredInterruptionThreadSync(() -> {
			try {
				// runUninterruptedly needs a deferred interruption thread, which is why it sits
				// inside inDeferredInterruptionThreadSync.
				runUninterruptedly(() -> {
					Thread worker = Thread.currentThread();
					Thread interrupter = new Thread(worker::interrupt, "interrupter");
					interrupter.start();
					interrupter.join();
					System.out.println("Uninterruptible block ran to its end after " + interrupter.getName() + " interrupted " + worker.getName() + "; interrupted inside: " + worker.isInterrupted());
					return null;
				});
				System.out.println("No interruption reported");
			} catch (InterruptedException e) {
				System.out.println("After the block: " + e);
			}
			return null;
		});
	}
}
