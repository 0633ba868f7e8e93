/*
 * Contract for turning a T into an InternalDittoCborSerializable and back.
 */
package com.talveno.internal.serialization

interface InternalDittoCborMarshaller<T> {
    fun marshall(data: T): InternalDittoCborSerializable
    fun unmarshall(serializable: InternalDittoCborSerializable): T
}
