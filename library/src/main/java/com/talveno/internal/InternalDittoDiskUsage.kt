/*
 * Wraps a native disk-usage resource. getItem takes one snapshot of the root file-system component
 * by calling the native layer and decoding the returned CBOR bytes. observe instead builds a flow
 * whose producer creates a child observer handle on the same native pointer.
 */
package com.talveno.internal

import com.talveno.dittoffi.FsComponent
import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.ditto_disk_usage
import com.talveno.internal.serialization.decodeDittoDiskUsageItemFromCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import com.talveno.internal.util.resourceClosingCallbackFlow
import com.talveno.internal.util.withHandle
import kotlinx.coroutines.flow.Flow

class InternalDittoDiskUsage<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
) : InternalDittoResource.Node<BaseError>(initializer) {
    fun getItem(): InternalDittoDiskUsageItem {
        // The returned slice is turned into bytes only after the handle block ends. It is then
        // decoded with this node's error factory into a tree of items.
        return dittoHandle.withHandle { selfPtr ->
            ditto_disk_usage(selfPtr, FsComponent.Root)
        }.let { slice ->
            decodeDittoDiskUsageItemFromCBOR(errorFactory, slice.consumeToByteArray())
        }
    }

    fun observe(): Flow<InternalDittoDiskUsageItem> {
        return resourceClosingCallbackFlow {
            // The observer is created inside the handle block, so it receives the live native
            // pointer.
            dittoHandle.withHandle { ptr ->
                createChild {
                    DittoDiskUsageObserverHandle<BaseError>(
                        it,
                        ptr,
                        this
                    )
                }
            }
        }
    }
}
