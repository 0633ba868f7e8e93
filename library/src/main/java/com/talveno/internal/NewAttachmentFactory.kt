/*
 * Produces an attachment object from a resource initializer, combining an id, a length, metadata
 * and the native attachment's handle.
 */
package com.talveno.internal

import com.talveno.dittoffi.CAttachment
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.util.InternalDittoResource

internal class NewAttachmentFactory<BaseError : Throwable>(
    private val idBytes: ByteArray,
    private val length: ULong,
    private val metadata: InternalDittoCborSerializable.Dictionary,
    private val att: CAttachment,
) : (InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>) -> InternalDittoAttachment<BaseError> {
    override fun invoke(it: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>): InternalDittoAttachment<BaseError> {
        return InternalDittoAttachment(
            idBytes.asUByteArray(),
            length,
            metadata,
            att.handle,
            it
        )
    }
}
