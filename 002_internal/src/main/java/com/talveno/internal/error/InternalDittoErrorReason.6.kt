package com.talveno.internal.error

sealed interface InternalDittoErrorReason {

    /**
     * Null unless a reason overrides it, as FailedToInitializeDittoDirectory and
     * FailedToEncodeValue do.
     */
    val cause: Throwable?
        get() = null

    /**
     * Defaults to toString, which for data classes lists property values.
     */
    val description: String
        get() = toString()

    // region StoreErrorReason

    sealed interface StoreErrorReason : InternalDittoErrorReason {
        /** The given live query ID is not valid. */
        data class InvalidLiveQueryId(val id: Int) : StoreErrorReason

        /** The requested document was not found. */
        object DocumentNotFound : StoreErrorReason

        /** The Ditto directory could not be initialized. */
        data class FailedToInitializeDittoDirectory(override val cause: Throwable) : StoreErrorReason

        /** A document's raw CBOR bytes do not have the expected structure. */
        data class InvalidDocumentStructure(val cbor: ByteArray) : StoreErrorReason {
            /**
             * A data class would compare the ByteArray by reference, so equal bytes would not make
             * equal reasons; equality and hashing use array content instead.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other == null || this::class != other::class) return false
                other as InvalidDocumentStructure
                return cbor.contentEquals(other.cbor)
            }

            /**
             * Kept consistent with equals: equal byte contents give equal hashes.
             */
            override fun hashCode(): Int = cbor.contentHashCode()
        }

        /** A CRDT type was invalid. */
        data class InvalidCrdtType(val message: String) : StoreErrorReason

        /** Document data could not be obtained for the given path. */
        data class FailedToGetDocumentData(val path: String) : StoreErrorReason

        /** Document ID data could not be obtained for the given path. */
        data class FailedToGetDocumentIDData(val path: String) : StoreErrorReason

        /**
         * A value could not be encoded.
         *
         * @param value the value that could not be encoded, or `null` if not applicable.
         * @param message a human-readable description of the failure.
         * @param cause the underlying exception, if any.
         */
        data class FailedToEncodeValue(
            val value: Any?,
            val message: String,
            override val cause: Throwable? = null,
        ) : StoreErrorReason
    }

    // endregion

}
