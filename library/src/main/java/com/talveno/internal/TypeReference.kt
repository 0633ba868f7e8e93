/*
 * Keeps a `KClass`, so a runtime instance check can be made for a reified type.
 */
package com.talveno.internal

import kotlin.reflect.KClass

internal class TypeReference<T : Any>(private val klass: KClass<T>) {
    companion object {
        /**
         * Not marked `operator`, so it is called as `TypeReference.invoke<T>()`.
         */
        inline fun <reified T : Any> invoke(): TypeReference<T> = TypeReference(T::class)
    }

    fun typeMatches(value: Any): Boolean = when {
        klass.isInstance(value) -> true
        else -> false
     }
}
