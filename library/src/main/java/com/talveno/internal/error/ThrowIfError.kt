package com.talveno.internal.error

import com.talveno.dittoffi.jvm.dittoffi_error
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Throws the error that [errorFactory] makes of a core error, if there is one.
 */
internal fun <BaseError : Throwable> CPointer<dittoffi_error>?.throwIfError(errorFactory: InternalDittoErrorFactory<BaseError>) {
    if (this != null) throw errorFactory.fromFfi(this)
}

@JvmName("throwIfErrorOf")
internal fun <BaseError : Throwable> throwIfError(error: CPointer<dittoffi_error>?, errorFactory: InternalDittoErrorFactory<BaseError>) =
    error.throwIfError(errorFactory)
