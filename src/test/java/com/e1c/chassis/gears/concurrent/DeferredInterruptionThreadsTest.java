/*
 * Checks inDeferredInterruptionThreadSync, which runs a block on a DeferredInterruptionThread
 * while the caller waits, and runUninterruptedly, which holds back interruptions until its block
 * ends. The tests cover the returned value and worker name, failures wrapped in
 * ExecutionException, nested calls reusing the current worker, a caller interrupted while it
 * waits, nested uninterruptible blocks, a failing block with a pending interruption, and the
 * preconditions of runUninterruptedly.
 */
package com.e1c.chassis.gears.concurrent;

import static com.e1c.chassis.gears.concurrent.DeferredInterruptionThreads.inDeferredInterruptionThreadSync;
import static com.e1c.chassis.gears.concurrent.DeferredInterruptionThreads.runUninterruptedly;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Interruptions come from a second thread that the test joins; the timeout only turns a broken
 * deferral into a failure instead of a hang.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DeferredInterruptionThreadsTest {

	/**
	 * Starts a thread that interrupts the calling thread; joining it waits until the interrupt() call has returned.
	 */
	private static Thread interruptFromAnotherThread() {
		Thread target = Thread.currentThread();
		Thread interrupter = new Thread(target::interrupt);
		interrupter.start();
		return interrupter;
	}

	@Test
	void syncRunsBlockOnDeferredInterruptionThreadAndReturnsResult() throws Exception {
		Thread worker = inDeferredInterruptionThreadSync(Thread::currentThread);
		assertInstanceOf(DeferredInterruptionThread.class, worker);
		// The worker is named after the waiting caller, as DeferredInterruption[callerName].
		assertEquals("DeferredInterruption[" + Thread.currentThread().getName() + "]", worker.getName());
	}

	@Test
	void syncReportsFailureRunsNestedCallInPlaceAndRefusesPlainFactory() throws Exception {
		RuntimeException failure = new RuntimeException("failure");
		// A failure inside the block reaches the caller as the cause of an ExecutionException.
		ExecutionException thrown = assertThrows(ExecutionException.class, () -> inDeferredInterruptionThreadSync(() -> {
			throw failure;
		}));
		assertSame(failure, thrown.getCause());

		AtomicReference<Thread> nested = new AtomicReference<>();
		Thread outer = inDeferredInterruptionThreadSync(() -> {
			// Called from a deferred interruption thread, the helper runs the block in place, so
			// both blocks see the same thread.
			inDeferredInterruptionThreadSync(() -> nested.set(Thread.currentThread()));
			return Thread.currentThread();
		});
		assertSame(outer, nested.get());

		AtomicBoolean ran = new AtomicBoolean();
		// A factory that makes plain threads is refused before the block starts, which ran
		// confirms.
		assertThrows(IllegalArgumentException.class, () -> inDeferredInterruptionThreadSync(() -> ran.set(true), new DefaultThreadFactory("plain")));
		assertFalse(ran.get());
	}

	@Test
	void interruptedCallerGetsInterruptedExceptionOnlyAfterBlockEnds() throws InterruptedException {
		AtomicBoolean blockEnded = new AtomicBoolean();
		AtomicReference<Object> outcome = new AtomicReference<>();
		Thread caller = new Thread(() -> {
			Thread self = Thread.currentThread();
			try {
				inDeferredInterruptionThreadSync(() -> runUninterruptedly(() -> {
					// The caller's interruption is expected to show up on this worker as the
					// interruptRequested flag of its context.
					DeferredInterruptionThread.DeferredInterruptionContext context = ((DeferredInterruptionThread)Thread.currentThread()).context();
					// self is the waiting caller, so this interrupts it while it is blocked in
					// inDeferredInterruptionThreadSync.
					self.interrupt();
					// the caller has passed the interruption on to this thread; it must now wait for the block
					while (!context.interruptRequested || (self.getState() != Thread.State.WAITING && self.getState() != Thread.State.TERMINATED)) {
						Thread.onSpinWait();
					}
					blockEnded.set(true);
					return null;
				}));
				outcome.set("no exception");
			} catch (Exception e) {
				// The exception counts only if the block had already finished; an earlier one is
				// recorded as a failure string.
				outcome.set(blockEnded.get() ? e : "thrown before the block ended");
			}
		});
		caller.start();
		caller.join();
		assertInstanceOf(InterruptedException.class, outcome.get());
	}

	@Test
	void interruptionDuringNestedBlocksIsDeferredAndReportedOnceByOutermost() throws Exception {
		String outcome = inDeferredInterruptionThreadSync(() -> {
			AtomicBoolean innerReturned = new AtomicBoolean();
			try {
				runUninterruptedly(() -> {
					runUninterruptedly(() -> {
						// join throws if the interruption reached this thread
						interruptFromAnotherThread().join();
						assertFalse(Thread.currentThread().isInterrupted());
						return null;
					});
					innerReturned.set(true);
					return null;
				});
				return "not reported";
			} catch (InterruptedException e) {
				// innerReturned tells which runUninterruptedly call threw, since only the
				// outermost one should report the deferred interruption.
				return innerReturned.get() ? "reported by the outermost block" : "reported by the inner block";
			}
		});
		assertEquals("reported by the outermost block", outcome);
	}

	@Test
	void failingBlockWithPendingInterruptionLeavesThreadInterrupted() {
		RuntimeException failure = new RuntimeException("failure");
		AtomicReference<ExecutionException> thrown = new AtomicReference<>();
		AtomicBoolean interruptedAfter = new AtomicBoolean();
		// The interrupt status restored after the failure makes this outer call end with
		// InterruptedException.
		assertThrows(InterruptedException.class, () -> inDeferredInterruptionThreadSync(() -> {
			try {
				runUninterruptedly(() -> {
					interruptFromAnotherThread().join();
					throw failure;
				});
			} catch (ExecutionException e) {
				thrown.set(e);
				// The failure is reported as an ExecutionException, but the interrupt status is
				// set again so the interruption is not lost.
				interruptedAfter.set(Thread.currentThread().isInterrupted());
			}
			return null;
		}));
		assertSame(failure, thrown.get().getCause());
		assertTrue(interruptedAfter.get());
	}

	@Test
	void runUninterruptedlyRefusesInterruptedOrPlainThread() throws Exception {
		AtomicBoolean ran = new AtomicBoolean();
		inDeferredInterruptionThreadSync(() -> {
			Thread.currentThread().interrupt();
			// An already interrupted thread is refused at once with InterruptedException, and its
			// interrupt status is cleared.
			assertThrows(InterruptedException.class, () -> runUninterruptedly(() -> ran.set(true)));
			assertFalse(Thread.currentThread().isInterrupted());
		});
		assertFalse(ran.get());
		// Outside a deferred interruption thread the call fails with IllegalStateException without
		// running the block.
		assertThrows(IllegalStateException.class, () -> runUninterruptedly(() -> ran.set(true)));
		assertFalse(ran.get());
	}

	@Test
	void interruptOutsideBlockEndsSleepAtOnce() throws Exception {
		inDeferredInterruptionThreadSync(() -> {
			// The interrupter is not joined, so the interruption may land before or during the
			// sleep; either way sleep throws.
			interruptFromAnotherThread();
			assertThrows(InterruptedException.class, () -> Thread.sleep(Long.MAX_VALUE));
		});
	}
}
