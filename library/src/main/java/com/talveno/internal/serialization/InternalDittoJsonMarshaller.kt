/*
 * Contract for turning a T into an InternalDittoJsonSerializable and back.
 */
package com.talveno.internal.serialization

interface InternalDittoJsonMarshaller<T> {
    fun marshall(data: T): InternalDittoJsonSerializable
    fun unmarshall(serializable: InternalDittoJsonSerializable): T
}
