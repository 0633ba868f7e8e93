package com.talveno.internal

/**
 * Callback for transport conditions.
 * @see [InternalDittoTransportCondition] for the possible states of the transport condition.
 */
public interface InternalDittoTransportConditionChangedCallback {
    /**
     * Receives the new condition and the source that reported it.
     */
    public fun transportConditionDidChange(
        condition: InternalDittoTransportCondition,
        subsystem: InternalDittoConditionSource,
    )
}
