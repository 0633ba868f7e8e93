package com.talveno.internal.error

import kotlin.collections.listOfNotNull

/**
 * Sealed, so the `when` in getDescription can list every reason without an else branch. A new
 * subtype must get a description there before the file compiles.
 */
sealed interface InternalDittoErrorReason {
    /**
     * Defaults to null. Reasons that wrap an underlying throwable override this, and several
     * descriptions below fold it into the text.
     */
    val cause: Throwable?
        get() = null

    // Builds the human-readable description for each kind of error reason.
    fun getDescription(): String {
        // This `when` is the returned expression and has no else branch, so the compiler requires
        // it to cover every subtype. Branches are tried in order, and the first match wins.
        return when (this) {
            is ActivationErrorReason -> this.message

            is AuthenticationErrorReason.FailedToAuthenticate -> {
                "Failed to authenticate with the remote server."
            }

            is AuthenticationErrorReason.ExpirationHandlerMissing -> this.message

            is FatalErrorReason -> "Fatal error: ${this.message}"

            is PanicErrorReason ->
                "Fatal error: ${this.message}" +
                    "\n\n" +
                    "To contact Ditto support, please visit https://talveno.com/link/support" +
                    "\n\n" +
                    this.stackTrace

            is IoErrorReason -> this.message

            is PresenceErrorReason.FailedToDecodeJson -> {
                "Error parsing presence JSON: ${getLocalizedMessageOrDefault(this.cause)}"
            }

            is PresenceErrorReason.FailedToEncodeJson -> {
                "Error generating presence JSON: ${getLocalizedMessageOrDefault(this.cause)}"
            }

            is StoreErrorReason.AttachmentFileNotFound -> this.message

            is StoreErrorReason.AttachmentFilePermissionDenied -> this.message

            is StoreErrorReason.AttachmentNotFound -> this.message

            is StoreErrorReason.AttachmentTokenInvalid -> this.message

            is StoreErrorReason.FailedToCreateAttachment -> this.message

            is StoreErrorReason.FailedToFetchAttachment -> this.message

            is StoreErrorReason.AttachmentCopyTargetAlreadyExists -> {
                // listOfNotNull drops the cause sentence when cause is null, so no bare "Error:"
                // appears. With a cause, the two parts are joined by one space: "The target file
                // for the attachment copy already exists. Error: <message>."
                listOfNotNull(
                    "The target file for the attachment copy already exists.",
                    this.cause?.let { "Error: ${getLocalizedMessageOrDefault(it)}." },
                ).joinToString(" ")
            }

            is StoreErrorReason.AttachmentDataRetrievalError -> {
                "The attachment data failed to be retrieved. Full error: ${this.cause}."
            }

            is StoreErrorReason.AttachmentFileCopyError -> {
                "The attachment file failed to be copied. Full error: ${this.cause}."
            }

            is StoreErrorReason.BackendError ->
                "An error occurred with the storage backend: ${this.message}."

            is StoreErrorReason.CrdtError -> this.message

            is StoreErrorReason.DocumentContentEncodingFailed -> {
                // A null cause leaves errorString null, and orEmpty turns that into "" instead of
                // the text "null". Only the fixed first sentence then carries the meaning.
                val errorString = this.cause?.let { "Error: ${getLocalizedMessageOrDefault(it)}" }
                "The provided document content failed to be encoded. ${errorString.orEmpty()}"
            }

            is StoreErrorReason.DocumentNotFound ->
                "The document with the provided identifier could not be found."

            is StoreErrorReason.FailedToCopyAttachment -> {
                "The attachment failed to be copied. Error: ${getLocalizedMessageOrDefault(this.cause)}."
            }

            is StoreErrorReason.FailedToDecodeCounter ->
                "Failed to decode Counter. Error: ${this.message}."

            is StoreErrorReason.FailedToDecodeData -> {
                // Same null-dropping join as the attachment-copy case, but the cause sentence here
                // has no closing period: "The data could not be decoded. Error: <message>".
                listOfNotNull(
                    "The data could not be decoded.",
                    this.cause?.let { "Error: ${getLocalizedMessageOrDefault(it)}" },
                ).joinToString(" ")
            }

            is StoreErrorReason.FailedToDecodeDocument -> {
                "The document could not be decoded. Error: ${getLocalizedMessageOrDefault(this.cause)}."
            }

            is StoreErrorReason.FailedToDecodeValue -> {
                "Failed to decode value. Error: ${getLocalizedMessageOrDefault(this.cause)}."
            }

            is StoreErrorReason.FailedToEncodeValue ->
                "Failed to encode value: ${this.value}. Error: ${this.message}."

            is StoreErrorReason.FailedToGetDocumentData ->
                "The document's data at the path ${this.path} could not be obtained."

            is StoreErrorReason.FailedToGetDocumentIDData ->
                "The document ID's data at the path ${this.path} could not be obtained."

            is StoreErrorReason.FailedToInitializeDittoDirectory -> {
                "The directory that Ditto attempted to use for its persisted data could not be " +
                    "initialized. Error: ${getLocalizedMessageOrDefault(this.cause)}."
            }

            is StoreErrorReason.InvalidCrdtType ->
                "An invalid CRDT type was encountered. Error: ${this.message}"

            is StoreErrorReason.InvalidDocumentStructure ->
                "The document's internal representation was invalid: ${this.cbor}"

            is StoreErrorReason.InvalidLiveQueryId ->
                "The live query did not obtain a valid identifier."

            is StoreErrorReason.InvalidValueForCrdt ->
                "An invalid value was encountered for a corresponding CRDT type. " +
                    "Error: ${this.message}"

            is StoreErrorReason.NoIdPresentInDocument ->
                "The document did not have an `_id` when attempting to decode it."

            is StoreErrorReason.NonStringKeyInDocument ->
                "The document, represented as a CBOR map, had a key that was not a string: ${this.key}"

            // This branch has no `is`, so it matches by equality instead of by type. That works
            // because QueryArgumentsInvalid is a single object. If it becomes a class with state,
            // this branch needs `is` for the match and the exhaustiveness check to hold.
            StoreErrorReason.QueryArgumentsInvalid -> "The provided query arguments were invalid."

            is StoreErrorReason.TransactionReadOnly -> this.message

            is StoreErrorReason.PersistenceDirectoryLocked -> this.message

            is StoreErrorReason.QueryCompilationFailed ->
                "Compilation of the provided query failed. Query: ${this.query}."

            is StoreErrorReason.QueryError -> this.message
            is StoreErrorReason.QueryInvalid -> this.message
            is StoreErrorReason.QueryNotSupported -> this.message
            is SmallPeerInfoErrorReason.SizeLimitExceeded -> this.message
            is SmallPeerInfoErrorReason.DepthLimitExceeded -> this.message
            is SmallPeerInfoErrorReason.NotADictionary -> this.message
            is DataStreamsErrorReason -> this.message
            is UnknownErrorReason -> this.message
            is UnsupportedErrorReason -> this.message

            is TransportErrorReason.IncorrectPlatformTransportConfig -> {
                "The provided transport config is for the wrong platform. ${this.message}"
            }

            is ValidationErrorReason.Base64Invalid -> "Invalid base64-encoded string: ${this.message}"
            is ValidationErrorReason.DepthLimitExceeded -> "Depth limit exceeded."
            is ValidationErrorReason.InternalSubsystemUnavailable ->
                "The Ditto internal observability subsystem is unavailable"

            is ValidationErrorReason.InvalidCbor -> "Expected valid CBOR. ${this.message}"
            is ValidationErrorReason.InvalidJson -> "Expected valid JSON. ${this.message}"

            is ValidationErrorReason.InvalidDittoConfig -> {
                "The provided DittoConfig is invalid: ${this.message}"
            }

            is ValidationErrorReason.MissingKey -> {
                "A required map entry is missing: ${this.keyName}."
            }

            is ValidationErrorReason.NotAMap -> "Metadata failed parsing."
            is ValidationErrorReason.NotJsonCompatible -> this.message
            is ValidationErrorReason.SizeLimitExceeded -> "Metadata size limit exceeded."
        }
    }
}
