package com.talveno.internal.error

internal sealed interface InternalDittoErrorReason {
    /**
     * Store error.
     */
    sealed interface StoreErrorReason : InternalDittoErrorReason {

        /**
         * The requested document was not found.
         */
        object DocumentNotFound : StoreErrorReason

        /**
         * Error reported by the storage backend.
         */
        data class BackendError(val message: String) : StoreErrorReason

        /**
         * Counter decoding failed.
         */
        data class FailedToDecodeCounter(val message: String) : StoreErrorReason

        /**
         * Document decoding failed.
         */
        data class FailedToDecodeDocument(
            override val cause: Throwable,
        ) : StoreErrorReason

        /**
         * Data decoding failed.
         */
        data class FailedToDecodeData(
            override val cause: Throwable?,
            val data: ByteArray,
        ) : StoreErrorReason {
            /**
             * The data-class default would compare the ByteArray by reference, so two reasons with
             * equal bytes would differ; this compares the bytes by content instead.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Exact class match, not an instance check, keeps equals symmetric.
                if (other == null || this::class != other::class) return false

                other as FailedToDecodeData

                return cause == other.cause && data.contentEquals(other.data)
            }

            /**
             * Must stay consistent with equals: hashes the byte content, not the array identity,
             * so equal reasons land in the same hash bucket.
             */
            override fun hashCode(): Int {
                // A null cause contributes 0.
                var result = cause?.hashCode() ?: 0
                result = 31 * result + data.contentHashCode()
                return result
            }
        }

        /**
         * Value decoding failed.
         */
        data class FailedToDecodeValue(
            override val cause: Throwable,
        ) : StoreErrorReason

        /**
         * Copying an attachment failed.
         */
        data class FailedToCopyAttachment(
            override val cause: Throwable,
        ) : StoreErrorReason

        /**
         * Encoding the content of a document failed.
         */
        data class DocumentContentEncodingFailed(
            override val cause: Throwable?,
        ) : StoreErrorReason

        /**
         * A CRDT operation failed.
         */
        data class CrdtError(val message: String) : StoreErrorReason
    }
}
