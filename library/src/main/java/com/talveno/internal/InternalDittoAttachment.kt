/*
 * Wraps a native attachment handle together with the attachment's id bytes, length and metadata.
 * The file path is fetched lazily from the native side using both the owning Ditto handle and this
 * attachment's handle. The data, inputStream and copyToPath members then all read that same file.
 * Equality and hashing use only id bytes, length and metadata, never the pointer. free passes the
 * pointer to the native release function.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.ditto_free_attachment_handle
import com.talveno.dittoffi.ditto_get_complete_attachment_path
import com.talveno.dittoffi.jvm.AttachmentHandle
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.copyToWithDittoError
import com.talveno.internal.util.inputStream
import com.talveno.internal.util.withHandle
import com.talveno.internal.util.readBytes
import com.talveno.kotlinx.cinterop.CPointer
import java.io.File
import java.io.FileInputStream

class InternalDittoAttachment<BaseError : Throwable> internal constructor(
    internal val idBytes: UByteArray,
    val len: ULong,
    val metadata: InternalDittoCborSerializable.Dictionary,
    pointer: CPointer<AttachmentHandle>,
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
) : InternalDittoResource.Node.WithCPointer<BaseError, AttachmentHandle>(
    initializer, "AttachmentHandle", pointer
) {

    /**
     * Builds the attachment from a token by copying its id bytes, length and metadata unchanged.
     */
    constructor(
        token: InternalDittoAttachmentToken,
        pointer: CPointer<AttachmentHandle>,
        initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>
    ) : this(
        token.idBytes,
        token.len,
        token.metadata,
        pointer,
        initializer
    )

    // Resolved once from the native side on first access.
    private val path: String by lazy {
        // Both the Ditto handle and the attachment handle are held for the native call, and the
        // returned native string is turned into a Kotlin String.
        dittoHandle.withHandle { dittoPointer ->
            handle.withHandle { attachmentHandle ->
                ditto_get_complete_attachment_path(dittoPointer, attachmentHandle).consumeToKString()
            }
        }
    }

    val id: String get() = base64Encode(idBytes)

    /**
     * Reads the whole file into memory on every access, with no caching of the bytes.
     */
    val data: ByteArray get() = File(path).readBytes()

    val inputStream: FileInputStream get() = File(path).inputStream()

    /**
     * The parameter shadows the private path, so this.path is the source and path is the
     * destination; copy failures are built through errorFactory.
     */
    fun copyToPath(path: String) {
        File(this.path).copyToWithDittoError(errorFactory, File(path))
    }

    override fun free(pointer: CPointer<AttachmentHandle>) {
        ditto_free_attachment_handle(pointer)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // Requires the exact same class, so a subclass instance never equals this one.
            other == null || this::class != other::class -> false
            else -> {
                other as InternalDittoAttachment<*>
                when {
                    // contentEquals compares the bytes themselves; == on arrays would compare
                    // references.
                    !idBytes.contentEquals(other.idBytes) -> false
                    len != other.len -> false
                    metadata != other.metadata -> false
                    else -> true
                }
            }
        }
    }

    override fun hashCode(): Int {
        var result = idBytes.contentHashCode()
        result = 31 * result + len.hashCode()
        result = 31 * result + metadata.hashCode()
        return result
    }

    override fun toString() = "DittoAttachment(len=$len, metadata=$metadata, idBytes=$idBytes)"
}
