/*
 * Gives native code a C function pointer that takes an opaque receiver pointer and an
 * authentication-status pointer. Each call goes to bridgeAuthenticationStatusPointerToUnitCall
 * with both pointers passed unchanged.
 */
package com.talveno.internal

import com.talveno.dittoffi.jvm.dittoffi_authentication_status
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The getter calls staticCFunction on every read and passes it a named top-level function
 * reference, not a lambda, so no local state goes into the pointer.
 */
internal val bridgeAuthenticationStatusPointerToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_authentication_status>)-> Unit>> get() =
    staticCFunction<CPointer<out CPointed>, CPointer<dittoffi_authentication_status>, Unit>(::native_bridgeAuthenticationStatusPointerToUnitCall)

private fun native_bridgeAuthenticationStatusPointerToUnitCall(receiver: CPointer<out CPointed>, p1: CPointer<dittoffi_authentication_status>) = bridgeAuthenticationStatusPointerToUnitCall(receiver, p1)
