/*
 * Turns a native error pointer into an SDK exception. It reads the description text and the
 * numeric code, maps the code to an InternalDittoErrorReason subtype, hands that reason to the
 * factory's createError to build a BaseError, and then frees the native error. The factory
 * receiver decides the concrete exception class, so the same mapping serves every error family.
 * The caller gives up ffiError, since it is freed before return and must not be used afterwards.
 */
package com.talveno.internal.error

import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_error_code
import com.talveno.dittoffi.dittoffi_error_description
import com.talveno.dittoffi.dittoffi_error_free
import com.talveno.dittoffi.jvm.dittoffi_error
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Converts DittoFfi errors to Kotlin exceptions.
 */
internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.fromFfi(ffiError: CPointer<dittoffi_error>): BaseError {
    // Read C error and build Kotlin error
    val description = ffiError.dittoffi_error_description().consumeToKString()
    // The description is read first so every branch can attach it, though some reasons, such as
    // NoIdPresentInDocument or SizeLimitExceeded, are built without it.
    val errorCode = ffiError.dittoffi_error_code()
    // Codes without a case here reach the else branch, which yields UnknownErrorReason with the
    // description plus a NotImplementedError as a second argument.
    val reason =
        when (errorCode) {
            // Base64Invalid and Internal have no dedicated reason and fall into
            // UnknownErrorReason, keeping the description text.
            dittoffi_error_code.Base64Invalid -> InternalDittoErrorReason.UnknownErrorReason(description)

            dittoffi_error_code.Internal -> InternalDittoErrorReason.UnknownErrorReason(description)

            dittoffi_error_code.IoAlreadyExists -> InternalDittoErrorReason.IoErrorReason.IoAlreadyExists(description)

            dittoffi_error_code.IoNotFound -> InternalDittoErrorReason.IoErrorReason.IoNotFound(description)

            dittoffi_error_code.IoOperationFailed -> InternalDittoErrorReason.IoErrorReason.IoOperationFailed(description)

            dittoffi_error_code.IoPermissionDenied -> InternalDittoErrorReason.IoErrorReason.IoPermissionDenied(description)

            dittoffi_error_code.JsFloatingStoreOperation ->
                TODO("Internal inconsistency, Ditto Core returned an error solely meant for the JS SDK.")

            // A locked working directory is reported as a store reason,
            // PersistenceDirectoryLocked, rather than as an IO reason.
            dittoffi_error_code.LockedDittoWorkingDirectory -> InternalDittoErrorReason.StoreErrorReason.PersistenceDirectoryLocked(description)

            dittoffi_error_code.Crdt -> InternalDittoErrorReason.StoreErrorReason.NoIdPresentInDocument

            dittoffi_error_code.DqlInvalidQueryArgs -> InternalDittoErrorReason.StoreErrorReason.QueryArgumentsInvalid

            dittoffi_error_code.DqlQueryCompilation -> InternalDittoErrorReason.StoreErrorReason.QueryInvalid(description)

            dittoffi_error_code.DqlUnsupported -> InternalDittoErrorReason.StoreErrorReason.QueryNotSupported(description)

            // Two native codes, an embedded DQL store failure and a database failure, both surface
            // as the same BackendError reason.
            dittoffi_error_code.DqlEmbeddedStoreError, dittoffi_error_code.StoreDatabase -> InternalDittoErrorReason.StoreErrorReason.BackendError(description)

            dittoffi_error_code.StoreDocumentNotFound -> InternalDittoErrorReason.StoreErrorReason.DocumentNotFound

            dittoffi_error_code.StoreQuery -> InternalDittoErrorReason.StoreErrorReason.QueryError(description)

            dittoffi_error_code.StoreTransactionReadOnly -> InternalDittoErrorReason.StoreErrorReason.TransactionReadOnly(description)

            dittoffi_error_code.ValidationInvalidCbor -> InternalDittoErrorReason.ValidationErrorReason.InvalidCbor(description)

            dittoffi_error_code.ValidationInvalidJson -> InternalDittoErrorReason.ValidationErrorReason.InvalidJson(description)

            dittoffi_error_code.ValidationInvalidDittoConfig -> InternalDittoErrorReason.ValidationErrorReason.InvalidDittoConfig(description)

            dittoffi_error_code.ValidationNotAMap -> InternalDittoErrorReason.ValidationErrorReason.NotAMap

            dittoffi_error_code.ValidationSizeLimitExceeded -> InternalDittoErrorReason.ValidationErrorReason.SizeLimitExceeded

            dittoffi_error_code.ValidationDepthLimitExceeded -> InternalDittoErrorReason.ValidationErrorReason.DepthLimitExceeded

            dittoffi_error_code.Unknown -> InternalDittoErrorReason.UnknownErrorReason(description)

            dittoffi_error_code.Unsupported -> InternalDittoErrorReason.UnsupportedErrorReason(description)

            dittoffi_error_code.ActivationLicenseTokenExpired -> InternalDittoErrorReason.ActivationErrorReason.LicenseTokenExpired(description)

            dittoffi_error_code.ActivationLicenseUnsupportedFutureVersion ->
                InternalDittoErrorReason.ActivationErrorReason.LicenseTokenUnsupportedFutureVersion(description)

            dittoffi_error_code.ActivationNotActivated ->
                InternalDittoErrorReason.ActivationErrorReason.NotActivatedError(description)

            dittoffi_error_code.AuthenticationExpirationHandlerMissing ->
                InternalDittoErrorReason.AuthenticationErrorReason.ExpirationHandlerMissing(description)

            // If we add new error codes to `dittoffi_error_code` we need to add a corresponding case to convert that code to our reason enum above.
            else -> InternalDittoErrorReason.UnknownErrorReason(
                description,
                NotImplementedError(),
            )
        }
    // The error is built while ffiError is still allocated, and the free below comes after its
    // last read; the description was already copied into a Kotlin String.
    val sdkError = createError(reason)
    // Free C error
    ffiError.dittoffi_error_free()
    return sdkError
}
