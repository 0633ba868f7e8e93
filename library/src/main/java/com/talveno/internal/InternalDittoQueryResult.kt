/*
 * Wraps a native query result pointer, copying its items out when the object is built and reading
 * the commit id and mutated document ids on demand. Those later reads go through withHandle, while
 * the init block uses the raw pointer directly. Items are resources in their own right, so
 * beforeClose closes them and free releases the native result.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.dittoffi_query_result_commit_id
import com.talveno.dittoffi.dittoffi_query_result_free
import com.talveno.dittoffi.dittoffi_query_result_has_commit_id
import com.talveno.dittoffi.dittoffi_query_result_item_at
import com.talveno.dittoffi.dittoffi_query_result_item_count
import com.talveno.dittoffi.dittoffi_query_result_mutated_document_id_at
import com.talveno.dittoffi.dittoffi_query_result_mutated_document_id_count
import com.talveno.dittoffi.jvm.dittoffi_query_result
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.decodeSerializableFromCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.InternalDittoResourcePermitTracking
import com.talveno.kotlinx.cinterop.CPointer

public class InternalDittoQueryResult<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<
        out InternalDittoResource<BaseError>
    >,
    rawFfiDqlResponse: CPointer<dittoffi_query_result>
) : InternalDittoResource.Node.WithCPointer<BaseError, dittoffi_query_result>(
        initializer,
        "dittoffi_query_result",
        rawFfiDqlResponse
    ) {

    /**
     * Set only in init, so the list never changes after construction; it is empty when the result
     * has zero items.
     */
    var items: List<InternalDittoQueryResultItem<BaseError>> = emptyList()
        private set

    init {
        val dqlResultCount = dittoffi_query_result_item_count(rawFfiDqlResponse)
        // Builds one item per index from 0 up to the count, so a count of 3 yields items at 0, 1
        // and 2. The count is narrowed to Int, so it must fit in Int range.
        items = List(dqlResultCount.toInt()) { index ->
            InternalDittoQueryResultItem(
                errorFactory,
                dittoffi_query_result_item_at(rawFfiDqlResponse, index.toULong())
            )
        }
    }

    val commitId
        get(): ULong? {
            // The return inside the lambda leaves the getter directly with its value, and the
            // value is null when the result carries no commit id.
            withHandle { ffiDqlResponse ->
                return if (dittoffi_query_result_has_commit_id(ffiDqlResponse))
                    dittoffi_query_result_commit_id(ffiDqlResponse)
                else null
            }
        }

    fun mutatedDocumentIds(): Set<InternalDittoCborSerializable> {
        withHandle { ffiDqlResponse ->
            val mutatedDocumentIdCount =
                dittoffi_query_result_mutated_document_id_count(ffiDqlResponse)

            // Each id arrives as CBOR bytes and is decoded. Converting to a set drops equal ids,
            // so the set can hold fewer entries than the count.
            return (0.toULong() until (mutatedDocumentIdCount.toULong())).map { index ->
                decodeSerializableFromCBOR(
                    dittoffi_query_result_mutated_document_id_at(ffiDqlResponse, index)
                        .consumeToByteArray()
                )
            }.toSet()
        }
    }

    override fun beforeClose() {
        // Closes every item that was created in init.
        items.forEach { it.close() }
    }

    override fun free(pointer: CPointer<dittoffi_query_result>) {
        dittoffi_query_result_free(pointer)
    }

    fun isClosed(): Boolean =
        activityPermitTracking.state == InternalDittoResourcePermitTracking.State.Closed

    companion object {
        private val TAG = "DittoQueryResultItem"
    }
}
