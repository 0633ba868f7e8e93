/*
 * Guards one native pointer so that it is freed only after its users are done with it. Each
 * obtainHandle takes one permit from a semaphore sized to maxSimultaneousUsers, and releaseHandle
 * gives it back. Close moves the state out of Active, then waits to take every permit before
 * calling free, so it blocks until outstanding handles are released or closeTimeout passes. Once
 * closing starts, obtaining throws with the close call's stack trace attached.
 */
package com.talveno.internal.util

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createFatalError
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import java.util.ArrayList
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

public class CPointerHolder<BaseError: Throwable, Pointed: CPointed>(
    private val errorFactory: InternalDittoErrorFactory<BaseError>,
    private val pointedClassName: String,
    private val pointer: CPointer<Pointed>,
    private val free: (CPointer<Pointed>) -> Unit,
    private val obtainTimeout: Duration = DEFAULT_TIMEOUT,
    private val closeTimeout: Duration = DEFAULT_TIMEOUT,
    private val maxSimultaneousUsers: Int = 1_000,
): CPointerTracking<BaseError, Pointed> {
    public companion object {
        private val DEFAULT_TIMEOUT = 30.seconds

        /**
         * Obtains one handle from each holder in list order and passes the pointers to block in
         * that same order. Only the handles actually obtained are released, even if block or a
         * later obtain throws.
         */
        public fun <T, BaseError: Throwable, Pointed: CPointed> withHandles(
            holders: List<CPointerHolder<BaseError, Pointed>>,
            block: (List<CPointer<Pointed>>) -> T
        ): T {
            val holdersSize = holders.size
            val pointers = ArrayList<CPointer<Pointed>>(holdersSize)
            // Stays equal to pointers.size - 1. For three holders where the second obtain throws,
            // it stays 0, so only the first holder is released.
            var lastSuccess = -1
            try {
                repeat(holdersSize) { idx ->
                    pointers.add(holders[idx].obtainHandle())
                    lastSuccess++
                }
                return block(pointers)
            } finally {
                repeat(lastSuccess + 1) { idx ->
                    holders[idx].releaseHandle(pointers[idx])
                }
            }
        }
    }

    private enum class State {
        Active,
        Closing,
        Closed,
    }

    /**
     * Created when close starts, so its stack trace records the close call; it becomes the cause
     * of later already-closed exceptions.
     */
    public class CPointerHolderCloseMarker : Throwable("This pointer has been freed here.")

    private val closingLock = MutexLock()

    private var closingStacktraceMarker: CPointerHolderCloseMarker? = null

    private val handleSemaphore = Semaphore(maxSimultaneousUsers)
    private val state = AtomicReference(State.Active)

    /**
     * If the close has not been initiated, the pointer will be acquired and the handle returned.
     * You must make sure to release hold with a subsequent call to [releaseHandle].
     * Not releasing leads to undefined behaviour and a memory leak.
     */
    override fun tryObtainHandle(): CPointer<Pointed>? {
        // A closed holder and a timed-out wait both come back as null instead of throwing.
        return try {
            obtainHandle()
        } catch (_: Throwable) {
            // ignore
            null
        }
    }

    override fun obtainHandle(methodName: String): CPointer<Pointed> {
        while (true) {
            when (state.value) {
                State.Active -> {
                    if (!handleSemaphore.acquireWithTimeout(obtainTimeout)) {
                        // A wait that timed out because closing began is reported as use after
                        // close, not as running out of permits.
                        if (state.value != State.Active) {
                            throw IllegalStateException(
                                "$pointedClassName was already closed.",
                                closingStacktraceMarker,
                            )
                        }
                        throw errorFactory.createFatalError("Could not obtain a `$pointedClassName` handle in time from $methodName, " +
                                    "consider increasing the obtainTimeout or the maxThreadCount.",
                        )
                    }

                    // Close may start after the state check but before the permit is taken. Giving
                    // the permit back lets close finish waiting, and the next loop pass throws.
                    if (state.value != State.Active) {
                        handleSemaphore.release()
                        continue
                    }

                    return pointer
                }
                State.Closing, State.Closed -> {
                    throw IllegalStateException(
                        "$pointedClassName was already closed.",
                        closingStacktraceMarker,
                    )
                }
            }
        }
    }

    /**
     * Releases a handle previously obtained by a call to [obtainHandle] or any other convenience method.
     */
    override fun releaseHandle(handle: CPointer<Pointed>) {
        // Checked only when JVM assertions are enabled; the state is not consulted.
        assert(handle == pointer)
        handleSemaphore.release()
    }

    override fun close() {
        closingLock.withLock {
            // The compare-and-set lets only the first close do any work; later calls see a state
            // other than Active and do nothing.
            if (state.compareAndSet(
                    expected = State.Active,
                    newValue = State.Closing,
                )
            ) {
                closingStacktraceMarker = CPointerHolderCloseMarker()
                try {
                    repeat(maxSimultaneousUsers) {
                        if (!handleSemaphore.acquireWithTimeout(closeTimeout)) {
                            throw errorFactory.createFatalError("`$pointedClassName` was still being used after waiting for $closeTimeout, forcefully closing!",
                            )
                        }
                    }
                } finally {
                    // Runs even when waiting for permits timed out, so the pointer is freed in
                    // either case before the permits are handed back.
                    free(pointer)
                    repeat(maxSimultaneousUsers) {
                        handleSemaphore.release()
                    }
                }
            }
        }
    }
}
