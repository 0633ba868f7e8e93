/*
 * Builds InternalDittoAsyncCompletion instances from lambdas and wraps existing ones. Each map
 * returns a completion of the old types that converts every result before forwarding it to the
 * receiver. This lets a producer of OldValue feed a consumer expecting NewValue. The finally
 * wrapper runs cleanup before forwarding either outcome.
 */
@file:JvmName("InternalDittoAsyncCompletionKt")

package com.talveno.internal.util

fun <Value, Failure : Throwable> InternalDittoAsyncCompletion(
    onComplete: (Value) -> Unit,
    onFailure: (Failure) -> Unit,
): InternalDittoAsyncCompletion<Value, Failure> {
    return object : InternalDittoAsyncCompletion<Value, Failure> {
        override fun onComplete(value: Value) {
            onComplete(value)
        }

        override fun onFailure(error: Failure) {
            onFailure(error)
        }
    }
}

/**
 * The failure type is Nothing, so onFailure can never actually be invoked, and the result is
 * exposed with a star-projected failure type.
 */
fun <Value> InternalDittoAsyncCompletion(
    onComplete: (Value) -> Unit
): InternalDittoAsyncCompletion<Value, *> {
    return object : InternalDittoAsyncCompletion<Value, Nothing> {
        override fun onComplete(value: Value) {
            onComplete(value)
        }

        override fun onFailure(error: Nothing) {
            // no-op
        }
    }
}

/**
 * Only the value is transformed, and failures pass through with their type unchanged. For example,
 * with String::length as transformValue, onComplete("abc") reaches the receiver as onComplete(3).
 */
inline fun <OldValue, NewValue, Failure : Throwable> InternalDittoAsyncCompletion<NewValue, Failure>.map(
    crossinline transformValue: (OldValue) -> NewValue,
): InternalDittoAsyncCompletion<OldValue, Failure> {
    return InternalDittoAsyncCompletion(
        onComplete = { value -> onComplete(transformValue(value)) },
        onFailure = { error -> onFailure(error) },
    )
}

inline fun <OldValue, OldFailure : Throwable, NewValue, NewFailure : Throwable>
InternalDittoAsyncCompletion<NewValue, NewFailure>.map(
    crossinline transformValue: (OldValue) -> NewValue,
    crossinline transformFailure: (OldFailure) -> NewFailure,
): InternalDittoAsyncCompletion<OldValue, OldFailure> {
    return InternalDittoAsyncCompletion(
        onComplete = { value -> onComplete(transformValue(value)) },
        onFailure = { error -> onFailure(transformFailure(error)) },
    )
}

/**
 * Cleanup runs before the wrapped handler, so it has already happened even if the handler throws.
 * If cleanup itself throws, the handler is not called.
 */
fun <Value, Failure : Throwable> InternalDittoAsyncCompletion<Value, Failure>.finally(
    cleanup: () -> Unit,
): InternalDittoAsyncCompletion<Value, Failure> {
    return InternalDittoAsyncCompletion(
        onComplete = { value ->
            cleanup()
            onComplete(value)
        },
        onFailure = { error ->
            cleanup()
            onFailure(error)
        },
    )
}
