/*
 * Holds the transports-wide sync group and routing hint as unsigned 32-bit values, serialized
 * under snake_case keys. A Builder starts from an existing config, lets callers overwrite either
 * field and returns a new instance from build(). Long-typed accessors bridge these unsigned values
 * to signed Java callers.
 */
package com.talveno.internal.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Global transports configuration.
 */
@Serializable
data class InternalDittoGlobalConfig(
    @SerialName("sync_group")
    val syncGroup: UInt = 0u,
    @SerialName("routing_hint")
    val routingHint: UInt = NO_PREFERRED_ROUTE_HINT.toUInt()
) {
    /**
     * The private primary constructor means a Builder can only be created by copying an existing
     * config.
     */
    class Builder private constructor(
        var syncGroup: UInt,
        var routingHint: UInt
    ) {
        constructor(config: InternalDittoGlobalConfig) : this(config.syncGroup, config.routingHint)

        /**
         * Sets the sync group from a [Long], keeping only its lower 32 bits.
         */
        @Deprecated("Required for Java tests to compile, should get removed")
        internal fun setSyncGroup(syncGroup: Long) {
            // A negative input wraps around: -1L becomes 4294967295u.
            this.syncGroup = syncGroup.toUInt()
        }

        /**
         * Sets the routing hint from a [Long], keeping only its lower 32 bits.
         */
        @Deprecated("Required for Java tests to compile, should get removed")
        internal fun setRoutingHint(hint: Long) {
            routingHint = hint.toUInt()
        }

        internal fun build(): InternalDittoGlobalConfig {
            return InternalDittoGlobalConfig(syncGroup, routingHint)
        }
    }

    companion object {
        /**
         * A routing hint of zero means there is no preferred route, and it is the default for
         * routingHint.
         */
        const val NO_PREFERRED_ROUTE_HINT = 0
    }
    @Deprecated("Required for Java tests to compile, should get removed")
    internal fun getSyncGroup(): Long {
        // Widening from UInt keeps the value non-negative: 4294967295u becomes 4294967295L, not
        // -1.
        return syncGroup.toLong()
    }
    @Deprecated("Required for Java tests to compile, should get removed")
    internal fun getRoutingHint(): Long {
        return routingHint.toLong()
    }
}
