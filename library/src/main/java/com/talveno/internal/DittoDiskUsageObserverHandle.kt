/*
 * Registers a native disk usage callback on the Root filesystem component and decodes each CBOR
 * report into an item sent on a channel. The RustBridge wraps the Kotlin lambda so native code can
 * reach it through the context, retain, release and function pointers. Registration happens during
 * construction, and doClose releases the native observer before closing the channel.
 */
package com.talveno.internal

import com.talveno.dittoffi.FsComponent
import com.talveno.dittoffi.TODONullptr
import com.talveno.dittoffi.ditto_register_disk_usage_callback
import com.talveno.dittoffi.ditto_release_disk_usage_callback
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.DiskUsageObserver
import com.talveno.internal.serialization.decodeDittoDiskUsageItemFromCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointer

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking

internal class DittoDiskUsageObserverHandle<BaseError : Throwable>
constructor(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    dittoHandle: CPointer<CDitto>,
    channel: SendChannel<InternalDittoDiskUsageItem>
) : InternalDittoResource.Node<BaseError>(initializer) {
    @Suppress("UNCHECKED_CAST")
    private val channel: SendChannel<InternalDittoDiskUsageItem> =
        channel as SendChannel<InternalDittoDiskUsageItem>
    private val observer: CPointer<DiskUsageObserver>

    init {
        val rustBridge =
            RustBridge.invoke(bridgeSliceRefUint8ToUnitCall_cptr) { cbor ->
                // Decode the CBOR disk usage report and forward it to the channel
                val cborBytes = cbor.toByteArray()
                val diskUsage = decodeDittoDiskUsageItemFromCBOR(errorFactory, cborBytes)
                // trySendBlocking blocks the calling thread until the channel accepts the item,
                // and its result is ignored, so a report arriving after the channel is closed is
                // dropped.
                this.channel.trySendBlocking(diskUsage)
            }
        observer =
            rustBridge.performRustCallWithArc<CPointer<DiskUsageObserver>> {
                ditto_register_disk_usage_callback(
                    dittoHandle,
                    FsComponent.Root,
                    context,
                    retainFunction,
                    releaseFunction,
                    kotlinFunction
                )
            } ?: TODONullptr()
    }

    /**
     * The callback is released first so new reports stop before the channel is closed.
     */
    override fun doClose() {
        ditto_release_disk_usage_callback(observer)
        channel.close()
    }
}
