/*
 * Defines how queries are run: implementers supply only executeRaw, and both execute overloads
 * build on it and close the result themselves.
 */
package com.talveno.internal

import com.talveno.internal.serialization.InternalDittoCborSerializable

public interface InternalDittoQueryExecuting<BaseError : Throwable> {
    /**
     * Runs the query only for its effects, so the result is closed as soon as it comes back.
     */
    public suspend fun execute(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary =
            InternalDittoCborSerializable.Dictionary(mapOf())
    ) {
        executeRaw(query, arguments).close()
    }

    public suspend fun <R> execute(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary =
            InternalDittoCborSerializable.Dictionary(mapOf()),
        handler: (InternalDittoQueryResult<BaseError>) -> R
    ): R = executeRaw(query, arguments).use { handler(it) }

    /**
     * The caller owns the returned result and must close it; the arguments default to an empty
     * dictionary.
     */
    public suspend fun executeRaw(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary =
            InternalDittoCborSerializable.Dictionary(mapOf())
    ): InternalDittoQueryResult<BaseError>
}
