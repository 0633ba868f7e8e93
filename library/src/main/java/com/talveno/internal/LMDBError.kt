/*
 * Throwable carrying an LMDB return code; its message joins the formatted code and message.
 */
package com.talveno.internal

internal data class LMDBError(val returnCode: Int) : Throwable() {

    override fun getLocalizedMessage(): String =
        getFormattedLMDBErrorCode(returnCode) + getFormattedErrorMessage()
}
