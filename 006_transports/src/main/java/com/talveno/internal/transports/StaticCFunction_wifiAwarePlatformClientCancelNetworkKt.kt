/*
 * Exposes a C-callable function pointer that hands the receiver, announce buffer and attempt id on
 * to wifiAwarePlatformClientCancelNetwork, using a private top-level forwarder.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The getter runs staticCFunction again on every read instead of storing one value.
 */
internal val wifiAwarePlatformClientCancelNetwork_cptr: CPointer<CFunction<
  (CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>> /* announce */ , ULong /* attemptId */ ) -> Unit>>
    get() = staticCFunction(::native_wifiAwarePlatformClientCancelNetwork)
private fun native_wifiAwarePlatformClientCancelNetwork(receiver: CPointer<out CPointed>?,
    announce: CPointer<ByteVarOf<Byte>> /* announce */ , attemptId: ULong /* attemptId */ ) {
  // Passes all three arguments through unchanged and in order, including a null receiver.
  wifiAwarePlatformClientCancelNetwork(receiver,announce,attemptId)
}
