@file:JvmName("ConsumableCPointerKt")

package com.talveno.internal.util

import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Makes the current pointer consumable. You should use it like the following where applicable
 * to detect multiple usage of the same pointer when it's meant to be used exactly once.
 * ```
 * // Your cinterop c function may return a pointer
 * val pointer = fooCFunction(...)
 *
 * // Turn it into a consumable pointer
 * val consumablePointer = pointer.toConsumable()
 *
 * anotherCInteropCFunction(..., consumablePointer.consume(), ...)
 * ```
 */
internal fun <T: CPointed> CPointer<T>.toConsumable(): ConsumableCPointer<T> {
    // Each call makes a fresh wrapper, so two wrappers around the same pointer cannot see each
    // other's consume().
    return ConsumableCPointer(pointer = this)
}
