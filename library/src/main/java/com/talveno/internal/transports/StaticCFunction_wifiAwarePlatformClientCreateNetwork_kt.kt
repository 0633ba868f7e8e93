/*
 * Exposes a native-callable function pointer whose calls carry an opaque receiver and an announce
 * byte pointer, and forwards them unchanged to wifiAwarePlatformClientCreateNetwork.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * This is a getter, so each read calls staticCFunction again instead of returning a stored
 * pointer.
 */
public val wifiAwarePlatformClientCreateNetwork_cptr: CPointer<CFunction<(CPointer<out CPointed>,
    CPointer<ByteVarOf<Byte>>) -> Unit>> get() = staticCFunction(::native_wifiAwarePlatformClientCreateNetwork)

private fun native_wifiAwarePlatformClientCreateNetwork(
    receiver: CPointer<out CPointed>, announce: CPointer<ByteVarOf<Byte>>) =
    wifiAwarePlatformClientCreateNetwork(receiver, announce)
