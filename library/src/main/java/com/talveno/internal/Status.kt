/*
 * Registers a Kotlin callback that receives native transport-condition changes and forwards them
 * to the `InternalDitto` callback. `submit` sets up the registration through a `RustBridge`, and
 * `shutdown` clears it by registering nulls.
 */
package com.talveno.internal

import com.talveno.dittoffi.ConditionSource
import com.talveno.dittoffi.TransportCondition
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.ditto_register_transport_condition_changed_callback
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointer

internal class Status<BaseError : Throwable>(
    private val ditto: InternalDitto<BaseError>,
    private val errorFactory: InternalDittoErrorFactory<BaseError>,
) {
    /**
     * The lambda captures this `Status`, so each native notification lands in
     * `transportConditionDidChange`.
     */
    fun submit(dittoHandle: CPointer<CDitto>) {
        val rustBridge = RustBridge(bridgeConditionSourceAndConditionToUnitCall_cptr) {
            source: ConditionSource, condition: TransportCondition -> this.transportConditionDidChange(source, condition)
        }

        // `context`, `retainFunction`, `releaseFunction` and `kotlinFunction` come from the
        // bridge's receiver scope and are handed to native code together.
        rustBridge.performRustCallWithArc {
            ditto_register_transport_condition_changed_callback(
                dittoHandle,
                context,
                retainFunction,
                releaseFunction,
                kotlinFunction
            )
        }
    }

    /**
     * Passing null for every argument replaces whatever callback `submit` registered.
     */
    fun shutdown(dittoHandle: CPointer<CDitto>) {
        ditto_register_transport_condition_changed_callback(
            dittoHandle,
            null,
            null,
            null,
            null
        )
    }

    /**
     * The event is silently dropped when no callback is set or when the source has no internal
     * equivalent.
     */
    private fun transportConditionDidChange(source: ConditionSource, condition: TransportCondition) {
        val callback = ditto.callback ?: return
        val conditionSource = InternalDittoConditionSource.fromConditionSource(source) ?: return
        callback.transportConditionDidChange(
            InternalDittoTransportCondition.fromTransportCondition(
                condition
            ),
            conditionSource
        )
    }
}
