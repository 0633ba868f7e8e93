/*
 * Wraps the JDK atomic reference, exposing a value property and atomic swap and compare
 * operations.
 */
package com.talveno.internal.util

internal class AtomicReference<T>(initialValue: T) {
    private val reference = java.util.concurrent.atomic.AtomicReference(initialValue)

    var value: T
        get() = reference.get()
        set(value) {
            reference.set(value)
        }

    fun getAndSet(newValue: T?) = reference.getAndSet(newValue)
    /**
     * Compares by identity, not equals, so an equal but separately created object does not match.
     */
    fun compareAndSet(expected: T?, newValue: T?) = reference.compareAndSet(expected, newValue)
    fun compareAndExchange(expected: T?, newValue: T?) = reference.compareAndExchange(expected, newValue)
}
