package com.talveno.internal.error

sealed interface InternalDittoErrorReason {

    /**
     * Defaults to toString(), so data-class reasons include their message or cause in the text.
     */
    val description: String
        get() = toString()
    /**
     * Null unless a reason overrides it; only the cause-carrying attachment reasons do.
     */
    val cause: Throwable?
        get() = null
    sealed interface StoreErrorReason : InternalDittoErrorReason {
        object DocumentNotFound : StoreErrorReason

        data class AttachmentNotFound(val message: String) : StoreErrorReason
        data class AttachmentFileNotFound(val message: String) : StoreErrorReason
        data class FailedToCreateAttachment(val message: String) : StoreErrorReason
        data class FailedToFetchAttachment(val message: String) : StoreErrorReason
        data class AttachmentTokenInvalid(val message: String) : StoreErrorReason

        data class AttachmentCopyTargetAlreadyExists(override val cause: Throwable? = null) : StoreErrorReason
        data class AttachmentDataRetrievalError(override val cause: Throwable) : StoreErrorReason
        data class AttachmentFileCopyError(override val cause: Throwable) : StoreErrorReason
    }

}
