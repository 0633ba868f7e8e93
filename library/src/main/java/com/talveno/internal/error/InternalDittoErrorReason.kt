/*
 * Models the reasons an internal error can carry and turns each one into a message string.
 * InternalDittoErrorReason is a sealed root with nested sealed groups (activation, authentication,
 * I/O, presence, store, transport, small peer info, validation) and standalone reasons. Each leaf
 * is a data class or object, and most hold a message, a cause, or a value to report. The
 * description property on the root switches over every leaf and formats its fields into text.
 * cause defaults to null and is overridden only by leaves that store a Throwable, and leaves that
 * hold byte arrays override equals and hashCode so equality follows array contents.
 */
package com.talveno.internal.error

import kotlin.collections.listOfNotNull

/**
 * Sealed, so the `when` in description can list every reason without an else branch. A new
 * subtype must get a description there before the file compiles.
 */
sealed interface InternalDittoErrorReason {
    /**
     * Defaults to null. Only subtypes that declare `override val cause` report a Throwable, so
     * reading cause on, for example, PanicErrorReason always gets null.
     */
    val cause: Throwable?
        get() = null

    // Builds the human-readable description for each kind of error reason.
    val description: String get() {
        // The when is used as an expression returning String, so it must be exhaustive. Branches
        // format differently: some return the stored message verbatim, some wrap it in a fixed
        // sentence, and some use fixed text only.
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
                "Error parsing presence JSON: ${this.cause.localizedMessageOrDefault}"
            }

            is PresenceErrorReason.FailedToEncodeJson -> {
                "Error generating presence JSON: ${this.cause.localizedMessageOrDefault}"
            }

            is StoreErrorReason.AttachmentFileNotFound -> this.message

            is StoreErrorReason.AttachmentFilePermissionDenied -> this.message

            is StoreErrorReason.AttachmentNotFound -> this.message

            is StoreErrorReason.AttachmentTokenInvalid -> this.message

            is StoreErrorReason.FailedToCreateAttachment -> this.message

            is StoreErrorReason.FailedToFetchAttachment -> this.message

