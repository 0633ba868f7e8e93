// Stand-in for the native core's store: query execution, results, observers, transactions, differ,
// attachments. The documents live in StoreEngine.kt's DocumentStore, one per instance.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.AttachmentHandle
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.dittoffi_differ
import com.talveno.dittoffi.jvm.dittoffi_query_result
import com.talveno.dittoffi.jvm.dittoffi_query_result_item
import com.talveno.dittoffi.jvm.dittoffi_store_observer
import com.talveno.dittoffi.jvm.dittoffi_transaction
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CPointerVarOf
import com.talveno.kotlinx.cinterop.CValue

private fun <T> storeCall(block: () -> T, onError: (CPointer<com.talveno.dittoffi.jvm.dittoffi_error>) -> T): T =
    try {
        block()
    } catch (e: StoreError) {
        onError(ffiError(e.code, e.message ?: e.code.name))
    }

private fun queryResultOrError(block: () -> dittoffi_query_result) =
    storeCall({ dittoffi_result_dittoffi_query_result_ptr(success = CPointer(block())) }) { dittoffi_result_dittoffi_query_result_ptr(error = it) }

fun dittoffi_try_exec_statement(ditto: CPointer<CDitto>, query: String, arguments: Slice): CValue<dittoffi_result_dittoffi_query_result_ptr> =
    CValue(queryResultOrError { ditto.instance.store.run(query, arguments.toByteArray()) })

private val CPointer<dittoffi_query_result>.result get() = target as dittoffi_query_result

fun dittoffi_query_result_item_count(result: CPointer<dittoffi_query_result>): ULong = result.result.items.size.toULong()

fun dittoffi_query_result_item_at(result: CPointer<dittoffi_query_result>, index: ULong): CPointer<dittoffi_query_result_item> =
    CPointer(result.result.items[index.toInt()])

fun dittoffi_query_result_has_commit_id(result: CPointer<dittoffi_query_result>): Boolean = result.result.commitId != null

fun dittoffi_query_result_commit_id(result: CPointer<dittoffi_query_result>): ULong = result.result.commitId ?: 0uL

fun dittoffi_query_result_mutated_document_id_count(result: CPointer<dittoffi_query_result>): ULong = result.result.mutatedIds.size.toULong()

fun dittoffi_query_result_mutated_document_id_at(result: CPointer<dittoffi_query_result>, index: ULong): Slice =
    slice(result.result.mutatedIds[index.toInt()])

/**
 * In this stub freeing does nothing, so a result stays readable after it is freed, whereas the
 * native core's free call releases the result and its pointer must not be used again.
 */
fun dittoffi_query_result_free(result: CPointer<dittoffi_query_result>) = Unit

fun dittoffi_query_result_item_cbor(item: CPointer<dittoffi_query_result_item>): Slice =
    slice(CoreCbor.encode((item.target as dittoffi_query_result_item).value))

fun dittoffi_query_result_item_json(item: CPointer<dittoffi_query_result_item>): CStr =
    cString(toJson((item.target as dittoffi_query_result_item).value).toString())

fun dittoffi_query_result_item_new(json: Slice): CValue<FfiResult<CPointer<dittoffi_query_result_item>?>> {
    val value = try {
        fromJson(parseJson(json.toByteArray().decodeToString()))
    } catch (e: IllegalArgumentException) {
        return CValue(FfiResult(ffiError(dittoffi_error_code.ValidationInvalidJson, "not JSON: ${e.message}"), null))
    }
    val map = value as? Map<*, *> ?: return CValue(FfiResult(ffiError(dittoffi_error_code.ValidationNotAMap, "the JSON is not an object"), null))
    return CValue(FfiResult(null, CPointer(dittoffi_query_result_item(map.entries.associate { it.key.toString() to it.value }))))
}

/**
 * This is also a no-op here, as are the free calls for observers, differs and attachment handles
 * below, while the native calls release those objects.
 */
