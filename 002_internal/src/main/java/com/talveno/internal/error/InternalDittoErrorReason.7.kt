package com.talveno.internal.error

sealed interface InternalDittoErrorReason {
    /** Error from store operations. */
    sealed interface StoreErrorReason : InternalDittoErrorReason {
        /** Document not found in the store. */
        object DocumentNotFound : StoreErrorReason

        /** Value is invalid for the CRDT. */
        data class InvalidValueForCrdt(val message: String) : StoreErrorReason

        /** Document has no ID. */
        data object NoIdPresentInDocument : StoreErrorReason

        /** Document contains a non-string key. */
        data class NonStringKeyInDocument(val key: ByteArray) : StoreErrorReason {
            /**
             * The generated data-class equality would compare the ByteArray by reference, so two
             * reasons with the same key bytes would differ. This compares the bytes instead.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // A null other yields a null class here, so null is never equal.
                if (this::class != other?.let { it::class }) return false
                other as NonStringKeyInDocument
                return key.contentEquals(other.key)
            }
            /**
             * Must hash the contents, matching equals, so equal keys land in the same hash bucket.
             */
            override fun hashCode(): Int = key.contentHashCode()
        }

        /** Query arguments are invalid. */
        data object QueryArgumentsInvalid : StoreErrorReason

        /** Transaction is read-only. */
        data class TransactionReadOnly(val message: String) : StoreErrorReason

        /** Persistence directory is locked. */
        data class PersistenceDirectoryLocked(val message: String) : StoreErrorReason

        /** Query compilation failed. */
        data class QueryCompilationFailed(val query: String) : StoreErrorReason

        /** Query resulted in an error. */
        data class QueryError(val message: String) : StoreErrorReason

        /** Query string is invalid. */
        data class QueryInvalid(val message: String) : StoreErrorReason
    }

}
