package com.talveno.internal

import com.talveno.dittoffi.CAttachment
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.util.InternalDittoResource

internal class NewAttachmentFactory(
    private val idBytes: ByteArray,
    private val length: ULong,
    private val metadata: InternalDittoCborSerializable.Dictionary,
    private val att: CAttachment,
) : (InternalDittoResource.Initializer) -> InternalDittoAttachment<*> {
    /**
     * Runs with the resource initializer; only the native handle comes from att, while id, length
     * and metadata pass through unchanged.
     */
    override fun invoke(it: InternalDittoResource.Initializer): InternalDittoAttachment<*> {
        return InternalDittoAttachment(
            idBytes,
            length,
            metadata,
            att.handle,
            it
        )
    }
}
