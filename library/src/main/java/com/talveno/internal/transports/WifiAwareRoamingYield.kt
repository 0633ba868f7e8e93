package com.talveno.internal.transports

/**
 * Lever-driven yield state machine.
 *
 * The caller owns the *signal* (the lever); this class owns only the
 * *time-bound safety rail*: the yield is held only while the lever stays set
 * AND the configured [pauseMaxMs] window hasn't elapsed.
 *
 * Pure state, no side effects: synchronous entry points, injectable time
 * source. [setLever] returns a [Transition] the caller maps to an action
 * outside this state machine — the machine never touches Wi-Fi Aware.
 *
 * Time-bound evaluation is lazy: [remainingBoundMs] reports 0 once the bound
 * has lapsed, and [expireIfElapsed] advances the state to not-yielding at
 * bound expiry even without another lever call.
 */
class WifiAwareRoamingYield(
    private val timeSource: () -> Long,
    initialPauseMaxMs: Long = DEFAULT_DATA_PATH_PAUSE_MAX_MS,
) {
    enum class Transition {
        /** Yield engaged. */
        Release,

        /** Yield ended. */
        Restore,

        /** State unchanged. */
        None,
    }

    /**
     * Max yield duration per arm (ms). Settable so a config flip takes
     * effect on the next bound check. `<= 0` disables the bound: the yield
     * then lasts exactly as long as the lever stays set.
     */
    @Volatile
    var pauseMaxMs: Long = initialPauseMaxMs

    @Volatile
    private var yieldStartedAt: Long? = null

    @Volatile
    private var leverSet: Boolean = false

    val isYielding: Boolean
        get() = yielding

    @Volatile
    private var yielding: Boolean = false

    /**
     * Sets the lever state. Returns the [Transition] the caller should apply;
     * [Transition.None] for redundant sets.
     */
    fun setLever(set: Boolean): Transition {
        // A repeated set(true) does not re-arm an expired yield. The lever must be cleared and set
        // again to start a new bound.
        if (set == leverSet) return Transition.None
        leverSet = set
        if (!set) {
            val wasYielding = yielding
            yielding = false
            yieldStartedAt = null
            // If the bound already expired, expireIfElapsed reported the end, so clearing the
            // lever returns None rather than a second Restore.
            return if (wasYielding) Transition.Restore else Transition.None
        }
        yielding = true
        // The bound is measured from this arm time. Later pauseMaxMs changes apply to this same
        // start.
        yieldStartedAt = timeSource()
        return Transition.Release
    }

    /**
     * Advances an elapsed bound: if a yield is active and its bound has
     * passed, ends the yield and returns true once.
     */
    fun expireIfElapsed(): Boolean {
        if (!yielding) return false
        val started = yieldStartedAt ?: return false
        val bound = pauseMaxMs
        // A non-positive bound never expires, so the yield ends only when the lever is cleared.
        if (bound <= 0) return false
        // Example: started at 1000 with a 30000 bound; this expires once the clock reaches 31000.
        if (timeSource() - started < bound) return false
        yielding = false
        yieldStartedAt = null
        return true
    }

    /**
     * Remaining time on the active yield bound, or null when nothing bounded
     * is yielding. Returns 0 once the bound has lapsed but not yet advanced
     * by [expireIfElapsed].
     */
    fun remainingBoundMs(): Long? {
        if (!yielding) return null
        val started = yieldStartedAt ?: return null
        val bound = pauseMaxMs
        if (bound <= 0) return null
        // Example: started 1000, bound 30000, now 25000 gives 6000; at 31000 or later gives 0.
        return (started + bound - timeSource()).coerceAtLeast(0L)
    }

    /** Elapsed yield time, or null when no yield start is recorded. */
    fun yieldAgeMs(): Long? = yieldStartedAt?.let { timeSource() - it }
}
