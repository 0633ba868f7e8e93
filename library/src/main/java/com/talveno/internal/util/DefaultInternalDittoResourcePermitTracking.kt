package com.talveno.internal.util

import kotlin.time.TimeSource

/**
 * Default implementation for [InternalDittoResourcePermitTracking].
 *
 * @property preacquiredPermits - How many permits we start with.
 */
internal class DefaultInternalDittoResourcePermitTracking(
	preacquiredPermits: Int,
): InternalDittoResourcePermitTracking {
	/**
	 * Volatile so the `state` getter can be read without taking the lock.
	 */
	@Volatile
	private var activePermits: Int = preacquiredPermits

	@Volatile
	private var currentState: InternalDittoResourcePermitTracking.State =
		InternalDittoResourcePermitTracking.State.Active

	override val state: InternalDittoResourcePermitTracking.State
		get() = currentState

	private val lock = Condition()

	/**
	 * Only Active admits new permits; Stopping, Stopped and later states all return false.
	 */
	override fun acquireIfActive(): Boolean = lock.locked {
		if (state == InternalDittoResourcePermitTracking.State.Active) {
			activePermits++
			true
		} else {
			false
		}
	}

	override fun acquireIfNotStopped(): Boolean = lock.locked {
		when (state) {
			InternalDittoResourcePermitTracking.State.Active -> {
				activePermits++
				true
			}
			// We consider stopping acceptable because its possible there is some permit that
			// hasn't been released just yet. But we otherwise return false here as we're either
			// stopped or are about to go down.
			InternalDittoResourcePermitTracking.State.Stopping -> {
				// While Stopping, a permit is granted only while another is still held, so the
				// count can never climb back from zero.
				if (activePermits > 0) {
					activePermits++
					true
				} else {
					// Just in case there were permits released right before we acquired the lock
					// but aren't yet stopped.
					currentState = InternalDittoResourcePermitTracking.State.Stopped
					// Wakes threads blocked in awaitStopped or close, which wait for the state to
					// reach Stopped.
					signalAll()
					false
				}
			}
			else -> false
		}
	}

	override fun release() {
		// Acquires locks on its own
		lock.locked {
			assert(activePermits > 0) {
				"Over-release occurred, release called with $activePermits active permits!"
			}

			// The last release during Stopping is what completes the stop.
			activePermits--
			if (
				activePermits == 0
				&& state == InternalDittoResourcePermitTracking.State.Stopping
			) {
				currentState = InternalDittoResourcePermitTracking.State.Stopped
				signalAll()
			}
		}
	}

	override fun stop(): Boolean = lock.locked {
		// Only the first call from Active returns true; with no permits held it goes straight to
		// Stopped.
		return@locked if (state == InternalDittoResourcePermitTracking.State.Active) {
			currentState = if (activePermits == 0) {
				InternalDittoResourcePermitTracking.State.Stopped
			} else {
				InternalDittoResourcePermitTracking.State.Stopping
			}
			signalAll()
			true
		} else {
			false
		}
	}

	override fun awaitStopped(timeout: TimeSource.Monotonic.ValueTimeMark): Boolean = lock.locked {
		// Relies on State's declaration order. Returns false when already Stopped or later, so
		// true means this call actually waited.
		if (state >= InternalDittoResourcePermitTracking.State.Stopped) {
			return@locked false
		}

		// We must await until the outstanding permits have been released...
		while (state < InternalDittoResourcePermitTracking.State.Stopped) {
			awaitOrThrowTimeout(timeout)
		}
		true
	}

	override fun close(timeout: TimeSource.Monotonic.ValueTimeMark, cleanup: () -> Unit): Boolean {
		val isClosingThread = lock.locked {
			assert(state >= InternalDittoResourcePermitTracking.State.Stopped) {
				"`close` should only be called after calling `stop` and `awaitStopped` first! " +
					"(State: $state)"
			}

			// With assertions disabled, this loop still waits for Stopped before closing.
			while (state < InternalDittoResourcePermitTracking.State.Stopped) {
				awaitOrThrowTimeout(timeout)
			}

			assert(activePermits == 0) {
				"Trying to close with non-zero active permits ($activePermits)!"
			}

			// Only one thread moves Stopped to Closing; the others wait below for Closed.
			if (state == InternalDittoResourcePermitTracking.State.Stopped) {
				currentState = InternalDittoResourcePermitTracking.State.Closing
				true
			} else {
				false
			}
		}

		if (isClosingThread) {
			// We take on the responsibility of closing, we call cleanup and then close
			cleanup()
			lock.locked {
				currentState = InternalDittoResourcePermitTracking.State.Closed
				signalAll()
			}
		} else {
			// We must await while that other thread does the closing...
			lock.locked {
				while (state < InternalDittoResourcePermitTracking.State.Closed) {
					awaitOrThrowTimeout(timeout)
				}
			}
		}
		return isClosingThread
	}

	/**
	 * Equivalent to [Condition.await], but we check that it finished to suit our needs.
	 */
	private fun Condition.AcquiredLock.awaitOrThrowTimeout(timeout: TimeSource.Monotonic.ValueTimeMark) {
		// The mark lies in the future; elapsedNow is negative while time remains. A mark 300 ms
		// ahead gives -300 ms elapsed, so 300 ms remain.
		val elapsed = timeout.elapsedNow()
		if (elapsed.isInfinite()) {
			// If its infinite don't both with await(Long)
			await()
		} else {
			// Remember, we make a mark the `timeout` seconds into the past, and we use `elapsed` to
			// get the difference between now and this mark, and a negative difference means we have
			// exceeded the timeout!
			val remainingMillis = -elapsed.inWholeMilliseconds
			if (remainingMillis < 0) {
				throw InternalResourceLockTimeoutException()
			} else {
				val awaitSuccessful = await(remainingMillis)
				if (!awaitSuccessful) {
					// This would only happen if the remaining time was so small that we woke
					// up from that timeout (already started sleep) but the timestamps bled over
					// our timeout range.
					throw InternalResourceLockTimeoutException()
				}
			}
		}
	}
}