fun dittoffi_query_result_item_free(item: CPointer<dittoffi_query_result_item>) = Unit

/** A registered observer: it re-runs its query after each commit to its collection, one event at a time. */
class StoreObserverState internal constructor(
    private val store: DocumentStore,
    internal val query: String,
    internal val argumentsCbor: ByteArray?,
    internal val collection: String,
    private val handler: BoxDynFnMut2_void_dittoffi_query_result_ptr_ArcDynFn0_void,
) {
    internal val id: ByteArray = java.util.UUID.randomUUID().toString().encodeToByteArray()
    @Volatile internal var cancelled = false
    private var waiting = false
    private var dirty = false

    internal fun changed() {
        synchronized(this) {
            if (cancelled) return
            if (waiting) {
                dirty = true
                return
            }
            waiting = true
        }
        deliver(::fire)
    }

    private fun fire() {
        if (cancelled) return
        val result = storeCall({ store.run(query, argumentsCbor) }) { null } ?: return
        handler.call(CPointer(result), CValue(ArcDynFn0_void(::signalled)))
    }

    /** The project's signal: the next event may come. */
    private fun signalled() {
        synchronized(this) {
            waiting = false
            if (!dirty || cancelled) return
            dirty = false
            waiting = true
        }
        deliver(::fire)
    }

    internal fun cancel() {
        synchronized(this) {
            if (cancelled) return
            cancelled = true
        }
        store.observers.remove(this)
        deliver(handler::free)
    }
}

fun dittoffi_store_register_observer_throws(
    ditto: CPointer<CDitto>,
    query: String,
    arguments: Slice?,
    handler: CValue<BoxDynFnMut2_void_dittoffi_query_result_ptr_ArcDynFn0_void>,
): CValue<FfiResult<CPointer<dittoffi_store_observer>?>> {
    val store = ditto.instance.store
    val cbor = arguments?.toByteArray()
    return CValue(
        storeCall({
            val collection = store.collectionOf(query, cbor?.takeIf { it.isNotEmpty() }?.let(::decodeArguments) ?: emptyMap<String, Any?>())
            val observer = StoreObserverState(store, query, cbor, collection, handler.value)
            store.observers += observer
            observer.changed()
            FfiResult<CPointer<dittoffi_store_observer>?>(null, CPointer(dittoffi_store_observer(observer)))
        }) { FfiResult(it, null) },
    )
}

private val CPointer<dittoffi_store_observer>.observer get() = (target as dittoffi_store_observer).state

fun dittoffi_store_observer_id(observer: CPointer<dittoffi_store_observer>): Slice = slice(observer.observer.id)

fun dittoffi_store_observer_query_string(observer: CPointer<dittoffi_store_observer>): CStr = cString(observer.observer.query)

fun dittoffi_store_observer_query_arguments_cbor(observer: CPointer<dittoffi_store_observer>): Slice? = observer.observer.argumentsCbor?.let(::slice)

fun dittoffi_store_observer_query_arguments_json(observer: CPointer<dittoffi_store_observer>): Slice? =
    observer.observer.argumentsCbor?.let { slice(toJson(decodeArguments(it)).toString().encodeToByteArray()) }

fun dittoffi_store_observer_is_cancelled(observer: CPointer<dittoffi_store_observer>): Boolean = observer.observer.cancelled

fun dittoffi_store_observer_cancel(observer: CPointer<dittoffi_store_observer>) = observer.observer.cancel()

fun dittoffi_store_observer_free(observer: CPointer<dittoffi_store_observer>) = Unit

/** An open transaction: its writes stay in [changes] until it commits. */
class TransactionState internal constructor(internal val store: DocumentStore, internal val hint: String, internal val readOnly: Boolean) {
    internal val id = java.util.UUID.randomUUID().toString()
    internal val changes = Changes()
    internal fun info() = mapOf("id" to id, "hint" to hint, "is_read_only" to readOnly)
}

