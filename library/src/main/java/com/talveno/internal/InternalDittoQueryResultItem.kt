package com.talveno.internal

import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_query_result_item_cbor
import com.talveno.dittoffi.dittoffi_query_result_item_free
import com.talveno.dittoffi.dittoffi_query_result_item_json
import com.talveno.dittoffi.dittoffi_query_result_item_new
import com.talveno.dittoffi.jvm.dittoffi_query_result_item
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createFatalError
import com.talveno.internal.error.createUnknownError
import com.talveno.internal.error.fromFfi
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.decodeSerializableFromCBOR
import com.talveno.internal.util.AtomicReference
import com.talveno.internal.util.MutexLock
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.useContents

import kotlinx.serialization.SerializationException

/**
 * A single query result item. This can be materialized into a [Dictionary] via the [value]
 * property.
 */
class InternalDittoQueryResultItem<BaseError: Throwable>(internal val errorFactory: InternalDittoErrorFactory<BaseError>, pointer: CPointer<dittoffi_query_result_item>): AutoCloseable {

	companion object {
		private const val TAG = "DittoQueryResultItem"

		internal fun <BaseError: Throwable> fromJson(errorFactory: InternalDittoErrorFactory<BaseError>, jsonString: String): InternalDittoQueryResultItem<BaseError> {
			// The result struct is only read while its contents are still alive
			val pointer = memScoped {
				// The C string copy lives only until memScoped returns, so the item must be
				// created and checked inside it.
				dittoffi_query_result_item_new(jsonString.toUnsignedDynamicArrayAllocCValue())
						.useContents {
							// An error wins over success; a result with neither is reported as an
							// unknown error.
							error?.let { throw errorFactory.fromFfi(it) }
							success ?: throw errorFactory.createUnknownError("dittoffi_result_dittoffi_query_result_item_ptr had neither an error nor a success value!")
						}
			}

			// The returned item owns the pointer, and close() frees it.
			return InternalDittoQueryResultItem(errorFactory, pointer)
		}
	}

	private val closed = AtomicReference(false)
	private val rawPointer: CPointer<dittoffi_query_result_item>

	/**
	 * Every FFI access after close() throws IllegalStateException instead of using freed memory.
	 */
	internal val pointer: CPointer<dittoffi_query_result_item>
		get() = if (closed.value) {
			throw IllegalStateException("Query result item has already been closed.")
		} else {
			this.rawPointer
		}

	private inline fun <T> withPointer(perform: (CPointer<dittoffi_query_result_item>) -> T): T {
		return perform(pointer)
	}

	/**
	 * The underlying value this item represents.
	 *
	 * Calling this property will materialize the [InternalDittoQueryResultItem]. Internally this item uses a
	 * lazy memory representation for documents in order to save on memory usage.Using this property will
	 * force the item to materialize a [Dictionary]. You can use the [isMaterialized] method to
	 * see whether or not the underlying value is materialized or not.
	 */
	val value: InternalDittoCborSerializable.Dictionary
		get() {
			// Holding the lock across materialize() and the read keeps a concurrent
			// dematerialize() from clearing the value in between.
			return synchronized(syncLock) {
				materialize()
				materializedValue ?: throw errorFactory.createFatalError("Internal inconsistency, materialized value is nil after `materialize()`.")
			}
		}

	/// The underlying value of this item
	// NOTE: This is a hack, it's doing manual locking of the value!
	private var materializedValue: InternalDittoCborSerializable.Dictionary? = null
	/**
	 * PUBLICATION may run the initializer on several threads, but all of them get the same
	 * published lock.
	 */
	private val syncLock by lazy(LazyThreadSafetyMode.PUBLICATION) { MutexLock() }

	/**
	 * Returns whether or not the underlying value is materialized.
	 *
	 * When an item is materialized it has been deserialized from the FFI's binary representation
	 * to a native [Dictionary].
	 */
	val isMaterialized: Boolean
		get() {
			return synchronized(syncLock) {
				materializedValue != null
			}
		}

	/**
	 * Materializes the [InternalDittoCborSerializable.Dictionary] for this item if it is not already materialized.
	 *
	 * @return The [InternalDittoCborSerializable.Dictionary] that this item is representing.
	 */
	fun materialize(): InternalDittoCborSerializable.Dictionary? {
		return synchronized(syncLock) {
			var localVal = materializedValue
			if (localVal == null) {
				try {
					// Decodes only on the first call and caches the result; this throws if the
					// item was already closed.
					val serializable = decodeSerializableFromCBOR(cborData())
					if(serializable !is InternalDittoCborSerializable.Dictionary) {
						throw errorFactory.createFatalError("Internal inconsistency materializing the value. Not a InternalDittoCborSerializable.Dictionary type, but ${serializable!!::class.qualifiedName}")
					}
					localVal = serializable
					materializedValue = localVal
				} catch (e: SerializationException) {
					throw errorFactory.createFatalError("Internal inconsistency, couldn't materialize query result item due to CBOR decoding error.", e)
				}
			}

			localVal
		}
	}

	/**
	 * Dematerializes the [InternalDittoCborSerializable.Dictionary] for this item if it is not already dematerialized.
	 *
	 * Items should only be dematerialized if you are not planning to use the native value afterwards.
	 */
	fun dematerialize() {
		// The next value read decodes the CBOR again, so the item must still be open.
		synchronized(syncLock) {
			materializedValue = null
		}
	}

	/**
	 * The item encoded as CBOR Data.
	 */
	fun cborData(): ByteArray {
		return consumeToByteArray(withPointer { ffiDqlResult ->
			dittoffi_query_result_item_cbor(ffiDqlResult)
		})
	}

	/**
	 * The item encoded as a JSON string.
	 */
	fun jsonString(): String {
		return consumeToKString(withPointer { ffiDqlResult ->
			dittoffi_query_result_item_json(ffiDqlResult)
		})
	}

	init {
		this.rawPointer = pointer
	}

	override fun close() {
		// compareAndSet lets only one caller free the pointer, even when close() runs twice or
		// from several threads.
		if(closed.compareAndSet(false, true)) {
			// Uses rawPointer, because the pointer getter throws once the closed flag is set.
			dittoffi_query_result_item_free(rawPointer)
		}
	}
}
