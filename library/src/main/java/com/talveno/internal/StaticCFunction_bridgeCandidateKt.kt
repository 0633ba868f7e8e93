/*
 * Builds, on each read, a C function pointer through which native code delivers a receiver and a
 * by-value StreamCandidate to the receiver's bridgeCandidate handler.
 */
package com.talveno.internal

import com.talveno.dittoffi.StreamCandidate
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * StreamCandidate also arrives by value, and the receiver pointer is declared non-null here.
 */
internal val bridgeCandidate_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<StreamCandidate>)-> Unit>> get() =
    staticCFunction<CPointer<out CPointed>, CValue<StreamCandidate>, Unit>(::native_bridgeCandidate)

/**
 * The candidate value is passed on unchanged, with no copying or null check, since the receiver
 * type is non-null.
 */
private fun native_bridgeCandidate(receiver: CPointer<out CPointed>, p1: CValue<StreamCandidate>) = receiver.bridgeCandidate(p1)