fun dittoffi_store_begin_transaction_async_throws(
    ditto: CPointer<CDitto>,
    options: CValue<dittoffi_store_begin_transaction_options>,
    callback: CValue<BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_ptr>,
) {
    val store = ditto.instance.store
    val transaction = TransactionState(store, options.value.hint?.let(::consumeToKString).orEmpty(), options.value.is_read_only)
    store.transactions += transaction
    deliver {
        callback.value.call(CValue(dittoffi_result_dittoffi_transaction_ptr(success = CPointer(dittoffi_transaction(transaction)))))
        callback.value.free()
    }
}

private val CPointer<dittoffi_transaction>.transaction get() = (target as dittoffi_transaction).state

fun dittoffi_transaction_execute_async_throws(
    transaction: CPointer<dittoffi_transaction>,
    query: String,
    arguments: Slice,
    callback: CValue<BoxDynFnMut1_void_dittoffi_result_dittoffi_query_result_ptr>,
) {
    val state = transaction.transaction
    val cbor = arguments.toByteArray()
    deliver {
        val result = queryResultOrError {
            val args = cbor.takeIf { it.isNotEmpty() }?.let(::decodeArguments) ?: emptyMap<String, Any?>()
            val (docs, ids) = state.store.execute(query, args, state.changes, state.readOnly)
            queryResult(docs, ids, null)
        }
        callback.value.call(CValue(result))
        callback.value.free()
    }
}

fun dittoffi_transaction_complete_async_throws(
    transaction: CPointer<dittoffi_transaction>,
    action: dittoffi_transaction_completion_action,
    callback: CValue<BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_completion_action>,
) {
    val state = transaction.transaction
    deliver {
        if (state.store.transactions.remove(state) && action == dittoffi_transaction_completion_action.Commit) {
            state.store.commit(state.changes)
        }
        callback.value.call(CValue(dittoffi_result_dittoffi_transaction_completion_action(success = action)))
        callback.value.free()
    }
}

fun dittoffi_transaction_info(transaction: CPointer<dittoffi_transaction>): Slice = slice(CoreCbor.encode(transaction.transaction.info()))

fun dittoffi_transaction_free(transaction: CPointer<dittoffi_transaction>) {
    val state = transaction.transaction
    state.store.transactions.remove(state)
}

fun dittoffi_store_transactions(ditto: CPointer<CDitto>): Slice = slice(CoreCbor.encode(ditto.instance.store.transactions.map { it.info() }))

fun dittoffi_differ_new(): CPointer<dittoffi_differ> = CPointer(dittoffi_differ())

/** Compares the items with the ones of the previous call by `_id`: insertions, deletions, updates, moves. */
fun dittoffi_differ_diff(
    differ: CPointer<dittoffi_differ>,
    items: CValue<DynamicArray<CPointerVarOf<CPointer<dittoffi_query_result_item>>>>,
): Slice {
    val state = differ.target as dittoffi_differ
    val array = items.value.array.target as Array<*>
    val new = (0 until items.value.size).map { ((array[it] as CPointer<*>).target as dittoffi_query_result_item).value }
    val old = state.previous
    state.previous = new
    val oldIndex = old.withIndex().associate { (i, doc) -> doc["_id"] to i }
    val newIndex = new.withIndex().associate { (i, doc) -> doc["_id"] to i }
    val kept = new.map { it["_id"] }.filter { it in oldIndex }
    val keptInOldOrder = old.map { it["_id"] }.filter { it in newIndex }
    val diff = mapOf(
        "insertions" to new.indices.filter { new[it]["_id"] !in oldIndex },
        "deletions" to old.indices.filter { old[it]["_id"] !in newIndex },
        "updates" to new.indices.filter { i -> oldIndex[new[i]["_id"]]?.let { old[it] != new[i] } == true },
        "moves" to kept.indices.filter { kept[it] != keptInOldOrder[it] }.map { listOf(oldIndex.getValue(kept[it]), newIndex.getValue(kept[it])) },
    )
    return slice(CoreCbor.encode(diff))
}

