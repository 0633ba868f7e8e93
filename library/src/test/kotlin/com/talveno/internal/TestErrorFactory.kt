package com.talveno.internal

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason

/** The caller's part: the public SDK's error type and its factory, in their plainest form. */
class TestError(val reason: InternalDittoErrorReason) : RuntimeException(reason.description)

object TestErrorFactory : InternalDittoErrorFactory<TestError> {
    override fun createError(reason: InternalDittoErrorReason): TestError = TestError(reason)

    override fun Throwable.internalReasonOrNull(): InternalDittoErrorReason? = (this as? TestError)?.reason

    override fun Throwable.toBaseErrorOrNull(): TestError? = this as? TestError
}
