// Stand-in for the native core's store: query execution, results, observers, transactions, differ,
// attachments.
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

fun dittoffi_try_exec_statement(ditto: CPointer<CDitto>, query: String, arguments: Slice): CValue<dittoffi_result_dittoffi_query_result_ptr> = pending()

fun dittoffi_query_result_item_count(result: CPointer<dittoffi_query_result>): ULong = pending()

fun dittoffi_query_result_item_at(result: CPointer<dittoffi_query_result>, index: ULong): CPointer<dittoffi_query_result_item> = pending()

fun dittoffi_query_result_has_commit_id(result: CPointer<dittoffi_query_result>): Boolean = pending()

fun dittoffi_query_result_commit_id(result: CPointer<dittoffi_query_result>): ULong = pending()

fun dittoffi_query_result_mutated_document_id_count(result: CPointer<dittoffi_query_result>): ULong = pending()

fun dittoffi_query_result_mutated_document_id_at(result: CPointer<dittoffi_query_result>, index: ULong): Slice = pending()

fun dittoffi_query_result_free(result: CPointer<dittoffi_query_result>) = Unit

fun dittoffi_query_result_item_cbor(item: CPointer<dittoffi_query_result_item>): Slice = pending()

fun dittoffi_query_result_item_json(item: CPointer<dittoffi_query_result_item>): CStr = pending()

fun dittoffi_query_result_item_new(json: Slice): CValue<FfiResult<CPointer<dittoffi_query_result_item>?>> = pending()

fun dittoffi_query_result_item_free(item: CPointer<dittoffi_query_result_item>) = Unit

fun dittoffi_store_register_observer_throws(
    ditto: CPointer<CDitto>,
    query: String,
    arguments: Slice?,
    handler: CValue<BoxDynFnMut2_void_dittoffi_query_result_ptr_ArcDynFn0_void>,
): CValue<FfiResult<CPointer<dittoffi_store_observer>?>> = pending()

fun dittoffi_store_observer_id(observer: CPointer<dittoffi_store_observer>): Slice = pending()

fun dittoffi_store_observer_query_string(observer: CPointer<dittoffi_store_observer>): CStr = pending()

fun dittoffi_store_observer_query_arguments_cbor(observer: CPointer<dittoffi_store_observer>): Slice? = pending()

fun dittoffi_store_observer_query_arguments_json(observer: CPointer<dittoffi_store_observer>): Slice? = pending()

fun dittoffi_store_observer_is_cancelled(observer: CPointer<dittoffi_store_observer>): Boolean = pending()

fun dittoffi_store_observer_cancel(observer: CPointer<dittoffi_store_observer>): Unit = pending()

fun dittoffi_store_observer_free(observer: CPointer<dittoffi_store_observer>) = Unit

fun dittoffi_store_begin_transaction_async_throws(
    ditto: CPointer<CDitto>,
    options: CValue<dittoffi_store_begin_transaction_options>,
    callback: CValue<BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_ptr>,
): Unit = pending()

fun dittoffi_transaction_execute_async_throws(
    transaction: CPointer<dittoffi_transaction>,
    query: String,
    arguments: Slice,
    callback: CValue<BoxDynFnMut1_void_dittoffi_result_dittoffi_query_result_ptr>,
): Unit = pending()

fun dittoffi_transaction_complete_async_throws(
    transaction: CPointer<dittoffi_transaction>,
    action: dittoffi_transaction_completion_action,
    callback: CValue<BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_completion_action>,
): Unit = pending()

fun dittoffi_transaction_info(transaction: CPointer<dittoffi_transaction>): Slice = pending()

fun dittoffi_transaction_free(transaction: CPointer<dittoffi_transaction>) = Unit

fun dittoffi_store_transactions(ditto: CPointer<CDitto>): Slice = pending()

fun dittoffi_differ_new(): CPointer<dittoffi_differ> = CPointer(dittoffi_differ())

fun dittoffi_differ_diff(
    differ: CPointer<dittoffi_differ>,
    items: CValue<DynamicArray<CPointerVarOf<CPointer<dittoffi_query_result_item>>>>,
): Slice = pending()

fun dittoffi_differ_free(differ: CPointer<dittoffi_differ>) = Unit

fun ditto_new_attachment_from_file(
    ditto: CPointer<CDitto>,
    path: String,
    operation: AttachmentFileOperation,
    out: CPointer<CAttachment>,
): Int = pending()

fun ditto_resolve_attachment(
    ditto: CPointer<CDitto>,
    id: Slice,
    stable_ref: CPointer<out CPointed>,
    stable_ref_retain: CPointer<CFunction<(CPointer<*>) -> Unit>>,
    stable_ref_release: CPointer<CFunction<(CPointer<*>) -> Unit>>,
    on_attachment_completion: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<AttachmentHandle>) -> Unit>>,
    on_progress_update: CPointer<CFunction<(CPointer<out CPointed>, ULong, ULong) -> Unit>>,
    on_deletion: CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>,
): CValue<AttachmentResolveResult> = pending()

fun ditto_cancel_resolve_attachment(ditto: CPointer<CDitto>, id: Slice, cancel_timeout_ms: ULong): Int = pending()

fun ditto_get_complete_attachment_path(ditto: CPointer<CDitto>, handle: CPointer<AttachmentHandle>): CStr = pending()

fun ditto_free_attachment_handle(handle: CPointer<AttachmentHandle>) = Unit