fun dittoffi_differ_free(differ: CPointer<dittoffi_differ>) = Unit
private fun CPointer<CDitto>.attachmentFile(id: ByteArray) =
    java.io.File(instance.directory, "attachments/" + id.joinToString("") { "%02x".format(it) })

/** Copies (or moves) the file into the persistence directory; its id is the SHA-256 of its content. */
fun ditto_new_attachment_from_file(
    ditto: CPointer<CDitto>,
    path: String,
    operation: AttachmentFileOperation,
    out: CPointer<CAttachment>,
): Int {
    val source = java.io.File(path)
    if (!source.isFile) return 2.also { ffiError(dittoffi_error_code.IoNotFound, "no file at $path") }
    if (!source.canRead()) return 3
    val bytes = source.readBytes()
    val id = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
    val file = ditto.attachmentFile(id)
    file.parentFile.mkdirs()
    if (!file.exists()) source.copyTo(file)
    if (operation == AttachmentFileOperation.Move) source.delete()
    val attachment = out.target as CAttachment
    attachment.id = DynamicArray(CPointer(id), id.size)
    attachment.len = bytes.size.toULong()
    attachment.handle = CPointer(AttachmentHandle(file))
    ditto.instance.diskUsageObservers.forEach { it() }
    return 0
}

private val fetches = java.util.concurrent.ConcurrentHashMap<Long, java.util.concurrent.atomic.AtomicBoolean>()
private val nextCancelToken = java.util.concurrent.atomic.AtomicLong(1)

/**
 * Fetches an attachment of this instance: progress in two steps, then completion with its file. An id
 * of the wrong length is an invalid token (2); an id this instance doesn't hold is not found (3).
 */
fun ditto_resolve_attachment(
    ditto: CPointer<CDitto>,
    id: Slice,
    stable_ref: CPointer<out CPointed>,
    stable_ref_retain: CPointer<CFunction<(CPointer<*>) -> Unit>>,
    stable_ref_release: CPointer<CFunction<(CPointer<*>) -> Unit>>,
    on_attachment_completion: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<AttachmentHandle>) -> Unit>>,
    on_progress_update: CPointer<CFunction<(CPointer<out CPointed>, ULong, ULong) -> Unit>>,
    on_deletion: CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>,
): CValue<AttachmentResolveResult> {
    val bytes = id.toByteArray()
    if (bytes.size != 32) return CValue(AttachmentResolveResult(2, -1))
    val file = ditto.attachmentFile(bytes)
    if (!file.isFile) return CValue(AttachmentResolveResult(3, -1))
    val token = nextCancelToken.getAndIncrement()
    val cancelled = java.util.concurrent.atomic.AtomicBoolean(false)
    fetches[token] = cancelled
    stable_ref_retain.fn(stable_ref)
    val total = file.length().toULong()
    deliver {
        try {
            for (step in listOf(total / 2u, total)) {
                if (cancelled.get()) return@deliver
                on_progress_update.fn(stable_ref, step, total)
            }
            if (!cancelled.get()) on_attachment_completion.fn(stable_ref, CPointer(AttachmentHandle(file)))
        } finally {
            fetches.remove(token)
            stable_ref_release.fn(stable_ref)
        }
    }
    return CValue(AttachmentResolveResult(0, token))
}

/** Stops a fetch; the cancel token is the one ditto_resolve_attachment returned. */
fun ditto_cancel_resolve_attachment(ditto: CPointer<CDitto>, id: Slice, cancel_timeout_ms: ULong): Int {
    fetches[cancel_timeout_ms.toLong()]?.set(true)
    return 0
}

fun ditto_get_complete_attachment_path(ditto: CPointer<CDitto>, handle: CPointer<AttachmentHandle>): CStr =
    cString((handle.target as AttachmentHandle).file.path)

fun ditto_free_attachment_handle(handle: CPointer<AttachmentHandle>) = Unit