            is StoreErrorReason.AttachmentCopyTargetAlreadyExists -> {
                // listOfNotNull drops the second part when cause is null, so the result is just
                // the first sentence. With a cause, the result is the first sentence, a space,
                // then "Error: " plus the cause's localizedMessageOrDefault and a period.
                listOfNotNull(
                    "The target file for the attachment copy already exists.",
                    this.cause?.let { "Error: ${it.localizedMessageOrDefault}." },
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
                // Without the ?.let and orEmpty, a null cause would be interpolated as the literal
                // text "null". Here it becomes an empty string appended after the fixed sentence.
                val errorString = this.cause?.let { "Error: ${it.localizedMessageOrDefault}" }
                "The provided document content failed to be encoded. ${errorString.orEmpty()}"
            }

            is StoreErrorReason.DocumentNotFound ->
                "The document with the provided identifier could not be found."

            is StoreErrorReason.FailedToCopyAttachment -> {
                "The attachment failed to be copied. Error: ${this.cause.localizedMessageOrDefault}."
            }

            is StoreErrorReason.FailedToDecodeCounter ->
                "Failed to decode Counter. Error: ${this.message}."

            is StoreErrorReason.FailedToDecodeData -> {
                // Uses the same pattern as the attachment-copy branch, but with no trailing
                // period. The raw data bytes held by this reason are not part of the text.
                listOfNotNull(
                    "The data could not be decoded.",
                    this.cause?.let { "Error: ${it.localizedMessageOrDefault}" },
                ).joinToString(" ")
            }

            is StoreErrorReason.FailedToDecodeDocument -> {
                "The document could not be decoded. Error: ${this.cause.localizedMessageOrDefault}."
            }

            is StoreErrorReason.FailedToDecodeValue -> {
                "Failed to decode value. Error: ${this.cause.localizedMessageOrDefault}."
            }

            is StoreErrorReason.FailedToEncodeValue ->
                "Failed to encode value: ${this.value}. Error: ${this.message}."

            is StoreErrorReason.FailedToGetDocumentData ->
                "The document's data at the path ${this.path} could not be obtained."

            is StoreErrorReason.FailedToGetDocumentIDData ->
                "The document ID's data at the path ${this.path} could not be obtained."

            is StoreErrorReason.FailedToInitializeDittoDirectory -> {
                "The directory that Ditto attempted to use for its persisted data could not be " +
                    "initialized. Error: ${this.cause.localizedMessageOrDefault}."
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

            // There is no `is` here because QueryArgumentsInvalid is a data object, so this branch
            // matches its single instance by equality rather than by type.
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

    /**
     * All four subtypes carry only a message, and the description branch for this group returns it
     * verbatim without naming which subtype it came from.
     */
    sealed interface ActivationErrorReason : InternalDittoErrorReason {
        data class NotActivatedError(
            override val message: String
        ) : ActivationErrorReason

        /**
         * Declared on the sealed interface so the description branch can read message on any
         * ActivationErrorReason without a case per subtype. Each data class supplies it as an
         * override constructor property.
         */
        val message: String

        data class LicenseTokenExpired(
            override val message: String
        ) : ActivationErrorReason

        data class LicenseTokenVerificationFailed(
            override val message: String
        ) : ActivationErrorReason

        data class LicenseTokenUnsupportedFutureVersion(
            override val message: String
        ) : ActivationErrorReason
    }

    sealed interface AuthenticationErrorReason : InternalDittoErrorReason {
        /**
         * A plain object with handwritten toString, hashCode and equals, which give it the same
         * string form and type-based equality a data object would have.
         */
        object FailedToAuthenticate : AuthenticationErrorReason {
            /**
             * Returns the bare name instead of the default class-name-plus-hash form of
             * Any.toString.
             */
            override fun toString(): String {
                return "FailedToAuthenticate"
            }

            /**
             * A fixed constant, so every instance that compares equal reports the same hash, as
             * the equals contract requires.
             */
            override fun hashCode(): Int {
                return 1824595152
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) {
                    return true
                }

                // Equality is decided by type, not identity: any other instance of
                // FailedToAuthenticate compares equal, and anything else does not.
                if (other !is FailedToAuthenticate) {
                    return false
                }

                val failedToAuthenticate = other
                return true
            }
        }

        /**
         * Unlike FailedToAuthenticate, this reason carries its own message, which description
         * returns unchanged.
         */
        data class ExpirationHandlerMissing(
            val message: String
        ) : AuthenticationErrorReason
    }

    /**
     * description prefixes the message with "Fatal error: ". The optional cause is exposed through
     * the overridden cause property but is not part of the text.
     */
    data class FatalErrorReason(
        val message: String,
        override val cause: Throwable? = null
    ) : InternalDittoErrorReason

    /**
     * Holds the stack trace as text rather than as a Throwable, so cause stays null. description
     * joins the message, a support notice and this stackTrace with blank lines between them.
     */
    data class PanicErrorReason(
        val message: String,
        val stackTrace: String
    ) : InternalDittoErrorReason

    /*
     * I/O related error reasons
     */
    sealed interface IoErrorReason : InternalDittoErrorReason {
        /**
         * Abstract so the description branch can return message for every I/O subtype at once.
         */
        val message: String

        data class IoAlreadyExists(override val message: String) : IoErrorReason

        data class IoNotFound(override val message: String) : IoErrorReason

        data class IoPermissionDenied(override val message: String) : IoErrorReason

        /**
         * The only I/O reason that can also carry a cause, which defaults to null.
         */
        data class IoOperationFailed(override val message: String, override val cause: Throwable? = null) :
            IoErrorReason
    }

    /*
     * Presence related error reasons
     */
    sealed interface PresenceErrorReason : InternalDittoErrorReason {
        /**
         * Internal constructors limit creation of both presence reasons to this module. cause is
         * non-null, so the description branches call localizedMessageOrDefault without a safe
         * call.
         */
        data class FailedToEncodeJson internal constructor(override val cause: Throwable) : PresenceErrorReason

        data class FailedToDecodeJson internal constructor(override val cause: Throwable) : PresenceErrorReason
    }

    /*
     * Store related errors
     */

    /**
     * Store error.
     */

    // region StoreErrorReason

    // endregion

    /** Error from store operations. */

    sealed interface TransportErrorReason : InternalDittoErrorReason {
        /**
         * description appends this message after a fixed sentence about the platform mismatch.
         */
        data class IncorrectPlatformTransportConfig(
            val message: String,
        ) : TransportErrorReason
    }

    /**
     * UnknownErrorReason, UnsupportedErrorReason and DataStreamsErrorReason share one shape.
     * description returns message verbatim, and cause, which defaults to null, is reported only
     * through the cause property.
     */
    data class UnknownErrorReason(
        val message: String,
        override val cause: Throwable? = null,
    ) : InternalDittoErrorReason

    data class UnsupportedErrorReason(
        val message: String,
        override val cause: Throwable? = null,
    ) : InternalDittoErrorReason

    /**
     * message is abstract here, yet description lists each of the three subtypes separately, and
     * each returns it verbatim.
     */
    sealed interface SmallPeerInfoErrorReason : InternalDittoErrorReason {
        val message: String

        data class SizeLimitExceeded(
            override val message: String,
        ) : SmallPeerInfoErrorReason

        data class DepthLimitExceeded(
            override val message: String,
        ) : SmallPeerInfoErrorReason

        data class NotADictionary(
            override val message: String,
        ) : SmallPeerInfoErrorReason
    }

    data class DataStreamsErrorReason(
        val message: String,
        override val cause: Throwable? = null,
    ) : InternalDittoErrorReason

    // User input validation reasons
    sealed interface ValidationErrorReason : InternalDittoErrorReason {
        /**
         * description places this message after a fixed sentence saying the config is invalid.
         */
        data class InvalidDittoConfig(val message: String) : ValidationErrorReason
        /**
         * A plain object rather than a data object, so its toString is the default class-and-hash
         * form and equals is identity. Its description is fixed text about metadata.
         */
        object SizeLimitExceeded : ValidationErrorReason
        /**
         * Carries no limit or depth value, so its description cannot say which limit was hit.
         */
        data object DepthLimitExceeded : ValidationErrorReason
        data class InvalidCbor(val message: String) : ValidationErrorReason
        /**
         * The only validation reason with a cause. description returns message alone.
         */
        data class NotJsonCompatible(val message: String, override val cause: Throwable? = null) : ValidationErrorReason
        /**
         * description places keyName after a fixed sentence and follows it with a period.
         */
        data class MissingKey(val keyName: String) : ValidationErrorReason
        data class InvalidJson(val message: String) : ValidationErrorReason
        data class Base64Invalid(val message: String) : ValidationErrorReason
        /**
         * Carries no message or cause, so its description is fixed text.
         */
        data object InternalSubsystemUnavailable : ValidationErrorReason
        /**
         * Like SizeLimitExceeded, a plain object with identity equality. It is described with a
         * fixed metadata-parsing message.
         */
        object NotAMap : ValidationErrorReason
    }

    /**
     * Store reasons fall into three kinds. Message-only reasons are returned verbatim or wrapped.
     * Cause-only reasons are formatted from the Throwable. The rest hold a path, query, value, id
     * or raw bytes.
     */
    sealed interface StoreErrorReason : InternalDittoErrorReason {
        /**
         * The internal constructor restricts creation to this module. description returns message
         * unchanged.
         */
        data class AttachmentFilePermissionDenied internal constructor(val message: String) : StoreErrorReason

        /**
         * Holds no identifier, so description cannot name which document was missing.
         */
        object DocumentNotFound : StoreErrorReason

        /**
         * These five attachment reasons each return their message verbatim from description.
         */
        data class AttachmentNotFound(val message: String) : StoreErrorReason
        data class AttachmentFileNotFound(val message: String) : StoreErrorReason
        data class FailedToCreateAttachment(val message: String) : StoreErrorReason
        data class FailedToFetchAttachment(val message: String) : StoreErrorReason
        data class AttachmentTokenInvalid(val message: String) : StoreErrorReason

        /**
         * cause is optional here, and description omits the error part when it is null.
         */
        data class AttachmentCopyTargetAlreadyExists(override val cause: Throwable? = null) : StoreErrorReason
        /**
         * cause is required for this reason and the next. description interpolates it directly, so
         * the text comes from Throwable.toString, which includes the exception class name, rather
         * than from the localized message.
         */
        data class AttachmentDataRetrievalError(override val cause: Throwable) : StoreErrorReason
        data class AttachmentFileCopyError(override val cause: Throwable) : StoreErrorReason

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
             * Overridden because the generated data-class equals compares a ByteArray by
             * reference. Here two reasons are equal when their causes are equal and data holds the
             * same bytes, so two separately allocated byteArrayOf(1, 2) arrays match.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Also rejects null, since other::class is evaluated only after the null check.
                if (other == null || this::class != other::class) return false

                other as FailedToDecodeData

                return cause == other.cause && data.contentEquals(other.data)
            }

            /**
             * Kept consistent with equals by hashing data by content. A null cause contributes 0,
             * so with cause null and data byteArrayOf(1) the result is 31 * 0 + 32 = 32.
             */
            override fun hashCode(): Int {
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

        /** The given live query ID is not valid. */
        data class InvalidLiveQueryId(val id: Int) : StoreErrorReason

        /** The Ditto directory could not be initialized. */
        data class FailedToInitializeDittoDirectory(override val cause: Throwable) : StoreErrorReason

        /** A document's raw CBOR bytes do not have the expected structure. */
        data class InvalidDocumentStructure(val cbor: ByteArray) : StoreErrorReason {
            /**
             * Overridden for the same reason as in FailedToDecodeData: cbor must be compared by
             * content, not by array reference.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other == null || this::class != other::class) return false
                other as InvalidDocumentStructure
                return cbor.contentEquals(other.cbor)
            }

            /**
             * Depends only on the bytes, matching equals, so equal instances hash alike.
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

        /** Value is invalid for the CRDT. */
        data class InvalidValueForCrdt(val message: String) : StoreErrorReason

        /** Document has no ID. */
        data object NoIdPresentInDocument : StoreErrorReason

        /** Document contains a non-string key. */
        data class NonStringKeyInDocument(val key: ByteArray) : StoreErrorReason {
            /**
             * Content-based equality on key, for the same reason as the other byte-array reasons.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // When other is null, the right side is null, which never equals a KClass, so the
                // method returns false before the cast below.
                if (this::class != other?.let { it::class }) return false
                other as NonStringKeyInDocument
                return key.contentEquals(other.key)
            }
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

        /**
         * description returns message verbatim, as it does for QueryError and QueryInvalid.
         */
        data class QueryNotSupported(
            val message: String,
        ) : StoreErrorReason
    }
}
