/*
 * Wraps a native acceptor handle as a closable resource node and reads its topic and reliability
 * through the native interface. Both getters run their native calls inside requireActive, and
 * doClose releases the native acceptor.
 */
package com.talveno.internal

import com.talveno.dittoffi.Acceptor
import com.talveno.dittoffi.dittoffi_acceptor_release
import com.talveno.dittoffi.dittoffi_acceptor_reliability
import com.talveno.dittoffi.dittoffi_acceptor_topic
import com.talveno.dittoffi.dittoffi_topic_as_str
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.ptr
import com.talveno.kotlinx.cinterop.readBytes
import com.talveno.kotlinx.cinterop.useContents

/**
 * An InternalDittoAcceptor wraps an FFI acceptor, which has a "topic" and a reliability.
 */
public class InternalDittoAcceptor<BaseError : Throwable> internal constructor(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    private var ffiAcceptor: CValue<Acceptor>,
    private val bridge: RustBridge<*>?
) : InternalDittoResource.Node<BaseError>(initializer) {
    /**
     * @see InternalDittoResource
     */
    override fun doClose() {
        // Frees the native acceptor that both getters read from.
        dittoffi_acceptor_release(ffiAcceptor)
    }

    /**
     * The acceptor's "topic", decoded from the FFI string.
     */
    fun topic(): String {
        return requireActive {
            val topic = dittoffi_acceptor_topic(ffiAcceptor)
            // The topic's bytes are copied into a Kotlin array only while its contents are open,
            // then decoded as UTF-8, so a size of 5 yields five ASCII characters.
            dittoffi_topic_as_str(topic).useContents {
                array.readBytes(size).decodeToString()
            }
        }
    }

    /**
     * The acceptor's [reliability][InternalDittoReliability].
     */
    fun reliability(): InternalDittoReliability {
        return requireActive {
            // useContents exposes the acceptor struct in memory, so its ptr can be passed to the
            // reliability call.
            ffiAcceptor.useContents {
                InternalDittoReliability.fromFfiReliability(dittoffi_acceptor_reliability(ptr))
            }
        }
    }
}
