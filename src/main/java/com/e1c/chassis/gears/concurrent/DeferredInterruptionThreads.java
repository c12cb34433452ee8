package com.e1c.chassis.gears.concurrent;

import com.e1c.annotations.Nonnull;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper methods for running code blocks that are uninterruptible while also offering support for code blocks that don't shield
 * themselves.
 *
 * <h3>What is it?</h3>
 * <p>This interruption tool manages both interruptible and uninterruptible code blocks within the same thread flow.
 * The problem arises when uninterruptible code blocks are nested within interruptible regions, leading to complications in
 * handling interruptions and exceptions.</p>
 *
 * <h3>How does it work?</h3>
 * <p>To manage these scenarios, we take the following steps:</p>
 * <ol>
 *     <li>Identify the code blocks that perform operations which are not safe to interrupt ({@link #runUninterruptedly(Runnable)}). This
 *     might involve interacting with scarce resources, such as I/O operations, and Unix pipes, database queries, which are hard to retry,
 *     and may lead to data corruption.</li>
 *     <li>Run the code in a {@link DeferredInterruptionThread}.</li>
 *     <li>Defer any interruption until the protected block has exited.</li>
 *     <li>Report the deferred interruption as an {@linkplain java.lang.InterruptedException} once the block has exited.</li>
 * </ol>
 *
 * <p>While interruption is commonly encouraged for stopping regular threads, it can have adverse effects when external resources
 * merely ignore the interruption and continue.</p>
 *
 * <h3>Why is it important?</h3>
 * <p>This tool plays a crucial role by shielding certain code blocks from interruption. It achieves this by
 * pairing each task with its thread and handling occurrences of nested {@linkplain java.lang.InterruptedException} gracefully.</p>
 *
 * <h3>How to use it?</h3>
 * <p>Example:</p>
 * <pre>
 *     inDeferredInterruptionThreadSync(() -> {
 *         runUninterruptedly(() -> doSomethingWhereExternalResourceRequiresProtection());
 *         return expressionResult();
 *     });
 * </pre>
 *
 * <h3>Any Trade-offs?</h3>
 * <p>When interruption requests occur while the interrupted code block is uninterruptible, the interruption mechanism is activated when the
 * code block finally exits. This means that interruption won't be immediate and might introduce delays.</p>
 */
public final class DeferredInterruptionThreads {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeferredInterruptionThreads.class);

	private DeferredInterruptionThreads() {
		//deny creating instance
	}

	/**
	 * Executes the given code block within a deferred interruption thread and waits for its result. If the current thread already is a
	 * {@link DeferredInterruptionThread}, the block is executed directly; otherwise a new thread is created by a default
	 * {@link DefaultThreadFactory} with deferred interruption. If the calling thread is interrupted while waiting, the block's thread is
	 * interrupted and joined, and the interruption is rethrown in the caller's thread.
	 *
	 * @param block A {@link Callable} that you want to execute within the deferred interruption thread.
	 * @return The result of the {@code Callable} block.
	 * @throws InterruptedException if the thread is interrupted.
	 * @throws ExecutionException if the {@code Callable} throws an exception or an error occurs.
	 */
	public static <R> R inDeferredInterruptionThreadSync(final Callable<R> block) throws InterruptedException, ExecutionException {
		if (block == null) {
			throw new IllegalArgumentException("block cannot be null.");
		}
		return inDeferredInterruptionThreadSyncInternal(block, createDefaultThreadFactory());
	}

	/**
	 * Overloaded version of {@link #inDeferredInterruptionThreadSync(Callable)} that allows you to specify a custom thread factory. This can
	 * be useful if you need to manage thread creation with specific parameters.
	 *
	 * @param block A {@link Callable} that you want to execute within the deferred interruption thread.
	 * @param threadFactory The {@link DefaultThreadFactory} used to create the thread, which must satisfy the requirement of returning an
	 * instance of {@link DeferredInterruptionThread}.
	 * @return The result of the {@code Callable} block.
	 * @throws InterruptedException if the thread is interrupted.
	 * @throws ExecutionException if the {@code Callable} throws an exception or an error occurs.
	 * @see #inDeferredInterruptionThreadSync(Callable)
	 */
	public static <R> R inDeferredInterruptionThreadSync(final Callable<R> block, final DefaultThreadFactory threadFactory) throws InterruptedException, ExecutionException {
		if (block == null) {
			throw new IllegalArgumentException("block cannot be null.");
		}
		if (threadFactory == null) {
			throw new IllegalArgumentException("threadFactory cannot be null.");
		}
		return inDeferredInterruptionThreadSyncInternal(block, threadFactory);
	}

	/**
	 * Executes the given code block within a deferred interruption thread and waits for it to finish. Works like
	 * {@link #inDeferredInterruptionThreadSync(Callable)} but with a {@link Runnable}.
	 *
	 * @param block A {@link Runnable} that you want to execute within the deferred interruption thread.
	 * @throws InterruptedException if the thread is interrupted.
	 * @throws ExecutionException if the {@code Runnable} throws an exception or an error occurs.
	 */
	public static void inDeferredInterruptionThreadSync(final Runnable block) throws InterruptedException, ExecutionException {
		if (block == null) {
			throw new IllegalArgumentException("block cannot be null.");
		}
		Callable<Void> cBlock = () -> {
			block.run();
			return null;
		};
		// The Runnable overloads adapt the block to a Callable that returns null.
		inDeferredInterruptionThreadSync(cBlock, createDefaultThreadFactory());
	}

	/**
	 * This is an extension of {@link #inDeferredInterruptionThreadSync(Callable, DefaultThreadFactory)} that enables the execution of a
	 * {@link Runnable} in a deferred interruption thread. Functionally, it provides the same capability as its counterpart but works with a
	 * `Runnable` rather than a `Callable`. This can be particularly useful in situations where you do not need to return a result.
	 *
	 * @param block A {@link Runnable} that you want to execute within the deferred interruption thread.
	 * @param threadFactory The {@link DefaultThreadFactory} used to create the thread, which must return an instance of
	 * {@link DeferredInterruptionThread}.
	 * @throws InterruptedException if the thread is interrupted.
	 * @throws ExecutionException if the {@code Runnable} throws an exception or an error occurs.
	 * @see #inDeferredInterruptionThreadSync(Callable)
	 */
	public static void inDeferredInterruptionThreadSync(final Runnable block, final DefaultThreadFactory threadFactory) throws InterruptedException, ExecutionException {
		if (block == null) {
			throw new IllegalArgumentException("block cannot be null.");
		}
		if (threadFactory == null) {
			throw new IllegalArgumentException("threadFactory cannot be null.");
		}
		Callable<Void> cBlock = () -> {
			block.run();
			return null;
		};
		inDeferredInterruptionThreadSync(cBlock, threadFactory);
	}

	/**
	 * Executes the provided {@link Runnable} in the current {@link DeferredInterruptionThread} so that interruptions requested during its
	 * execution are deferred until it ends.
	 *
	 * <p>
	 * If the thread was already interrupted before the block starts, an {@link InterruptedException} is thrown and the block is not run.
	 * If an interruption was requested while the block ran and the block completed normally, an {@link InterruptedException} is thrown
	 * after it ends. If the block failed, the deferred interruption is applied to the thread.
	 *
	 * @param uninterruptibleBlock The {@link Runnable} code block that should be executed without interruptions.
	 * @throws InterruptedException If the thread was interrupted before the block started or an interruption was requested during it.
	 * @throws ExecutionException If the {@link Runnable} throws an exception other than an {@link Error}.
	 * @throws IllegalStateException If the current thread is not a {@link DeferredInterruptionThread}.
	 */

	public static void runUninterruptedly(final Runnable uninterruptibleBlock) throws InterruptedException, ExecutionException {
		if (uninterruptibleBlock == null) {
			throw new IllegalArgumentException("uninterruptibleBlock cannot be null.");
		}
		Callable<Void> cUninterruptibleBlock = () -> {
			uninterruptibleBlock.run();
			return null;
		};
		runUninterruptedly(cUninterruptibleBlock);
	}

	/**
	 * Executes the given code block in the current {@link DeferredInterruptionThread} so that interruptions requested during its
	 * execution are deferred until it ends.
	 *
	 * <p>
	 * If the thread was already interrupted before the block starts, an {@link InterruptedException} is thrown and the block is not run.
	 * If an interruption was requested while the block ran and the block completed normally, an {@link InterruptedException} is thrown
	 * after it ends. If the block failed, the deferred interruption is applied to the thread.
	 *
	 * @param uninterruptibleBlock The Callable code block that should be executed without interruptions.
	 * @return The result of the uninterruptible execution of the Callable code block.
	 * @throws InterruptedException If the thread was interrupted before the block started, an interruption was requested during it, or
	 * the {@link Callable} threw it.
	 * @throws ExecutionException If the Callable throws an exception other than InterruptedException or an {@link Error}.
	 * @throws IllegalStateException If the current thread is not a {@link DeferredInterruptionThread}.
	 */
	public static <R> R runUninterruptedly(final Callable<R> uninterruptibleBlock) throws InterruptedException, ExecutionException {
		if (uninterruptibleBlock == null) {
			throw new IllegalArgumentException("uninterruptibleBlock cannot be null.");
		}
		return runUninterruptedlyInternal(uninterruptibleBlock);
	}

	private static <R> R inDeferredInterruptionThreadSyncInternal(Callable<R> block, DefaultThreadFactory threadFactory) throws InterruptedException, ExecutionException {
		// On a deferred thread the block runs in place and the given factory is not used, so
		// nesting never starts a second thread.
		if (Thread.currentThread() instanceof DeferredInterruptionThread) {
			try {
				R result = block.call();
				// Thread.interrupted clears the flag, so the interruption is reported once, as the
				// exception, and not left on the thread.
				if (Thread.interrupted()) {
					LOGGER.debug("Thread interrupted.");
					throw new InterruptedException();
				}
				return result;
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				throw new ExecutionException(e);
			}
		}

		CompletableFuture<R> diFuture = new CompletableFuture<>();
		Thread thread = threadFactory.newThread(() -> {
			try {
				// Catching Throwable guarantees the future completes; otherwise the caller's get()
				// would wait forever.
				diFuture.complete(block.call());
			} catch (Throwable e) {
				diFuture.completeExceptionally(e);
				// Errors are also rethrown so the thread's uncaught exception handler sees them.
				if (e instanceof Error) {
					throw (Error)e;
				}
			}
		});

		// Checked before start(), so a factory producing plain threads never runs the block.
		if (!(thread instanceof DeferredInterruptionThread)) {
			throw new IllegalArgumentException("The thread factory must have created a DeferredInterruptionThread.");
		}
		final DeferredInterruptionThread diThread = (DeferredInterruptionThread)thread;

		R result;

		diThread.start();
		try {
			result = diFuture.get();
		} catch (InterruptedException waitInterrupted) {
			// if diThread runs an uninterruptible block, the interruption is deferred until the block ends
			diThread.interrupt();
			try {
				// Joining keeps the block from outliving this call. A second interruption during
				// the join ends the wait early, while the worker may still be running.
				diThread.join();
			} catch (InterruptedException e) {
				// ignored: the original interruption is rethrown below
			}
			// get() cleared the caller's flag when it threw, so the interruption reaches the
			// caller only through this exception.
			throw waitInterrupted;
		} catch (ExecutionException e) {

			// Only a failure unrelated to interruption is rethrown unchanged; an
			// InterruptedException cause or an interrupted worker turns it into an
			// InterruptedException.
			if (!(e.getCause() instanceof InterruptedException) && !diThread.isInterrupted()) {
				throw e;
			}

			InterruptedException interruptedException = new InterruptedException();
			interruptedException.addSuppressed(e);
			LOGGER.debug("Thread sent interrupt to itself");
			// the block failed because of an interruption: report it as an interruption,
			// keeping the original failure as a suppressed exception
			throw interruptedException;

		}

		// The result is discarded in this case.
		if (diThread.isInterrupted()) {
			// the block finished, but its thread was left interrupted - propagate the interruption to the caller
			LOGGER.debug("Thread interrupted itself - rethrowing in current thread");
			throw new InterruptedException();
		}

		return result;
	}

	private static <R> R runUninterruptedlyInternal(final Callable<R> uninterruptibleBlock) throws InterruptedException, ExecutionException {
		if (!(Thread.currentThread() instanceof DeferredInterruptionThread)) {
			throw new IllegalStateException("Current thread is not a DeferredInterruptionThread. Consider calling it within a inDeferredInterruptionThreadSync call.");
		}

		final DeferredInterruptionThread thread = (DeferredInterruptionThread)Thread.currentThread();
		final DeferredInterruptionThread.DeferredInterruptionContext context = thread.context();

		// lock1 is taken before the flag check: an interrupt() arriving earlier set the flag and
		// is seen below, and one arriving later is deferred into interruptRequested, so none is
		// lost. Nested calls re-enter lock1, and a hold count of 1 marks the outermost block.
		context.lock1.lock(); //locking the first lock
		// Clears the flag; the block is not run.
		if (Thread.interrupted()) {
			try {
				LOGGER.debug("Thread interrupted before action start. context.interruptRequested={}", context.interruptRequested);
				throw new InterruptedException();
			} finally {
				context.lock1.unlock(); //unlocking the first lock
			}
		}

		R result;
		try {
			result = uninterruptibleBlock.call();
		} catch (InterruptedException | Error e) {
			// rethrown as is, without wrapping
			context.lock2.lock(); //locking the second lock
			try {
				// Only the outermost block acts on a pending request; in a nested block it stays
				// set for the enclosing block to report.
				if (context.interruptRequested && context.lock1.getHoldCount() == 1) {
					context.interruptRequested = false;
					thread.interruptDirect();
				}
				// The pending request becomes the thread's interrupt flag rather than a second
				// exception, since one is already being thrown.
				throw e;
			} finally {
				context.lock1.unlock();
				context.lock2.unlock();
			}
		} catch (Throwable e) {

			// Same handling as above, but the failure is wrapped in ExecutionException after the
			// locks are released.
			context.lock2.lock(); //locking the second lock
			try {
				if (context.interruptRequested && context.lock1.getHoldCount() == 1) {
					// there was interrupt requested while the outermost uninterruptible block ran,
					// so just set the interrupted mark on this thread
					LOGGER.debug("interruptDirect called", e);

					//запрос обработан - сбрасываем его
					context.interruptRequested = false;
					//этот метод не генерирует InterruptedException
					thread.interruptDirect();
				}
			} finally {
				//освобождение блокировок здесь обязательно, если к блокировкам пытался обратиться тред, вызвавший interrupt во время работы основного кода,
				// иначе может получиться DeadLock
				context.lock1.unlock();
				context.lock2.unlock();
			}

			throw new ExecutionException(e);
		}

		// Taken before reading interruptRequested so the check and the unlocks below are atomic
		// with respect to interrupt().
		context.lock2.lock(); //locking the second lock
		if (context.interruptRequested && context.lock1.getHoldCount() == 1) {
			// an interrupt was requested while the block ran: report it now
			try {
				LOGGER.debug("Thread interrupt was requested and context.lock1.getHoldCount() == 1");
				// Cleared so the request is reported once; the block's result is discarded.
				context.interruptRequested = false;
				throw new InterruptedException();
			} finally {
				context.lock1.unlock();
				context.lock2.unlock();
			}
		}

		// lock1 is released before lock2: an interrupt() waiting on lock2 then finds lock1 free
		// and interrupts directly, instead of setting a flag that no block would read.
		context.lock1.unlock(); //unlocking the first lock
		context.lock2.unlock(); //unlocking the second lock
		return result;
	}

	@Nonnull
	private static DefaultThreadFactory createDefaultThreadFactory() {
		// A new factory for each call. Its threads are named after the caller, e.g.
		// "DeferredInterruption[main]" for a caller named main, and are daemon exactly when the
		// caller is.
		return new DefaultThreadFactory.Builder(() -> "DeferredInterruption[" + Thread.currentThread().getName() + "]").daemon(Thread.currentThread().isDaemon()).deferInterruption().build();
	}
}
