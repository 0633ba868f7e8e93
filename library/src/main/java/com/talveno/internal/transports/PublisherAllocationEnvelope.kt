package com.talveno.internal.transports

/**
 * Sealed, so a `when` over an envelope must cover Plain, Lifecycle, Release and Malformed, or have
 * an else branch.
 */
sealed interface PublisherAllocationEnvelope {
    /** Announcement without lifecycle information. */
    data class Plain(val announce: String) : PublisherAllocationEnvelope

    /** Announcement carrying the publisher's allocation id. */
    data class Lifecycle(
        val announce: String,
        val allocationId: Long,
    ) : PublisherAllocationEnvelope

    /** Release marker — this allocation is being retired. */
    data class Release(
        val announce: String,
        val allocationId: Long,
    ) : PublisherAllocationEnvelope

    /** Unparseable envelope. */
    data object Malformed : PublisherAllocationEnvelope
}
